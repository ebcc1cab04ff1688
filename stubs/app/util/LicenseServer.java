package app.util;

import java.util.Properties;

/**
 * Stand-in for the licence server, which activates a product key or adds this device to a user's
 * account and answers with a licence (token, name, owner, expiration). That server cannot be had
 * here: this stand-in refuses every request and issues no licence.
 */
public class LicenseServer {

	/** The licence for a product key, or null when refused. */
	public static Properties activate(String productKey) {
		return null;
	}

	/** The account's licence for this device, or null when refused. */
	public static Properties addDevice(String user, String password) {
		return null;
	}
}
