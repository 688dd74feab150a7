package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * How the client connects to its server: directly, or through the proxies a subclass selects.
 */
public abstract class AbstractConnectionSettings {

	static final String LAST_KNOWN_GOOD = "com.privavik.pulse.client.connection.last.known.good";

	private final URI serverURI;
	private boolean direct;

	protected AbstractConnectionSettings(URI serverURI, boolean direct) {
		this.serverURI = serverURI;
		this.direct = direct;
	}

	protected abstract IProxyData selectConfiguredProxy(URI uri);

	public abstract void updateProxyCredentials(IProxyData data, UIServices.AuthenticationInfo info);

	public IProxyData selectProxy(URI uri) {
		return direct ? null : selectConfiguredProxy(uri);
	}

	public IProxyData selectProxy() {
		return selectProxy(serverURI);
	}

	public boolean hasProxies() {
		return selectConfiguredProxy(serverURI) != null;
	}

	public boolean isProxyRequiringAuth(IProxyData data) {
		return data != null && data.isRequiresAuthentication();
	}

	public URI getServerURI() {
		return serverURI;
	}

	/**
	 * GETs the connectivity path on the given server (or the alternate health check URL); the kind of
	 * settings not in use is tried when no answer comes, and the kind that connects is remembered.
	 */
	public ConnectionStatus testConnectionToServer(URI server, IProgressMonitor monitor) {
		DelegatingPropertyService properties = DelegatingPropertyService.getInstance();
		String alternate = properties.getStringProperty("com.privavik.pulse.server.health.check.alternate.url", null);
		URI target = alternate != null ? URI.create(alternate)
				: server.resolve(properties.getStringProperty("com.privavik.pulse.client.server.connectivity.check.url", "/pulse/action/model"));
		HttpLibrary library = CommunicationsServices.getActiveLibrary();
		ConnectionStatus status = library.check(target, selectProxy(target));
		if (status.getCode() == 0 && hasProxies()) {
			ConnectionStatus other = library.check(target, direct ? selectConfiguredProxy(target) : null);
			if (other.isConnected()) {
				direct = !direct;
				status = other;
			}
		}
		if (status.isConnected()) {
			PulseClientProperties.setProperty(LAST_KNOWN_GOOD, direct ? "direct" : "proxy");
			PulseClientProperties.persist();
		}
		return status;
	}
}
