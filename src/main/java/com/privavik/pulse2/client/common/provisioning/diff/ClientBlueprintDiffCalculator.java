/*
 * Diffs the requirement sets of two metas scope by scope, and again over the union of all scopes.
 * It produces removals, additions and, when asked, updates where a requirement keeps its key but
 * changes its written form. Membership goes through the sorted sets, so it follows key comparison
 * rather than the full text.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Compares the requirements of two blueprint metas.
 */
public class ClientBlueprintDiffCalculator {

	// with detectUpdates, a requirement present in both in another form (version range) is an UPDATE
	public static ClientBlueprintDiffs compare(IClientBlueprintMeta installed, IClientBlueprintMeta toInstall, boolean detectUpdates) {
		Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> byScope = new EnumMap<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>>(
				ClientBlueprintRequirementScope.class);
		// The union uses key order. When one key sits in both scopes, the PERSONAL element is
		// kept, because TreeSet.add does not replace an equal element.
		SortedSet<ClientBlueprintRequirement> allInstalled = new TreeSet<ClientBlueprintRequirement>();
		SortedSet<ClientBlueprintRequirement> allToInstall = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			SortedSet<ClientBlueprintRequirement> from = installed.getRequirementsByScope(scope);
			SortedSet<ClientBlueprintRequirement> to = toInstall.getRequirementsByScope(scope);
			byScope.put(scope, diff(from, to, detectUpdates));
			allInstalled.addAll(from);
			allToInstall.addAll(to);
		}
		// In the merged diff, a requirement moved from PERSONAL to SHARED is neither removed nor
		// added. It still shows as a removal and an addition in the per-scope sets.
		return new ClientBlueprintDiffs(byScope, diff(allInstalled, allToInstall, detectUpdates));
	}

	private static Set<ClientBlueprintDiffEntry> diff(SortedSet<ClientBlueprintRequirement> from, SortedSet<ClientBlueprintRequirement> to,
			boolean detectUpdates) {
		// Insertion order puts all removals first, then additions and updates, each in key order.
		Set<ClientBlueprintDiffEntry> entries = new LinkedHashSet<ClientBlueprintDiffEntry>();
		for (ClientBlueprintRequirement requirement : from)
			if (!to.contains(requirement))
				entries.add(new ClientBlueprintDiffEntry(requirement, Operation.REMOVAL));
		for (ClientBlueprintRequirement requirement : to) {
			if (!from.contains(requirement))
				entries.add(new ClientBlueprintDiffEntry(requirement, Operation.ADDITION));
			else if (detectUpdates && !requirement.toString().equals(from.tailSet(requirement).first().toString()))
				entries.add(new ClientBlueprintDiffEntry(requirement, Operation.UPDATE));
		}
		return entries;
	}
}
