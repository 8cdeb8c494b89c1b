package com.brirador.utils;

import com.brirador.server.Destination;
import com.brirador.zclasses.ProfileList;
import com.brirador.zclasses.ProfileTable;
import com.brirador.zclasses.RemoteTable;
import com.brirador.zclasses.UserProfile;

import java.rmi.Remote;
import java.util.HashMap;
import java.util.Vector;

/**
 * The data a logged-in user reads and writes, through the database account of the user session.
 */
public interface IDataSource extends Remote {
	public void config(String resourcesPath) throws Exception;

	public Vector getAccountInfo(String fieldName) throws Exception;

	public Destination[] getDestinations() throws Exception;

	public Destination[] getDestinations(String account) throws Exception;

	/**
	 * The text of the last error this source met, or null.
	 */
	public String getErrMsg() throws Exception;

	public void getGroups() throws Exception;

	public ProfileTable getProfileTable(String subID) throws Exception;

	public RemoteTable getRemoteTable(String databaseTableName) throws Exception;

	/**
	 * The users who share baskets with the given user.
	 */
	public String[] getSharedUsers(String subID) throws Exception;

	/**
	 * Completes a profile that the login session found: its user properties and licence key.
	 * Throws InvalidUserException when the user is no longer there.
	 */
	public UserProfile prepareUserProfile(UserProfile profile) throws Exception;

	public void setProfileTable(String subId, String userTable, ProfileList rem) throws Exception;

	public void setRemoteTable(String tableName, RemoteTable table) throws Exception;

	public String getUniqueValuePrefix(String tableName) throws Exception;

	public void deleteCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception;

	public HashMap getCustomerAccounts(String subID, String compID) throws Exception;

	public void saveCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception;
}
