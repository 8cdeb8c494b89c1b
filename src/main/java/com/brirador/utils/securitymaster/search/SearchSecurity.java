package com.brirador.utils.securitymaster.search;

import com.brirador.utils.properties.PropertyFile;

/**
 * Gives the security search of the process: one of the class named by the setting
 * SEARCH_SECURITY_CLASS, made on first use.
 */
public final class SearchSecurity {

	private static ISearchSecurity instance;

	private SearchSecurity() {
	}

	public static synchronized ISearchSecurity getInstance() throws Exception {
		if (instance == null) {
			String className = PropertyFile.getInstance().getProperty("SEARCH_SECURITY_CLASS");
			if (className == null || className.trim().length() == 0) {
				throw new Exception("No security search: the setting SEARCH_SECURITY_CLASS names none.");
			}
			instance = (ISearchSecurity) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		}
		return instance;
	}
}
