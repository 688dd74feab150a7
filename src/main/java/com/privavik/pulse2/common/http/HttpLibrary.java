package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;

/**
 * Does every HTTP GET of the client, through the proxy of the active connection settings.
 */
public class HttpLibrary {

	private static final int TIMEOUT = 30000;

	public IStatus checkPulseSiteAccessible(URI uri) {
		return check(uri, proxyFor(uri));
	}

	// a GET of the URI through the proxy; connected when the answer is 2xx
	ConnectionStatus check(URI uri, IProxyData proxy) {
		try {
			HttpURLConnection connection = (HttpURLConnection) connect(uri, proxy);
			int code = connection.getResponseCode();
			connection.disconnect();
			if (code / 100 == 2)
				return new ConnectionStatus(IStatus.OK, code, "Connected to " + uri, null);
			return new ConnectionStatus(IStatus.ERROR, code, "Server answered " + code + " for " + uri, null);
		} catch (IOException e) {
			return new ConnectionStatus(IStatus.ERROR, 0, "Unable to connect to " + uri + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Opens the content of a URI; FileNotFoundException when the server has none.
	 */
	public InputStream openStream(URI uri) throws IOException {
		URLConnection connection = connect(uri, proxyFor(uri));
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
				throw new FileNotFoundException(uri.toString());
			if (code / 100 != 2)
				throw new IOException("Server answered " + code + " for " + uri);
		}
		return connection.getInputStream();
	}

	private URLConnection connect(URI uri, IProxyData proxy) throws IOException {
		URLConnection connection;
		if (proxy == null) {
			connection = uri.toURL().openConnection(Proxy.NO_PROXY);
		} else {
			Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals(proxy.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
			connection = uri.toURL().openConnection(new Proxy(type, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
			if (proxy.getUserId() != null) {
				String credentials = proxy.getUserId() + ":" + (proxy.getPassword() == null ? "" : proxy.getPassword());
				connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
		}
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.connect();
		return connection;
	}

	private IProxyData proxyFor(URI uri) {
		AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
		return settings == null ? null : settings.selectProxy(uri);
	}
}
