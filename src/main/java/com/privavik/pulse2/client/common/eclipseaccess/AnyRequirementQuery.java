/*
 * A p2 match query whose isMatch, as a side effect, records every requirement the tested IU
 * satisfies. After running the query, callers read getMatchedRequirements to learn which
 * requirements found a provider. The recorded set only grows across all evaluated IUs and is never
 * cleared, so it reflects every IU the query has seen.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

/**
 * Matches the IUs that satisfy any of the requirements and records which requirements its matches satisfied.
 */
@SuppressWarnings("deprecation")
public class AnyRequirementQuery extends MatchQuery<IInstallableUnit> {

	private final Set<IRequirement> requirements;
	private final Set<IRequirement> matchedRequirements = new HashSet<IRequirement>();

	public AnyRequirementQuery(Set<IRequirement> requirements) {
		this.requirements = requirements;
	}

	public boolean isMatch(IInstallableUnit iu) {
		// The loop does not stop at the first hit, so that every satisfied requirement is
		// recorded. Example: an IU satisfying two of three requirements adds both and returns
		// true.
		boolean match = false;
		for (IRequirement requirement : requirements) {
			if (iu.satisfies(requirement)) {
				matchedRequirements.add(requirement);
				match = true;
			}
		}
		return match;
	}

	/**
	 * This is the live set, and it keeps changing if the query is evaluated again.
	 */
	public Set<IRequirement> getMatchedRequirements() {
		return matchedRequirements;
	}
}
