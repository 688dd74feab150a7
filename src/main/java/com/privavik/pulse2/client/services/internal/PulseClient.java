package com.privavik.pulse2.client.services.internal;

import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * The online client: runs a server action as an HTTP GET of the action path with the session as query.
 */
public class PulseClient extends MaynstallClient {

	private final String host;
	private final int port;
	private final String scheme;

	public PulseClient(String host, int port, String scheme, IPulseClientWaitCallback callback) {
		this.host = host;
		this.port = port;
		this.scheme = scheme;
	}

	/**
	 * Entries are joined in the map's iteration order, with keys and values form-encoded as UTF-8.
	 * An empty session gives no '?'.
	 */
	public InputStream runAction(String action, Map<String, String> session) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : session.entrySet())
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		try {
			// the query is encoded already, so it is joined to the URI's text
			URI uri = new URI(new URI(scheme, null, host, port, System.getProperty("maynstall.basepath", "/") + action,
					null, null) + (query.length() == 0 ? "" : "?" + query));
			return CommunicationsServices.getActiveLibrary().openStream(uri);
		} catch (URISyntaxException e) {
			// Syntax errors surface as IOException, like every other failure of the action.
			throw new IOException("Bad action " + action, e);
		}
	}
}
