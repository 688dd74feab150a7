/*
 * Builds a meta from a base meta's requirements plus, scope by scope, the required-software
 * entries of a second meta whose catalog ids are in the retained set. Id, update sites and
 * branding always come from the given blueprint. The requirement sets are rebuilt on every call,
 * so the result tracks later changes to either meta.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The requirements of one meta plus the retained software of another; the id, update sites and branding
 * of the current blueprint.
 */
class RetainedSoftwareMeta implements IClientBlueprintMeta {

	private final IClientBlueprintMeta base;
	private final IClientBlueprintMeta retainedFrom;
	private final ClientBlueprint blueprint;
	private final Set<String> retainedIds;

	RetainedSoftwareMeta(IClientBlueprintMeta base, IClientBlueprintMeta retainedFrom, ClientBlueprint blueprint, Set<String> retainedIds) {
		this.base = base;
		this.retainedFrom = retainedFrom;
		this.blueprint = blueprint;
		// Null means nothing is retained. An empty set keeps contains working without a null
		// check.
		this.retainedIds = retainedIds == null ? Collections.<String> emptySet() : retainedIds;
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		// A copy, so adding retained entries never changes the base meta's set.
		SortedSet<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>(base.getRequirementsByScope(scope));
		for (ClientBlueprintRequirement requirement : retainedFrom.getRequirementsByScope(scope))
			if (requirement instanceof ClientBlueprintRequiredSoftware
					&& retainedIds.contains(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID()))
				requirements.add(requirement);
		return requirements;
	}

	public String getId() {
		return blueprint.getId();
	}

	public Set<URI> getUpdateSiteURIs() {
		return blueprint.getUpdateSiteURIs();
	}

	public ClientBlueprint getBranding() {
		return blueprint.getBranding();
	}
}
