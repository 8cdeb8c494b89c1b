/*
 * Passes every ILoginSession call, with its arguments, to the wrapped session and returns that
 * session's UserProfile. Exceptions from the wrapped session propagate unchanged. No state is
 * added beyond the wrapped reference.
 */
package com.brirador.basketserver;

import com.brirador.utils.db.ILoginSession;
import com.brirador.zclasses.UserProfile;

import java.rmi.RemoteException;

/**
 * Forwards login calls to the wrapped login session.
 * 
 */
public class RemoteLoginSession implements ILoginSession
{
	private static final long serialVersionUID=0L;

	/**
	 * Set only by the constructor. A null passed in makes every call fail with a
	 * NullPointerException.
	 */
	private ILoginSession loginSession;
    private static String version = "1.2-07/14/2010";
	public RemoteLoginSession(ILoginSession loginSession) throws RemoteException
	{
		this.loginSession=loginSession;
	}

	public UserProfile login(String loginID,String appPassword) throws Exception
	{
		return this.loginSession.login(loginID,appPassword);
	}

	public UserProfile getUserProfile(String userID,String appPassword) throws Exception
	{
		return this.loginSession.getUserProfile(userID,appPassword);
	}

	public UserProfile getUserProfile(String userID) throws Exception
	{
		return this.loginSession.getUserProfile(userID);
	}
}
