package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * A catalog software that a blueprint names as related to it, without requiring it.
 */
public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

	private final String catalogSoftwareID;

	public ClientBlueprintRelatedSoftware(String catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	String getKey() {
		return "related:" + catalogSoftwareID;
	}
}
