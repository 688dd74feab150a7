package com.privavik.pulse2.client.common.p2;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;

/**
 * Collects installable units into a set that the caller shares.
 */
public class SharedCollectionCollector extends Collector<IInstallableUnit> {

	private final Set<IInstallableUnit> shared;

	public SharedCollectionCollector(Set<IInstallableUnit> shared) {
		this.shared = shared;
	}

	public boolean accept(IInstallableUnit iu) {
		shared.add(iu);
		return true;
	}
}
