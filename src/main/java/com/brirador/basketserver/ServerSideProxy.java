/*
 * Implements IServerSideProxy by passing each call to a server-side service. Assignable users come
 * from the client filter or the user session. Statistics go to the handler factory and topic
 * events to UserTopicCollection. IOI and execution deletion go to ServerSideProcessor, and symbol
 * search and column metadata go to SearchSecurity. The class holds no state; ServerSideUtil
 * invokes a shared instance reflectively. The column getters and the quote source update log
 * lookup failures instead of throwing, while the other methods let exceptions propagate.
 */
package com.brirador.basketserver;

import com.brirador.basketserver.filter.ClientFilterProvider;
import com.brirador.basketserver.filter.IClientFilter;
import com.brirador.message.Execution;
import com.brirador.utils.Log;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.securitymaster.search.ISearchSecurity;
import com.brirador.utils.securitymaster.search.SearchSecurity;
import com.brirador.utils.securitymaster.search.SearchSecurityRequest;
import com.aldavio.utils.statistics.IStatisticsHandler;
import com.aldavio.utils.statistics.data.IMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provide a facade to client side for making database calls or any other calls (thru basket server) 
 *
 */
public class ServerSideProxy
    implements IServerSideProxy {

  public String[] getAssignableUsers(String username, List basketIDs) throws
      Exception
  {
    // With no client filter configured, the result is the user session's shared users and
    // basketIDs is ignored; otherwise the filter decides using both arguments.
    IClientFilter clientFilter = ClientFilterProvider.getClientFilter();

    return clientFilter == null
        ? SessionFactory.getUserSession().getSharedUsers(username)
        : clientFilter.getAssignableUsers(username, basketIDs);
  }

  public void sendStatisticalMessage(IMessage[] messages) throws Exception {

    // Messages are handed in a single call to whatever handler the factory returns.
    IStatisticsHandler.IStatisticsHandlerFactory.getStatisticsHandler().handleStatistics(messages);
  }

  public void registerUserTopicEvent(String user, String[] topics) throws
      Throwable {
    UserTopicCollection.getInstance().registerUserTopicEvent(user,
        topics);
  }

  public void unregisterUserTopicEvent(String user, String[] topics) throws
      Throwable {
    UserTopicCollection.getInstance().unregisterUserTopicEvent(user,
        topics);
  }

  public void deleteAllIOI(boolean isInbound) throws Exception {
    // An empty client ID map is built on each call and passed to the processor.
    Map clientid = new HashMap();
    Log.info(this.getClass().getName(), "deleteAllIOI(boolean)",
             "Calling basket server to delete all IOI's");

    ServerSideProcessor.getInstance().deleteAllIOI(clientid, isInbound);
  }

  public void deleteExecution(Execution[] exec) throws Exception{
	  Map clientid = new HashMap();
	  Log.info(this.getClass().getName(), "deleteExecution(Execution[])",
      "Calling basket server to delete selected Unsolicited Execution's");

	  // Same pattern as deleteAllIOI: an empty client map plus the executions to remove.
	  ServerSideProcessor.getInstance().deleteUnsolicitedExecution(clientid, exec);
  }
  
  public String[][] getSymbolDetails(String userid,String[] fields,String searchRule,String value,String[] searchOn,int startindex,int nextIndex,boolean caseSensitive)throws Exception{
	  ISearchSecurity searchSec = SearchSecurity.getInstance();
	  // Searches on value using the given rule and fields, and returns the rows from startindex to
	  // nextIndex as the search service defines them.
	  String[][] result = searchSec.getSymbolDetails(userid,fields,searchRule,value,searchOn,startindex,nextIndex,caseSensitive);
	  Log.info(this.getClass().getName(), "getSymbolDetails", "Returning results based on search parameter");
	  return result;
	  
  }
  /**
   * If the SearchSecurity lookup throws, the update is skipped after logging. An exception from
   * updateQuoteSourceIds itself is outside the try and propagates.
   */
  public void updateQuoteSourceIds(String user,Set<String> quoteSource){
	  ISearchSecurity searchSec = null;
	try {
		searchSec = SearchSecurity.getInstance();
	} catch (Exception ex) {
		Log.error(this.getClass().getName(), "updateQuoteSourceIds", "Exception while loading ISearchSecurity implementation",ex);
	}
	if (searchSec != null)
		searchSec.updateQuoteSourceIds(user, quoteSource);
		  
  }
  
  /**
   * Returns null when the lookup or the call fails, so callers must handle a null array.
   */
  public String[] getDisplayColumns(){
	  String[] colsname = null;
	try {
		  colsname = SearchSecurity.getInstance().getDisplayColumns();
	} catch (Exception ex) {
		Log.error(this.getClass().getName(), "getDisplayColumns", "Exception while getDisplayColumns in ISearchSecurity implementation",ex);
	}
	return colsname;
  }
  
  /**
   * Same null-on-failure rule as getDisplayColumns.
   */
  public String[] getSearchColumns(){
	  String[] colsname = null;
	try {
		  colsname = SearchSecurity.getInstance().getSearchColumns();
	} catch (Exception ex) {
		Log.error(this.getClass().getName(), "getSearchColumns", "Exception while getSearchColumns in ISearchSecurity implementation",ex);
	}
	return colsname;
  }
  
  /**
   * Request-object overload of the search; unlike the other overload, it logs at notice level.
   */
  public String[][] getSymbolDetails(SearchSecurityRequest request)throws Exception{
		  ISearchSecurity searchSec = SearchSecurity.getInstance();
		  String[][] result = searchSec.getSymbolDetails(request);
		  Log.notice( this.getClass().getName(),"getSymbolDetails(SearchSecurityRequest)", "Returning results based on search parameter");
		  return result;
  }
  
}
