package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks a property up in the system properties (for a SystemOverrideScope), the scope, the client
 * properties and, while server access is enabled, the server's properties.
 */
public class PropertyServices {

	private static final String SERVER_FILE = "server.properties";

	// enabled by PulseInitializer once the server is known
	private static volatile boolean serverAccess;
	private static volatile Properties serverProperties;

	public static void disableServerAccess() {
		serverAccess = false;
	}

	public static void enableServerAccess() {
		serverAccess = true;
	}

	public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		return getProperty(key, scope, defaultValue);
	}

	public static String getProperty(String key, PropertyScope scope, String defaultValue) {
		String value = scope instanceof SystemOverrideScope ? System.getProperty(key) : null;
		if (value == null && scope != null)
			value = scope.getProperty(key);
		if (value == null)
			value = PulseClientProperties.getProperty(key);
		if (value == null && serverAccess)
			value = serverProperties().getProperty(key);
		return value == null ? defaultValue : value;
	}

	// fetched once when online, the cached copy until then
	private static synchronized Properties serverProperties() {
		if (serverProperties == null && !PulseInitializer.isOffline()) {
			try {
				serverProperties = PulseClientPaths.getInstance().storeAction("properties", SERVER_FILE);
			} catch (IOException e) {
				Logger.getLogger(PropertyServices.class.getName()).log(Level.WARNING, "Unable to fetch the server's properties", e);
			}
		}
		return serverProperties != null ? serverProperties : PulseClientPaths.getInstance().load(SERVER_FILE);
	}

	public static boolean getProperty(String key, PropertyScope scope, boolean defaultValue) {
		String value = getProperty(key, scope, (String) null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	// the locale named by com.privavik.pulse.client.locale (e.g. de_DE), else the JVM's
	public static Locale getDefinedLocale() {
		String name = getProperty("com.privavik.pulse.client.locale", new SystemOverrideScope(), (String) null);
		return name == null ? Locale.getDefault() : Locale.forLanguageTag(name.replace('_', '-'));
	}
}
