package com.privavik.pulse2.client.common.download;

import java.util.Set;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;

/**
 * Fetches a plan's artifacts into the bundle pool and installs nothing; optionally checks their trust too.
 */
public class PulseDownloadPhaseSet extends PhaseSet {

	public PulseDownloadPhaseSet(Set<String> artifactIdsNotToValidate, boolean checkTrust) {
		super(checkTrust ? new Phase[] { new Collect(100),
				new PulseDefaultPhaseSet.TrustCheck(10, artifactIdsNotToValidate) } : new Phase[] { new Collect(100) });
	}
}
