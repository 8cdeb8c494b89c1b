package com.brirador.basketserver;

import com.brirador.utils.db.LoginSession;
import com.brirador.utils.db.SessionFactory;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UserProfile;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.PMStatusMessage;
import com.aldavio.clientstartup.mode.ModeManager;
import com.aldavio.exception.InvalidUserError;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Authenticates users against the users of the login database: a password is checked as the
 * hash of the user's ID followed by the password (AldavioPasswordService.hashAndHex). The
 * password rules told to users are the setting PASSWORD_RULES, one rule per line; users are
 * authenticated elsewhere when EXTERNAL_AUTHENTICATION is set.
 */
public class UserAuthenticator {

	public AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars,
			ModeManager.AldavioMode runMode) throws Exception {
		return authenticate(userName, password, localIpSet, localHostName, downloadJars, false);
	}

	public AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars,
			boolean passwordManagementRequired) throws Exception {
		UserProfile userProfile = SessionFactory.getLoginSession().login(userName, hash(userName, password));
		return userProfile == null
				? new AuthenticationResult(false, new PMStatusMessage(InvalidUserError.invalid_user_or_password_error.message.format()))
				: new AuthenticationResult(true, new PMStatusMessage(null));
	}

	/** The sub ID of the user, or null for an unknown user. */
	public String getSubID(String loginID) throws Exception {
		UserProfile userProfile = SessionFactory.getLoginSession().getUserProfile(loginID);
		return userProfile == null ? null : userProfile.getSubId();
	}

	/** The message is null once the password is changed; it tells why when it is not. */
	public PMStatusMessage changePassword(String user, String oldPassword, String newPassword) throws Exception {
		LoginSession loginSession = (LoginSession) SessionFactory.getLoginSession();
		if (loginSession.getUserProfile(user, hash(user, oldPassword)) == null) {
			return new PMStatusMessage(InvalidUserError.invalid_user_or_password_error.message.format());
		}
		loginSession.setPassword(user, hash(user, newPassword));
		return new PMStatusMessage(null);
	}

	public boolean isExternalAuthenticationEnabled() {
		return PropertyFile.getInstance().getBoolean("EXTERNAL_AUTHENTICATION", false);
	}

	public List<String> getPasswordRules(String user) {
		List<String> rules = new ArrayList<String>();
		String setting = PropertyFile.getInstance().getProperty("PASSWORD_RULES");
		if (setting != null) {
			for (String rule : setting.split("\n")) {
				if (rule.trim().length() > 0) {
					rules.add(rule.trim());
				}
			}
		}
		return rules;
	}

	private static String hash(String user, String password) throws Exception {
		return AldavioPasswordService.hashAndHex(user + password);
	}
}
