package com.privavik.pulse2.client.common.launcher.model;

/**
 * The branded product this client installs.
 */
public class BrandingServices {

	public static String getProductId() {
		return System.getProperty("eclipse.product", "com.privavik.pulse2.client");
	}
}
