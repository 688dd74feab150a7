/*
 * Takes its proxy choices from the core.net proxy service, which is found once at construction
 * through a service tracker on this bundle's context. A proxy for a URI is the service's first
 * answer, and new credentials are written back into that service.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.client.services.internal.Activator;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.core.UIServices;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Connection settings that take their proxies from core.net's proxy service.
 */
public class ProxyServiceConnectionSettings extends AbstractConnectionSettings {

	private final IProxyService proxyService;

	public ProxyServiceConnectionSettings(URI serverURI, boolean direct) {
		super(serverURI, direct);
		// Needs the bundle started, since getDefault answers null before that.
		BundleContext context = Activator.getDefault().getBundle().getBundleContext();
		ServiceTracker<IProxyService, IProxyService> tracker = new ServiceTracker<IProxyService, IProxyService>(context, IProxyService.class, null);
		tracker.open();
		// The service present now is kept; if none is present, it stays null for this object's
		// life.
		proxyService = tracker.getService();
	}

	protected IProxyData selectConfiguredProxy(URI uri) {
		// With no service or no match, the answer is null, which means no proxy.
		IProxyData[] proxies = proxyService == null ? new IProxyData[0] : proxyService.select(uri);
		return proxies.length == 0 ? null : proxies[0];
	}

	public void updateProxyCredentials(IProxyData data, UIServices.AuthenticationInfo info) {
		data.setUserid(info.getUserName());
		data.setPassword(info.getPassword());
		try {
			proxyService.setProxyData(new IProxyData[] { data });
		} catch (CoreException e) {
			Logger.getLogger(ProxyServiceConnectionSettings.class.getName()).log(Level.WARNING, "Unable to store proxy credentials", e);
		}
	}
}
