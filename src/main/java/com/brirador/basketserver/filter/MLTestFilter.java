/*
 * Routes baskets, positions, tickets and IOIs to users from two text files in the conf directory.
 * ml_config.txt maps users to accounts, and ml_ioi.txt lists the IOI recipients. Both files are
 * loaded in the constructor, and a daemon thread reloads either one when its modification time
 * moves forward. Each load builds a new collection and swaps it in under the WAIT_ON_ME lock; the
 * accept methods hold that same lock while reading, so they always see either the whole old map or
 * the whole new one.
 */
package com.brirador.basketserver.filter;

import com.brirador.base.Basket;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.message.IOI;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.Inbox;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MLTestFilter extends AbstractClientFilter {

	String configFile  = "ml_config.txt";
	String ioiFile = "ml_ioi.txt";
	long configLastModified = 0;
	long ioiLastModified = 0;
	/**
	 * Maps each account to a HashSet of user IDs; an account that is not listed has no viewers.
	 */
	Map accountTOViewableUsers = new HashMap();   //accountID to users who can see
	Set ioiUsers = new HashSet();
	
	String WAIT_ON_ME ="object";
	ConfigFileMonitorThread monitorThread;
	/**
	 * Equals 3600 * 1 * 1000 ms, which is one hour between checks.
	 */
	public static long REFRESH_TIME = 3600*1*1000L;
	private final String SERVER_SUBID = "server";
	private Inbox inbox = Inbox.getInstance();
	private final BasketCollection bc = ZConnection.
		getBasketStore();
	
	/**
	 * A missing or unreadable file makes the constructor throw, and in that case no monitor thread
	 * is started.
	 */
	public MLTestFilter() throws Exception {
		loadConfigData(new File(getConfigFilePath() + File.separator + configFile ));
		loadIOIUsers (new File(getConfigFilePath() + File.separator + ioiFile ));
		monitorThread = new ConfigFileMonitorThread();
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	
	/**
	 * Returns userID -> set of basket IDs for each viewer of each basket's account. For example,
	 * if basket B1 is on account A with viewers {u1,u2}, the result is {u1:{B1}, u2:{B1},
	 * server:{B1}}. Empty input gives an empty map.
	 */
	public Map acceptBasket(  Set baskets){
		Map acceptMap = new HashMap();
		HashSet basketIDs = new HashSet();
		synchronized(WAIT_ON_ME) {
			for(Iterator i = baskets.iterator(); i.hasNext();) {
				Basket basket = (Basket)i.next();
				basketIDs.add(basket.getID());
				HashSet viewers = (HashSet)accountTOViewableUsers.get(basket.getAccountNO());
				if (viewers  != null){
					for(Iterator ite = viewers.iterator(); ite.hasNext();) {
						Object userID = ite.next();
						HashSet basketIDSet = (HashSet) acceptMap.get(userID);
						if (basketIDSet == null) {
							basketIDSet = new HashSet();
							acceptMap.put(userID, basketIDSet);
						}
						basketIDSet.add(basket.getID());
					}
				}
			}
		}
		// when any user accepts a basket, the server also gets all baskets
		// so it can send create or modify to the client
		if (acceptMap.size() >0)
		{
			// The server entry holds every input basket ID, including baskets that no user can
			// see.
			acceptMap.put(SERVER_SUBID, basketIDs);
		}
		return acceptMap;
	}
	public Map acceptPositions( final Position[] positions){
		Map acceptMap = new HashMap();
		// Unlike the other accept methods, this one always contains a "server" key with a null
		// value, even when no position matches.
		acceptMap.put(SERVER_SUBID, null);
		synchronized(WAIT_ON_ME) {

			for(int i=0,length = positions.length; i< length; i++) {
				HashSet viewers = (HashSet)accountTOViewableUsers.get(positions[i].getAccount());
				if (viewers  != null){
					for(Iterator ite = viewers.iterator(); ite.hasNext();) {
						Object userID = ite.next();
						HashSet positionSet = (HashSet) acceptMap.get(userID);
						if (positionSet == null) {
							positionSet = new HashSet();
							acceptMap.put(userID, positionSet);
						}
						positionSet.add(positions[i]);
					}
				}
			}
		}
		return acceptMap;
	}

	/**
	 * Every IOI user is mapped to the same ioiIDs set instance, so a change made through one entry
	 * shows up under all of them.
	 */
	public Map acceptIOI(final IOI[] ioi){
		Set ioiIDs = new HashSet();
		for(int i =0,length = ioi.length; i <length; i++) {
			ioiIDs.add(ioi[i].IOIID);
		}
		Map acceptMap = new HashMap();
		synchronized(WAIT_ON_ME) {
			for(Iterator ite = ioiUsers.iterator(); ite.hasNext();) {
				acceptMap.put(ite.next(), ioiIDs);
			}
		}
		return acceptMap;
	}

	/**
	 * The input holds ticket ID strings; each ID is resolved through the ticket store, and IDs not
	 * found there are skipped.
	 */
	public Map acceptOutboundTicket( Set tickets){
	    Map acceptMap = new HashMap();
		synchronized(WAIT_ON_ME) {
		    for(Iterator i = tickets.iterator(); i.hasNext();) {
                String ticketID = (String)i.next();
                Ticket ticket = ZConnection.getTicketStore().get(ticketID);
                if (ticket != null){
                	HashSet viewers = (HashSet)accountTOViewableUsers.get(ticket.getOrder().Account);
                	if (viewers  != null){
                		for(Iterator ite = viewers.iterator(); ite.hasNext();) {
                			Object userID = ite.next();
                			HashSet ticketIDSet = (HashSet) acceptMap.get(userID);
                			if (ticketIDSet == null) {
                				ticketIDSet = new HashSet();
                				acceptMap.put(userID, ticketIDSet);
                			}
                			ticketIDSet.add(ticket.getID());
                		}
                	}
                }
            }
		}
		
	
		return acceptMap;
	}
	/**
	 * Works like acceptOutboundTicket but looks up tickets in the inbound inbox.
	 */
	public Map acceptInboundTicket( Set tickets){
		Map acceptMap = new HashMap();
		synchronized(WAIT_ON_ME) {
			for(Iterator i = tickets.iterator(); i.hasNext();) {
				String ticketID = (String)i.next();
				Ticket ticket = inbox.getInboundTicket(ticketID);
				if (ticket != null){
                	HashSet viewers = (HashSet)accountTOViewableUsers.get(ticket.getOrder().Account);
                	if (viewers  != null){
                		for(Iterator ite = viewers.iterator(); ite.hasNext();) {
                			Object userID = ite.next();
                			HashSet ticketIDSet = (HashSet) acceptMap.get(userID);
                			if (ticketIDSet == null) {
                				ticketIDSet = new HashSet();
                				acceptMap.put(userID, ticketIDSet);
                			}
                			ticketIDSet.add(ticket.getID());
                		}
                	}
                }
            }
		}
		return acceptMap;
	}
	

	public String getBasketFormula(  ){
		return "";
	}
	public String getOutboundFormula(  ){
		return "";
	}
	public   String getInboundFormula(  ){
		return "";
	}

	/**
	 * Reloads both files unconditionally, whatever their modification times.
	 */
	public void refreshConfigData ( ) throws Exception {
		loadConfigData(new File(getConfigFilePath() + File.separator + configFile));
		loadIOIUsers(new File(getConfigFilePath() + File.separator + ioiFile));
	}

	/**
	 * Each non-comment line has the form "user|account". For example, " u1 | ACC1 " adds u1 to the
	 * ACC1 set after trimming. Lines that do not split into exactly two parts, including empty
	 * lines, are logged and skipped.
	 */
	private void loadConfigData( File file) throws Exception {
		BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
		String line = null;
		try {
			Map accountToUsers = new HashMap();
			while ((line = bufferedReader.readLine() )!= null){

				if (line.startsWith("#")){
					continue;
				}
				String[] tokens = line.split("\\|");
				if (tokens.length != 2) {
					Log.notice(getClass().getName(), "loadConfigData", line + " is an invalid record and it is ignored");
					continue;
				}
   				Log.notice("MLTestFilter", "load", "data:" + line);
				String userid = tokens[0].trim();
				String account = tokens[1].trim();
				HashSet userSet = (HashSet) accountToUsers.get(account);
				if (userSet == null) {
					userSet = new HashSet();
					accountToUsers.put(account, userSet);
				}
				userSet.add(userid);
			}
			// The new map fully replaces the old one, so accounts removed from the file lose all
			// their viewers.
			synchronized(WAIT_ON_ME) {
				accountTOViewableUsers = accountToUsers;
			}
			// This is recorded only after a successful parse, so a failed read is retried on the
			// next monitor pass.
			configLastModified = file.lastModified();
		} finally {
			try {
				bufferedReader.close();
			} catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Each non-comment line, once trimmed, becomes one IOI recipient user ID.
	 */
	private void loadIOIUsers ( File file) throws Exception {
		BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
		String line = null;
		try {
			Set users = new HashSet();
			while ((line = bufferedReader.readLine() )!= null){

				if (line.startsWith("#")){
					continue;
				}
				users.add(line.trim());
			}
			synchronized(WAIT_ON_ME) {
				ioiUsers = users;
			}
			ioiLastModified = file.lastModified();
			Log.notice(getClass().getName(), "loadIOIUsers", "IOIUsers:" + users);
		} finally {
			try {
				bufferedReader.close();
			} catch(Exception e) {
				
			}
		}		
	}
	
	private String getConfigFilePath() {
		return PropertyFile.getInstance().getConfDir();
	}
	/**
	 * Sleeps before each check, so the first reload can happen no sooner than REFRESH_TIME after
	 * construction. Exceptions are logged, and the loop keeps running.
	 */
	private class ConfigFileMonitorThread extends Thread {
					
		public void run() {
			while(true){
				try {
					sleep(REFRESH_TIME);
					File file = new File(getConfigFilePath() + File.separator + configFile);
					// A missing file reports 0 and is therefore never newer, so the previous data
					// stays in place.
					if (file.lastModified() > configLastModified){
						loadConfigData(file);
					}
					file = new File(getConfigFilePath() + File.separator + ioiFile);
					if (file.lastModified() > ioiLastModified){
						loadIOIUsers(file);
					}
				} catch (Exception e){
					Log.error(getClass().getName(), "run", e);
				}
			}
		}
	}

	/**
	 * Returns the users who can view every given basket. For example, basket accounts with viewers
	 * {u1,u2} and {u2,u3} give [u2]. Baskets that are unknown, and accounts with no viewers, are
	 * skipped rather than emptying the result.
	 */
	public String[] getAssignableUsers(String userID, List basketIDs) {

		List<HashSet> listOfViewerSets = new ArrayList<HashSet>();
		synchronized(WAIT_ON_ME) {
			Iterator iter = basketIDs.iterator();
			while(iter.hasNext()) {
				Basket b = bc.get((String) iter.next());
				if(b != null) {
					Set viewers = (HashSet)accountTOViewableUsers.get(b.getAccountNO());
					if (viewers  != null){
						listOfViewerSets.add((HashSet)viewers);
					}
				}
			}
		}

		// The result is null, not an empty array, when no basket produced a viewer set.
		if(listOfViewerSets.isEmpty()) {
			return null;
		}
		
		// find the intersection of all viewer sets, working on a copy
		// so the configured viewer sets stay untouched
		Set commonUsers = new HashSet((HashSet) listOfViewerSets.get(0));
		int j = listOfViewerSets.size();
		for(int i = 1; i < j; i++) {
			commonUsers.retainAll((HashSet)listOfViewerSets.get(i));
		}
	
		return (String[]) commonUsers.toArray(new String[commonUsers.size()]);
	}
	
}
