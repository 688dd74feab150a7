package com.privavik.pulse2.client.common.provisioning;

/**
 * Where a blueprint is read from.
 */
public enum ClientBlueprintFreshness {
	CLIENTONLY
}
