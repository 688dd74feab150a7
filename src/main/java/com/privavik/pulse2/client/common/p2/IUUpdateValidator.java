package com.privavik.pulse2.client.common.p2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;

/**
 * Picks the likeliest update of an installed IU among the planner's candidates.
 */
public class IUUpdateValidator {

	private final Set<IInstallableUnit> installed;

	public IUUpdateValidator(IInstallableUnit[] allInstalled) {
		installed = new HashSet<IInstallableUnit>(Arrays.asList(allInstalled));
	}

	// the highest candidate of the same id that is newer than the IU and not installed, or null
	public IInstallableUnit filterPlausible(IInstallableUnit iu, IQueryResult<IInstallableUnit> candidates) {
		IInstallableUnit best = null;
		for (IInstallableUnit candidate : candidates) {
			if (candidate.getId().equals(iu.getId())
					&& candidate.getVersion().compareTo((best == null ? iu : best).getVersion()) > 0
					&& !installed.contains(candidate))
				best = candidate;
		}
		return best;
	}
}
