package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Who owns a blueprint's requirements: the user (personal) or the blueprint's group (shared).
 */
public enum ClientBlueprintRequirementScope {
	PERSONAL, SHARED
}
