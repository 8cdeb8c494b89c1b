package com.brirador.utils.securitymaster.search;

import java.io.Serializable;

/**
 * A search of the security data as one object, which a client sends and the server hands to the
 * security search unchanged. It carries what the other form of
 * {@link ISearchSecurity#getSymbolDetails} takes as arguments.
 */
public class SearchSecurityRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userID;
	private final String[] fields;
	private final String searchRule;
	private final String value;
	private final String[] searchOn;
	private final int startIndex;
	private final int nextIndex;
	private final boolean caseSensitive;

	public SearchSecurityRequest(String userID, String[] fields, String searchRule, String value, String[] searchOn, int startIndex,
			int nextIndex, boolean caseSensitive) {
		this.userID = userID;
		this.fields = fields;
		this.searchRule = searchRule;
		this.value = value;
		this.searchOn = searchOn;
		this.startIndex = startIndex;
		this.nextIndex = nextIndex;
		this.caseSensitive = caseSensitive;
	}

	public String getUserID() {
		return userID;
	}

	public String[] getFields() {
		return fields;
	}

	public String getSearchRule() {
		return searchRule;
	}

	public String getValue() {
		return value;
	}

	public String[] getSearchOn() {
		return searchOn;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNextIndex() {
		return nextIndex;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}
}
