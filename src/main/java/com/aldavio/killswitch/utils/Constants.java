package com.aldavio.killswitch.utils;

/**
 * Kill switch constants.
 */
public class Constants {

	/** Which open orders a cancel request takes. */
	public enum CancelType {
		ALL(0), BUY(1), SELL(2);

		private final int type;

		private CancelType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
}
