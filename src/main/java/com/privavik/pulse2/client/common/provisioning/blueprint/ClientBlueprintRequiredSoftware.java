package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

/**
 * A blueprint's requirement of a catalog software, by its catalog id.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	private String catalogSoftwareID;
	private ClientCatalogSoftware softwareInResolve;

	public void setCatalogSoftwareID(String catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public String getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	// attaches the catalog software for use during resolution
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		softwareInResolve = software;
	}

	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return softwareInResolve;
	}

	String getKey() {
		return "software:" + catalogSoftwareID;
	}
}
