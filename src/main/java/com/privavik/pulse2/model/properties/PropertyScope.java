package com.privavik.pulse2.model.properties;

import java.util.Properties;

/**
 * A scope of properties, consulted before the client's and the server's.
 */
public abstract class PropertyScope {

	protected final Properties properties = new Properties();

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
