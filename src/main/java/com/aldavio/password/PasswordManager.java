package com.aldavio.password;

/**
 * The password manager of the basket server, made once at start-up.
 */
public class PasswordManager {
	PasswordManager() {
	}
}
