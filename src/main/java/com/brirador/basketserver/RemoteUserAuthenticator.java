/*
 * Passes every authentication request to a UserAuthenticator created in the constructor and
 * returns its answer unchanged. When a login fails or no sub ID is found, it also writes an
 * audit-trail record. The two authenticate overloads differ only in their last argument, a run
 * mode or a password-management flag, and both audit failures the same way. Password change, the
 * external-authentication check and the password-rule lookup pass straight through with no
 * auditing. logUserAuthFailure picks one of two audit wordings depending on whether a status text
 * is supplied.
 */
package com.brirador.basketserver;

import com.aldavio.audittrail.AuditTrailLogger;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.audittrail.data.AuditType;
import com.aldavio.audittrail.data.SubSystem;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.clientstartup.PMStatusMessage;
import com.aldavio.clientstartup.mode.ModeManager;

import java.util.List;
import java.util.Set;

public class RemoteUserAuthenticator implements IUserAuthenticator {
    private static final long serialVersionUID = 0;
    /**
     * The single delegate shared by every method; it is assigned only in the constructor.
     */
    private UserAuthenticator userAuthenticator;

    public RemoteUserAuthenticator() {
        this.userAuthenticator = new UserAuthenticator();
    }

    public AuthenticationResult authenticate(String userName, String password, Set localIpSet, String localHostName, boolean downloadJars, ModeManager.AldavioMode runMode) throws Exception {
        AuthenticationResult retVal = this.userAuthenticator.authenticate(userName, password, localIpSet, localHostName, downloadJars, runMode);
        // Only a failed result is audited, with the status message's text as the detail; if that
        // text is empty, the audit uses the "subID not found" wording instead.
        if (!retVal.isAuthenticated()) {
            this.logUserAuthFailure(userName, retVal.getPMStatusMessage().getMessage());
        }
        return retVal;
    }

    public AuthenticationResult authenticate(final String userName, final String password, final Set localIpSet, final String localHostName, final boolean downloadJars, final boolean passwordMangementRequired) throws Exception {
        final AuthenticationResult retVal = this.userAuthenticator.authenticate(userName, password, localIpSet, localHostName, downloadJars, passwordMangementRequired);
        if (!retVal.isAuthenticated()) {
            this.logUserAuthFailure(userName, retVal.getPMStatusMessage().getMessage());
        }
        return retVal;
    }

    public String getSubID(final String loginID) throws Exception {
        final String retVal = this.userAuthenticator.getSubID(loginID);
        // A null sub ID counts as a failed lookup; passing null as the status text selects the
        // "subID not found" audit message.
        if (retVal == null) {
            this.logUserAuthFailure(loginID, null);
        }
        return retVal;
    }
    public PMStatusMessage changePassword(final String user, final String oldPassword, final String newPassword) throws Exception {
        return this.userAuthenticator.changePassword(user, oldPassword, newPassword);
    }

    public boolean isExternalAuthenticationEnabled() throws Exception {
        return this.userAuthenticator.isExternalAuthenticationEnabled();
    }

    public List<String> getPasswordRules(String user) throws Exception {
        return this.userAuthenticator.getPasswordRules(user);
    }

    /**
     * Public, so callers outside the authenticate and getSubID paths can record a failure directly
     * with the same audit type, subtype and subsystem.
     */
    public void logUserAuthFailure(final String userId, final String pmStatusMsg) {
        // Null and "" both take the else branch; the message's %s slots are filled in order from
        // the parameters array, user ID then status text here and user ID alone below.
        if (pmStatusMsg != null && !pmStatusMsg.equals("")) {
            final Object[] parameters = {userId, pmStatusMsg};
            final String message = "User: %s login failed : %s";
            AuditTrailLogger.log(userId, AuditType.USER, AuditSubtype.USER_AUTH, SubSystem.CLIENT, null, null, message, parameters);
        }
        else {
            final Object[] parameters = {userId};
            final String message = "User: %s login subID not found.";
            AuditTrailLogger.log(userId, AuditType.USER, AuditSubtype.USER_AUTH, SubSystem.CLIENT, null, null, message, parameters);
        }
    }
}
