/*
 * Carries the requesting user's ID inside a nested UserInfo. Both classes are Serializable, so a
 * request can go as an argument of a RemoteCall.
 */
package com.aldavio.killswitch.data;

import java.io.Serializable;

/**
 * Who asks the kill switch for something.
 */
public class RequestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The requesting user. */
	public static class UserInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String userID;

		public UserInfo(String userID) {
			this.userID = userID;
		}

		public String getUserID() {
			return userID;
		}

		/**
		 * Gives the bare ID, for example u1 for new RequestInfo("u1").
		 */
		public String toString() {
			return userID;
		}
	}

	private final UserInfo userinfo;

	public RequestInfo(String userID) {
		this.userinfo = new UserInfo(userID);
	}

	public UserInfo getUserinfo() {
		return userinfo;
	}
}
