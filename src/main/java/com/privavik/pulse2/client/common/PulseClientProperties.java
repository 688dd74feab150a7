/*
 * Loads client.properties once, on first access, into a shared Properties object. Getters and
 * setters work only on that in-memory copy; changes reach disk only when persist writes the whole
 * set back through PulseClientPaths.
 */
package com.privavik.pulse2.client.common;

import java.util.Properties;

/**
 * The client's persisted properties (client.properties in the configuration directory).
 */
public class PulseClientProperties {

	private static final String FILE = "client.properties";
	private static Properties properties;

	/**
	 * Synchronized so that concurrent first calls load the file only once.
	 */
	private static synchronized Properties properties() {
		if (properties == null)
			properties = PulseClientPaths.getInstance().load(FILE);
		return properties;
	}

	public static String getProperty(String key) {
		return properties().getProperty(key);
	}

	public static void setProperty(String key, String value) {
		properties().setProperty(key, value);
	}

	public static boolean containsKey(String key) {
		return properties().containsKey(key);
	}

	public static synchronized void persist() {
		PulseClientPaths.getInstance().store(properties(), FILE);
	}
}
