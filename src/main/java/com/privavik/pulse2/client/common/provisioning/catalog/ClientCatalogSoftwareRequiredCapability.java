package com.privavik.pulse2.client.common.provisioning.catalog;

/**
 * A p2 capability, by namespace and name, that a catalog software consists of.
 */
public class ClientCatalogSoftwareRequiredCapability {

	private final String namespace;
	private final String name;

	ClientCatalogSoftwareRequiredCapability(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}
}
