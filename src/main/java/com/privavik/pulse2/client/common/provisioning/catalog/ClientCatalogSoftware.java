/*
 * Holds one catalog entry's id, capability set and update-site set exactly as ClientCatalog passes
 * them in. Equality, hashing and text all depend only on the id.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;
import java.util.Set;

/**
 * A software of the catalog: the p2 capabilities it consists of and the update sites it comes from.
 */
public class ClientCatalogSoftware {

	private final String id;
	private final Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities;
	private final Set<URI> updateSiteURIs;

	/**
	 * Package-private, so entries come from ClientCatalog. The sets are stored as passed, and
	 * callers of the getters see and can change the same sets.
	 */
	ClientCatalogSoftware(String id, Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities, Set<URI> updateSiteURIs) {
		this.id = id;
		this.requiredCapabilities = requiredCapabilities;
		this.updateSiteURIs = updateSiteURIs;
	}

	public String getID() {
		return id;
	}

	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	public Set<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	/**
	 * Two entries with the same id are equal even if their capabilities or sites differ.
	 */
	public boolean equals(Object other) {
		return other instanceof ClientCatalogSoftware && id.equals(((ClientCatalogSoftware) other).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return "catalog software " + id;
	}
}
