/*
 * Checks that logging in as the sample user with a password that does not match the stored hash
 * fails with the invalid-user-or-password message rather than succeeding.
 */
package com.brirador.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brirador.utils.properties.InvalidUserException;
import com.aldavio.exception.InvalidUserError;

import org.junit.Test;

public class LoginTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after TradeDatabase.create closes its
	 * connection, so the login still finds the scripted tables.
	 */
	private static final String URL = "jdbc:h2:mem:login;MODE=Oracle;DB_CLOSE_DELAY=-1";

	@Test
	public void loginWithWrongPasswordIsRefused() throws Exception {
		TradeDatabase.create(URL);
		// The TM_Password property becomes the hash of "tm" followed by "wrong".
		TradeDatabase.setLoginProperties(URL, "wrong");
		try {
			new TradeMonitor().attemptLogin();
			fail("login with a wrong password accepted");
		} catch (InvalidUserException e) {
			assertEquals(InvalidUserError.invalid_user_or_password_error.message.format(), e.getMessage());
		}
	}
}
