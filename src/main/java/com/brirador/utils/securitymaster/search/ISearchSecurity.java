package com.brirador.utils.securitymaster.search;

import java.util.Set;

/**
 * A search of the security data: the details (fields) of the securities whose searched fields
 * match the value by the rule, a page of them from startIndex.
 */
public interface ISearchSecurity {

	String[][] getSymbolDetails(String userID, String[] fields, String searchRule, String value, String[] searchOn, int startIndex,
			int nextIndex, boolean caseSensitive) throws Exception;

	String[][] getSymbolDetails(SearchSecurityRequest request) throws Exception;

	/** The quote sources the user's searches are limited to. */
	void updateQuoteSourceIds(String userID, Set<String> quoteSourceIDs);

	String[] getDisplayColumns();

	String[] getSearchColumns();
}
