// stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), which no registry serves
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs server actions through the installed client with the session data.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices instance = new MaynstallActionServices();

	private final Map<String, String> session = new ConcurrentHashMap<String, String>();
	private volatile MaynstallClient client;

	public static MaynstallActionServices getInstance() {
		return instance;
	}

	public Map<String, String> getSession() {
		return session;
	}

	public void setMaynstallClient(MaynstallClient client) {
		this.client = client;
	}

	public InputStream runAction(String action) throws IOException {
		return client.runAction(action, session);
	}
}
