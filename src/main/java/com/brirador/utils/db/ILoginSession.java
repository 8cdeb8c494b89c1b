package com.brirador.utils.db;

import com.brirador.zclasses.UserProfile;

import java.rmi.Remote;

/**
 * Looks users up before a user session exists. A refused login answers null.
 */
public interface ILoginSession extends Remote {
	/**
	 * The profile of the user whose password hash matches, or null.
	 */
	public UserProfile login(String loginID, String appPassword) throws Exception;

	/**
	 * The same check as login, without logging a login.
	 */
	public UserProfile getUserProfile(String userID, String appPassword) throws Exception;

	/**
	 * The profile of the user, with no password check, or null when there is no such user.
	 */
	public UserProfile getUserProfile(String userID) throws Exception;
}
