/*
 * Stand-in for the licence service (com.aldavio.security.LicenseManager), which cannot be had.
 * It takes a licence key as the programs hand it over and refuses it: no key, setting or start
 * passes checkValid, so a program that checks its licence stops there.
 */
package com.aldavio.security;

import java.util.Set;

public class LicenseManager {

	private static LicenseManager singleton;

	private String licenseKey;

	/** Takes the key (base64 text) the basket server read from its user profile. */
	public static synchronized void initSingleton(String licenseBase64) {
		singleton = new LicenseManager();
		singleton.init(licenseBase64);
	}

	public static synchronized LicenseManager getInstance() {
		if (singleton == null) {
			throw new IllegalStateException("No licence key was given.");
		}
		return singleton;
	}

	public void init(String licenseBase64) {
		licenseKey = licenseBase64;
	}

	/** Refuses the key: the licence service is not available. */
	public void checkValid() throws Exception {
		throw refused();
	}

	/** Refuses the key for this host too. */
	public void checkValid(Set localIPs, String localHostName) throws Exception {
		throw refused();
	}

	/** There are no days: no key was found valid. */
	public int daysRemaining() {
		throw new IllegalStateException("No valid licence.");
	}

	private Exception refused() {
		return new Exception("Licence refused: the licence service is not available to check the key"
				+ (licenseKey == null ? "" : " (" + licenseKey.length() + " characters)") + ".");
	}
}
