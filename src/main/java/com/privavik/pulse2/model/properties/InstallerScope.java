package com.privavik.pulse2.model.properties;

/**
 * The installer's properties for a product: those of its command line, so system properties come first.
 */
public class InstallerScope extends SystemOverrideScope {

	public InstallerScope(String productId) {
	}
}
