package com.aldavio.clientstartup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashes passwords as they are stored for users: SHA-256 of the UTF-8 bytes, as lower-case hex.
 * Callers hash the user id followed by the password.
 */
public class AldavioPasswordService {
	public static String hashAndHex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16));
			hex.append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
