package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;

import java.io.File;
import java.net.URI;

/**
 * The local environment of a client of the given server: its cache lives in the configuration directory,
 * and the user is anonymous when no credentials are configured.
 */
public class DefaultLocalEnvironment implements ILocalEnvironment {

	public DefaultLocalEnvironment(URI targetServer) {
	}

	public File getDefaultCacheDirectory() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "cache");
	}

	public boolean isAnonymous() {
		return PulseClientProperties.getProperty("com.privavik.pulse.client.credentials") == null
				&& PulseClientProperties.getProperty("pulse.credentials") == null;
	}
}
