/*
 * Holds the process-wide HTTP library and the active connection settings, which stay null until
 * initialize runs. initialize builds proxy-service settings for the preferred URI. They start
 * direct only when the caller asks to reuse the remembered choice and that choice was direct.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.net.HttpURLConnection;
import java.net.URI;

/**
 * The client's active connection settings and HTTP library.
 */
public class CommunicationsServices {

	private static final HttpLibrary library = new HttpLibrary();
	private static volatile AbstractConnectionSettings activeSettings;

	public static void initialize(URI preferred, URI fallback, boolean useLastKnownGood) {
		boolean direct = useLastKnownGood && "direct".equals(PulseClientProperties.getProperty(AbstractConnectionSettings.LAST_KNOWN_GOOD));
		activeSettings = new ProxyServiceConnectionSettings(preferred, direct);
	}

	public static AbstractConnectionSettings getActiveSettings() {
		return activeSettings;
	}

	public static boolean isProxyAuthenticationFailure(ConnectionStatus status) {
		// Code 407: the proxy asks for credentials.
		return status != null && status.getCode() == HttpURLConnection.HTTP_PROXY_AUTH;
	}

	public static HttpLibrary getActiveLibrary() {
		return library;
	}
}
