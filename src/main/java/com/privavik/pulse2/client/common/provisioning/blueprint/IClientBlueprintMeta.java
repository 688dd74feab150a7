package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.util.Set;
import java.util.SortedSet;

/**
 * What a blueprint says: its requirements, update sites and branding.
 */
public interface IClientBlueprintMeta {

	String getId();

	SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope);

	Set<URI> getUpdateSiteURIs();

	// the blueprint whose title and description brand the meta
	ClientBlueprint getBranding();
}
