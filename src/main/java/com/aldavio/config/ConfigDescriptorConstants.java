package com.aldavio.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defaults of the described configurations.
 */
public class ConfigDescriptorConstants {
	/** "/Global Filter". */
	public static class GlobalFilterConfigDescriptor {
		/** The rules of "Basket" when none is set: a basket is seen by its customer's, user's and sub ID's users. */
		public static final List<String> DEFAULT_RULES_BASKET = Collections.unmodifiableList(Arrays.asList("Customer", "UserId", "SubId"));
	}
}
