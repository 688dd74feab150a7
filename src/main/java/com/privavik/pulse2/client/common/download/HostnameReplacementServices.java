/*
 * Holds a volatile, replaceable map from source host to replacement host. It rebuilds a URI with
 * the mapped host while keeping the scheme, user info, port, path, query and fragment.
 */
package com.privavik.pulse2.client.common.download;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

/**
 * Rewrites the host of a URI by the configured map of source host to replacement host.
 */
public class HostnameReplacementServices {

	private static volatile Map<String, String> hostnamesToReplace = Collections.emptyMap();

	public static void setHostnamesToReplace(Map<String, String> hostnames) {
		hostnamesToReplace = hostnames;
	}

	public static URI replaceHostnameIfNeeded(URI uri) {
		// URIs without a host, such as file locations, and hosts missing from the map are returned
		// unchanged.
		String replacement = uri.getHost() == null ? null : hostnamesToReplace.get(uri.getHost());
		if (replacement == null)
			return uri;
		try {
			return new URI(uri.getScheme(), uri.getUserInfo(), replacement, uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment());
		} catch (URISyntaxException e) {
			// If the rebuilt URI is invalid, the original URI is returned instead.
			return uri;
		}
	}
}
