package com.aldavio.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of FIX fields.
 */
public final class FixConstant {

	private FixConstant() {
	}

	/**
	 * The reasons a cancel or replace request is rejected (tag 102). valueOf answers null for a
	 * code that is not listed, which is why this is a class and not an enum.
	 */
	public static final class CxlRejReason {

		private static final Map<String, CxlRejReason> BY_CODE = new HashMap<String, CxlRejReason>();

		public static final CxlRejReason TOO_LATE_TO_CANCEL = new CxlRejReason("0", "TOO_LATE_TO_CANCEL");
		public static final CxlRejReason UNKNOWN_ORDER = new CxlRejReason("1", "UNKNOWN_ORDER");
		public static final CxlRejReason BROKER_OPTION = new CxlRejReason("2", "BROKER_OPTION");
		public static final CxlRejReason ORDER_ALREADY_PENDING = new CxlRejReason("3", "ORDER_ALREADY_PENDING");
		public static final CxlRejReason UNABLE_TO_PROCESS_MASS_CANCEL = new CxlRejReason("4", "UNABLE_TO_PROCESS_MASS_CANCEL");
		public static final CxlRejReason ORIG_ORD_MOD_TIME_MISMATCH = new CxlRejReason("5", "ORIG_ORD_MOD_TIME_MISMATCH");
		public static final CxlRejReason DUPLICATE_CLORDID = new CxlRejReason("6", "DUPLICATE_CLORDID");
		public static final CxlRejReason OTHER = new CxlRejReason("99", "OTHER");

		private final String name;

		private CxlRejReason(String code, String name) {
			this.name = name;
			BY_CODE.put(code, this);
		}

		/** The reason with the given code, or null if there is none. */
		public static CxlRejReason valueOf(String code) {
			return BY_CODE.get(code);
		}

		public String name() {
			return name;
		}
	}
}
