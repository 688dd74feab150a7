package com.privavik.pulse2.common.http;

/**
 * The download rate limit of the client: none by default.
 */
public class ThrottlingManager {

	private static ThrottlingManager instance;

	public static synchronized void initialize() {
		if (instance == null)
			instance = new ThrottlingManager();
	}

	public static synchronized ThrottlingManager getDefault() {
		initialize();
		return instance;
	}
}
