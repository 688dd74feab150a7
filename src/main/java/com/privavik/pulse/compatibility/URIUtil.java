/*
 * Static delegates to Eclipse's org.eclipse.core.runtime.URIUtil. Each method passes its argument
 * to the Eclipse method of the same name and returns that method's result or lets its exception
 * through.
 */
package com.privavik.pulse.compatibility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI helpers, as org.eclipse.core.runtime.URIUtil offers them.
 */
public class URIUtil {

	public static URL toURL(URI uri) throws MalformedURLException {
		return org.eclipse.core.runtime.URIUtil.toURL(uri);
	}

	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	public static URI fromString(String value) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(value);
	}
}
