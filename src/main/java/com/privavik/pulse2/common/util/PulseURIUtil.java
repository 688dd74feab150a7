/*
 * Maps http to 80, https to 443, any other scheme to -1.
 */
package com.privavik.pulse2.common.util;

import java.net.URI;

public class PulseURIUtil {

	public static int getDefaultPort(URI uri) {
		if ("https".equals(uri.getScheme()))
			return 443;
		return "http".equals(uri.getScheme()) ? 80 : -1;
	}
}
