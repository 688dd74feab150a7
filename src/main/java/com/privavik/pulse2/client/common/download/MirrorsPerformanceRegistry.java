package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.net.URI;
import java.util.Properties;

/**
 * The rate of the latest download from each host, in bytes per second, kept in mirrors.properties.
 */
public class MirrorsPerformanceRegistry {

	private static final String FILE = "mirrors.properties";
	private static MirrorsPerformanceRegistry instance;

	private final Properties rates = PulseClientPaths.getInstance().load(FILE);

	public static synchronized MirrorsPerformanceRegistry getInstance() {
		if (instance == null)
			instance = new MirrorsPerformanceRegistry();
		return instance;
	}

	// file locations have no host and are not mirrors
	public void record(URI uri, long bytesPerSecond) {
		if (uri.getHost() != null)
			rates.setProperty(uri.getHost(), Long.toString(bytesPerSecond));
	}

	public void persist() {
		PulseClientPaths.getInstance().store(rates, FILE);
	}
}
