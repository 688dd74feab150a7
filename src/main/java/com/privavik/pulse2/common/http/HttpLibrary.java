package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
		return open(uri).getInputStream();
	}

	// the time the content of the URI was last modified, 0 when not known
	public long getLastModified(URI uri) throws IOException {
		URLConnection connection = open(uri);
		connection.getInputStream().close();
		return connection.getLastModified();
	}

	/**
	 * Copies the content of a URI at the rate the throttling manager allows, as a worker of the download
	 * monitor, and records the rate for the host; answers the rate in bytes per second.
	 */
	public long download(URI uri, OutputStream out) throws IOException {
		URLConnection connection = open(uri);
		Worker worker = new Worker(uri, connection.getContentLengthLong());
		PulseDownloadMonitor.add(worker);
		long start = System.nanoTime();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				worker.bytes += n;
				ThrottlingManager.getDefault().pace(n);
			}
		} finally {
			PulseDownloadMonitor.remove(worker);
		}
		long rate = worker.bytes * 1000000000L / (System.nanoTime() - start);
		MirrorsPerformanceRegistry.getInstance().record(uri, rate);
		return rate;
	}

	// the one place that opens a GET; FileNotFoundException for a missing file or a 404/410 answer
	private URLConnection open(URI uri) throws IOException {
		URLConnection connection = connect(uri, proxyFor(uri));
		if (connection instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
				throw new FileNotFoundException(uri.toString());
			if (code / 100 != 2)
				throw new IOException("Server answered " + code + " for " + uri);
		}
		return connection;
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

	// file locations have no host and no proxy
	private IProxyData proxyFor(URI uri) {
		AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
		return settings == null || uri.getHost() == null ? null : settings.selectProxy(uri);
	}

	private static class Worker implements IPulseDownloadWorker {

		private final URI uri;
		private final long total;
		volatile long bytes;

		Worker(URI uri, long total) {
			this.uri = uri;
			this.total = total;
		}

		public URI getURI() {
			return uri;
		}

		public long getBytesSoFar() {
			return bytes;
		}

		public long getTotalBytes() {
			return total;
		}
	}
}
