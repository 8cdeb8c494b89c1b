/*
 * Declares the remote calls a client makes to log in, change a password and read password rules;
 * every method declares Exception, since any remote call can fail.
 */
package com.aldavio.clientstartup;

import com.aldavio.clientstartup.mode.ModeManager;

import java.rmi.Remote;
import java.util.List;
import java.util.Set;

/**
 * Authenticates the users of the clients, remotely.
 */
public interface IUserAuthenticator extends Remote {

	/**
	 * Login for a client running in the given mode.
	 */
	AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars,
			ModeManager.AldavioMode runMode) throws Exception;

	/**
	 * Login that says whether password management applies, in place of a run mode.
	 */
	AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars,
			boolean passwordManagementRequired) throws Exception;

	String getSubID(String loginID) throws Exception;

	PMStatusMessage changePassword(String user, String oldPassword, String newPassword) throws Exception;

	boolean isExternalAuthenticationEnabled() throws Exception;

	List<String> getPasswordRules(String user) throws Exception;
}
