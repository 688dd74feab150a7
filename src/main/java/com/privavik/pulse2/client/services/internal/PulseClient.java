package com.privavik.pulse2.client.services.internal;

import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

	public InputStream runAction(String action, Map<String, String> session) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : session.entrySet())
			query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		try {
			URI uri = new URI(scheme, null, host, port, System.getProperty("maynstall.basepath", "/") + action,
					query.length() == 0 ? null : query.toString(), null);
			return CommunicationsServices.getActiveLibrary().openStream(uri);
		} catch (URISyntaxException e) {
			throw new IOException("Bad action " + action, e);
		}
	}
}
