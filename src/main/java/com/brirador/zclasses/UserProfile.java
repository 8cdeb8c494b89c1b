package com.brirador.zclasses;

import com.brirador.utils.db.SessionFactory;

import java.io.Serializable;
import java.util.Properties;

/**
 * A user who has logged in: ids, level, the password of the database account the user session
 * opens, the user's properties (the settings of the process run as that user) and licence key.
 */
public class UserProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The level of a user with super-user rights. */
	public static final String SUPER_USER_LEVEL = "Auth";

	private final String userId;
	private final String subId;
	private final String compId;
	private final String dbPassword;
	private String userLevel;
	private Properties userProperties = new Properties();
	private byte[] licenseKey;

	public UserProfile(String userId, String subId, String compId, String userLevel, String dbPassword) {
		this.userId = userId;
		this.subId = subId;
		this.compId = compId;
		this.userLevel = userLevel;
		this.dbPassword = dbPassword;
	}

	/**
	 * Logs in through the login session: the profile of the user whose password hash matches, or
	 * null.
	 */
	public static UserProfile login(String user, String passwordHash) throws Exception {
		return SessionFactory.getLoginSession().login(user, passwordHash);
	}

	/** The profile of the user whose password hash matches, or null; nothing is logged. */
	public static UserProfile getUserProfile(String user, String passwordHash) throws Exception {
		return SessionFactory.getLoginSession().getUserProfile(user, passwordHash);
	}

	public String getUserId() {
		return userId;
	}

	public String getSubId() {
		return subId;
	}

	public String getCompId() {
		return compId;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public String getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}

	public boolean isSuperUser() {
		return SUPER_USER_LEVEL.equals(userLevel);
	}

	public Properties getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(Properties userProperties) {
		this.userProperties = userProperties;
	}

	/**
	 * The licence key as stored for the user, or null when none is stored.
	 */
	public byte[] getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(byte[] licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String toString() {
		return "UserProfile[userId=" + userId + ", subId=" + subId + ", compId=" + compId + ", userLevel=" + userLevel + "]";
	}
}
