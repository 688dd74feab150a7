package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * Matches the IUs, not yet matched by an earlier step of a dependency walk, that could satisfy any pending
 * requirement.
 */
public class AnyPotentialRequirementQuery extends AnyRequirementQuery {

	private final Set<IInstallableUnit> matched;

	public AnyPotentialRequirementQuery(Set<IRequirement> pending, Set<IInstallableUnit> matched) {
		super(pending);
		this.matched = matched;
	}

	public boolean isMatch(IInstallableUnit iu) {
		return !matched.contains(iu) && super.isMatch(iu);
	}
}
