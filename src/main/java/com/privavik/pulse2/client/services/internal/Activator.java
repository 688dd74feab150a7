/*
 * Holds the bundle's plug-in instance in a static field while the bundle is started.
 */
package com.privavik.pulse2.client.services.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Answers null before start and after stop.
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
