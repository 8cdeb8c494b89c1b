/*
 * Lists what a client can ask of the basket server: which users baskets can be assigned to, symbol
 * searches, topic registration, statistics, and deleting IOIs and executions.
 */
package com.brirador.basketserver;

import com.brirador.message.Execution;
import com.brirador.utils.securitymaster.search.SearchSecurityRequest;
import com.aldavio.utils.statistics.data.IMessage;

import java.util.List;
import java.util.Set;

/**
 * What a client may call on the basket server through {@link ServerSideUtil#invokeServerSideProxy}.
 */
public interface IServerSideProxy {

	String[] getAssignableUsers(String username, List basketIDs) throws Exception;

	void sendStatisticalMessage(IMessage[] messages) throws Exception;

	void registerUserTopicEvent(String user, String[] topics) throws Throwable;

	void unregisterUserTopicEvent(String user, String[] topics) throws Throwable;

	void deleteAllIOI(boolean isInbound) throws Exception;

	void deleteExecution(Execution[] exec) throws Exception;

	/**
	 * Takes the search as separate arguments, where the overload at the end takes one
	 * SearchSecurityRequest; both return rows of string fields.
	 */
	String[][] getSymbolDetails(String userid, String[] fields, String searchRule, String value, String[] searchOn, int startindex, int nextIndex, boolean caseSensitive) throws Exception;

	void updateQuoteSourceIds(String user, Set<String> quoteSource);

	String[] getDisplayColumns();

	String[] getSearchColumns();

	String[][] getSymbolDetails(SearchSecurityRequest request) throws Exception;
}
