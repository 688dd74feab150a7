package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * What a blueprint says: its requirements, properties and branding.
 */
public interface IClientBlueprintMeta {
}
