/*
 * Fronts an IDataSource given at construction and forwards every call to it with the same
 * arguments, returning its result untouched. It covers configuration, account and destination
 * lookups, profile and remote tables, shared users, unique-value prefixes and customer-account
 * storage. No call is changed, checked or cached on the way through.
 */
package com.brirador.basketserver;

import com.brirador.server.Destination;
import com.brirador.utils.IDataSource;
import com.brirador.zclasses.ProfileList;
import com.brirador.zclasses.ProfileTable;
import com.brirador.zclasses.RemoteTable;
import com.brirador.zclasses.UserProfile;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Vector;

public class RemoteUserSession implements IDataSource
{
    private static final long serialVersionUID = 0;

    /**
     * Set once in the constructor and never checked; a null source passes construction and only
     * fails, with NullPointerException, on the first forwarded call.
     */
    private IDataSource dataSource;

    /**
     * Declares RemoteException, but the body only stores the reference.
     */
    public RemoteUserSession(IDataSource dataSource) throws RemoteException
    {
        this.dataSource = dataSource;
    }

    /**
     * The resource path is handed on as given; what is loaded from it, and whether later calls
     * depend on it, rests with the delegate.
     */
    public void config(String resourcesPath) throws Exception
    {
        dataSource.config(resourcesPath);
    }

    public Vector getAccountInfo(String fieldName) throws Exception
    {
        return dataSource.getAccountInfo(fieldName);
    }

    public Destination[] getDestinations() throws Exception
    {
        return dataSource.getDestinations();
    }

    public Destination[] getDestinations(String account) throws Exception
    {
        return dataSource.getDestinations(account);
    }

    public String getErrMsg() throws Exception
    {
        return dataSource.getErrMsg();
    }

    /**
     * Returns nothing, so any groups it loads stay inside the delegate.
     */
    public void getGroups() throws Exception
    {
        dataSource.getGroups();
    }

    public ProfileTable getProfileTable(String subID) throws Exception
    {
        return dataSource.getProfileTable(subID);
    }

    public RemoteTable getRemoteTable(String databaseTableName) throws Exception
    {
        return dataSource.getRemoteTable(databaseTableName);
    }

    public String[] getSharedUsers(String subID) throws Exception
    {
        return dataSource.getSharedUsers(subID);
    }

    public UserProfile prepareUserProfile(UserProfile profile) throws Exception
    {
        return dataSource.prepareUserProfile(profile);
    }

    /**
     * The sub ID, table name and profile list go to the delegate unchanged, with no check that
     * they match the table returned by getProfileTable.
     */
    public void setProfileTable(String subId, String userTable, ProfileList rem) throws Exception
    {
        dataSource.setProfileTable(subId, userTable, rem);
    }

    public void setRemoteTable(String tableName, RemoteTable table) throws Exception
    {
        dataSource.setRemoteTable(tableName, table);
    }

    public String getUniqueValuePrefix(String tableName) throws Exception {
        return dataSource.getUniqueValuePrefix(tableName);
    }
    
    /**
     * The three customer-account methods take the same sub ID and comp ID pair, so a record saved
     * here is found and deleted by the same pair.
     */
    public void deleteCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception {
        dataSource.deleteCustomerAccountInfo(subID, compID, customer, account);
    }

	public HashMap getCustomerAccounts(String subID, String compID) throws Exception {
		return dataSource.getCustomerAccounts(subID, compID);
	}

	public void saveCustomerAccountInfo(String subID, String compID, String customer, String account) throws Exception {
		dataSource.saveCustomerAccountInfo(subID, compID, customer, account);
	}
}
