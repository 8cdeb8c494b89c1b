package com.aldavio.userfile;

/**
 * The user file manager of the basket server, made once at start-up.
 */
public class UserFileManager {
	UserFileManager() {
	}
}
