/*
 * A single shared instance that reads string properties through PropertyServices. Each call builds
 * a new SystemOverrideScope, and the given default is handed on so PropertyServices can return it
 * when nothing is found.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

/**
 * Looks properties up through PropertyServices, system properties first.
 */
public class DelegatingPropertyService {

	private static final DelegatingPropertyService instance = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return instance;
	}

	public String getStringProperty(String key, String defaultValue) {
		return PropertyServices.getStringProperty(key, new SystemOverrideScope(), defaultValue);
	}
}
