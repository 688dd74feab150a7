package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Map;
import java.util.Set;

/**
 * The differences between two blueprint metas, by scope and over all scopes together.
 */
public class ClientBlueprintDiffs {

	private final Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> byScope;
	private final Set<ClientBlueprintDiffEntry> merged;

	ClientBlueprintDiffs(Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> byScope, Set<ClientBlueprintDiffEntry> merged) {
		this.byScope = byScope;
		this.merged = merged;
	}

	public Set<ClientBlueprintDiffEntry> getDifferencesForScope(ClientBlueprintRequirementScope scope) {
		return byScope.get(scope);
	}

	// a requirement that only moved to another scope is no difference here
	public Set<ClientBlueprintDiffEntry> getMergedRequirementDiffs() {
		return merged;
	}
}
