/*
 * Routes basket server items to client users using a per-user strategy file read once at
 * construction. The constructor loads that file from the baskets directory into a map from
 * upper-cased strategy to user IDs, plus one catch-all user. acceptPositions and acceptIOI then
 * read that state to group positions and IOI IDs by user. acceptBasket ignores the configuration
 * and groups every basket ID by its sub ID, while the ticket methods return null and the formula
 * getters return empty strings.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;
import com.brirador.base.Position;
import com.brirador.message.IOI;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang.ObjectUtils;

public class ZebraFilter extends AbstractClientFilter {

  public static final String CLASS_NAME = "ZebraFilter";
  public static final String VERSION = "20100330105006000";

  static {
    // Runs once at class load and logs the version only when the current level is at or below
    // debug.
    if(isLogDebug()) {
      Log.info(CLASS_NAME, "static", "VERSION={0}", new String[] {VERSION});
    }
  }

  private static final int LOG_FINE = Level.FINE.intValue();
  private static final int LOG_INFO = Level.INFO.intValue();
  private static final int LOG_WARNING = Level.WARNING.intValue();

  /**
   * Falls back to Level.ALL when no level is set; its value is Integer.MIN_VALUE, so every isLog
   * check below returns true in that case.
   */
  private static int getLogLevelInt() {
    return ((Level) ObjectUtils.defaultIfNull(Log.getLogLevel(), Level.ALL)).intValue();
  }
  protected static boolean isLogFine() {
    return getLogLevelInt() <= LOG_FINE;
  }
  protected static boolean isLogFineNot() {
    return getLogLevelInt() < LOG_FINE;
  }
  protected static boolean isLogDebug() {
    return getLogLevelInt() <= 1;
  }
  protected static boolean isLogDebugNot() {
    return getLogLevelInt() < 1;
  }
  protected static boolean isLogInfo() {
    return getLogLevelInt() <= LOG_INFO;
  }
  protected static boolean isLogNotice() {
    return getLogLevelInt() <= 803;
  }
  protected static boolean isLogWarning() {
    return getLogLevelInt() <= LOG_WARNING;
  }
  protected static boolean isLogError() {
    return getLogLevelInt() <= 905;
  }

  String configFile = "zebra_filter.txt";
  /**
   * Keys are upper-cased strategy names and values are HashSets of user IDs; loadConfigData fills
   * it and acceptPositions reads it.
   */
  Map strategyToUsers = new HashMap();
  /**
   * Set by a "*" strategy entry, and if several lines carry "*" the last one read wins. It
   * receives positions whose strategy has no mapped users, and every IOI.
   */
  String defaultPositionUser  = null;

  public ZebraFilter() throws Exception {
    // The file is read here, so a missing or malformed file makes construction throw and no filter
    // is created.
    loadConfigData(new File(getConfigFilePath()));
  }

  public Map acceptBasket(Set baskets) {
    Map acceptMap = new HashMap();
    Iterator i = baskets.iterator();
    while(i.hasNext()) {
      Basket basket = (Basket)i.next();
      // Builds a map from sub ID to a set of basket IDs. No basket is rejected, and repeated IDs
      // under the same sub ID collapse into one entry.
      Set userSet = (HashSet)acceptMap.get(basket.getSubID());
      if(userSet == null) {
        userSet = new HashSet();
        acceptMap.put(basket.getSubID(), userSet);
      }
      userSet.add(basket.getID());
    }
    return acceptMap;
  }

  public Map acceptOutboundTicket(Set tickets) {
    return null;
  }

  public Map acceptInboundTicket(Set tickets) {
    return null;
  }

  public Map acceptPositions(Position[] positions) {
    // With neither a strategy mapping nor a default user, null is returned rather than an empty
    // map.
    if(strategyToUsers.size() == 0 && defaultPositionUser == null) return null;
    Map positionUsers = new HashMap();
    Object user = null;
    HashSet users = null;
    HashSet positionSet = null;
    final int length = positions.length;
    for(int i = 0; i < length;  i++) {
      // Keys are upper-cased at load, so the strategy is upper-cased before the lookup.
      String strategy = positions[i].getStrategy();
      users = (HashSet)strategyToUsers.get(strategy == null ? null : strategy.toUpperCase());
      // A position goes to every user mapped to its strategy. Only when none is mapped does it
      // fall to the default user, and with neither it is dropped. Example: config line "U1|eq1"
      // and a position of strategy "Eq1" gives {U1=[position]}.
      if(users != null && users.size() > 0) {
        Iterator ite = users.iterator();
        while(ite.hasNext()) {
          user = ite.next();
          positionSet = (HashSet)positionUsers.get(user);
          if(positionSet == null) {
            positionSet = new HashSet();
            positionUsers.put(user, positionSet);
          }
          positionSet.add(positions[i]);
        }
      }
      else if(defaultPositionUser != null) {
        positionSet = (HashSet)positionUsers.get(defaultPositionUser);
        if(positionSet == null) {
          positionSet = new HashSet();
          positionUsers.put(defaultPositionUser, positionSet);
        }
        positionSet.add(positions[i]);
      }
    }
    return positionUsers;
  }

  public String getBasketFormula() {return "";}
  public String getOutboundFormula() {return "";}
  public String getInboundFormula() {return "";}

  private void loadConfigData(File file) throws Exception {
    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
    String str = null;
    String[] vals = null;
    try{
      strategyToUsers = new HashMap();
      while((str = bufferedReader.readLine()) != null) {
        // Blank lines and comment lines are skipped.
        if(str.trim().length() == 0 || str.startsWith("#")) continue;
        // Each record is userID|strategy,strategy,...; fields past the second are ignored, and a
        // line with only one field aborts the whole load.
        vals = str.split("\\|");
        if(vals.length < 2) {
          throw new Exception("Record:" + str + " has only " + vals.length + " fields");
        }
        Log.notice(this.getClass().getName(), "loadConfigData", "data:" + str);
        String userID = vals[0].trim();
        String[] strategies = vals[1].split(",");
        int length = strategies.length;
        for(int i = 0; i < length; i++) {
          String strategy = strategies[i].trim().toUpperCase();
          // "*" makes this user the default, and the break skips any strategies after it on the
          // same line, so "U2|*,EQ1" maps nothing to EQ1.
          if(strategy.equals("*")) {
            defaultPositionUser = userID;
            break;
          }
          else {
            HashSet userSet = (HashSet)strategyToUsers.get(strategy);
            if(userSet == null) {
              userSet = new HashSet();
              strategyToUsers.put(strategy, userSet);
            }
            userSet.add(userID);
          }
        }
      }
    }
    finally {
      // Close failures are swallowed so they do not replace an exception thrown by the read loop.
      try{bufferedReader.close();} catch(Exception e){}
    }
  }

  private String getConfigFilePath() {
    return PropertyFile.getInstance().getBasketsDir() + File.separator + configFile;
  }
 

  public Map acceptIOI(IOI[] pIOIs) {
    final String lFunctionName = "acceptIOI";
    final String lFunctionSignature = lFunctionName + "(IOI[])";
    Map ret = null;
    if (isLogDebugNot())
      Log.debug(CLASS_NAME, lFunctionSignature, ">");
    if (isLogDebug())
      Log.debug(CLASS_NAME, lFunctionSignature, "[pIOIs]={0}", new List[]{Arrays.asList(new Object[]{pIOIs})});
    try {
      
      // IOIs ignore the strategy map: with a default user, all IOI IDs go to that one user;
      // otherwise null is returned.
      if (defaultPositionUser != null) {
        HashSet lHashSet = new HashSet();
        for(int i=0; i<pIOIs.length; i++) {
          lHashSet.add(pIOIs[i].IOIID);
        }
        ret = new HashMap();
        ret.put(defaultPositionUser, lHashSet);
      }
      return ret;
    } catch (RuntimeException e) {
      if (isLogWarning())
        Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[]{e.getClass(), e.getMessage()});
      throw e;
    } catch (Error e) {
      if (isLogWarning())
        Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", new Object[]{e.getClass(), e.getMessage()});
      throw e;
    } finally
    {
      if (isLogDebug())
        Log.debug(CLASS_NAME, lFunctionSignature, "ret={0}", new Object[]{ret});
      if (isLogDebugNot())
        Log.debug(CLASS_NAME, lFunctionSignature, "<");
    }
  }
}
