/*
 * Builds a p2 phase set in the fixed order collect, trust check, unconfigure, uninstall, property,
 * install, configure, followed by any extra phases. The second constructor takes a complete phase
 * list as it is. The nested TrustCheck is also used by PulseDownloadPhaseSet, so both phase sets
 * skip trust checking for the same artifact ids.
 */
package com.privavik.pulse2.client.common.download;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.CheckTrust;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.internal.p2.engine.phases.Configure;
import org.eclipse.equinox.internal.p2.engine.phases.Install;
import org.eclipse.equinox.internal.p2.engine.phases.Property;
import org.eclipse.equinox.internal.p2.engine.phases.Unconfigure;
import org.eclipse.equinox.internal.p2.engine.phases.Uninstall;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * p2's default install phases, checking no trust for the given artifact ids, followed by extra phases.
 */
public class PulseDefaultPhaseSet extends PhaseSet {

	public PulseDefaultPhaseSet(Set<String> artifactIdsNotToValidate, boolean forcedUninstall, Phase[] extra) {
		// The weights are 100 for collect, 50 each for uninstall and install, 10 each for trust
		// check, unconfigure and configure, and 1 for property. forcedUninstall reaches only
		// unconfigure and uninstall.
		super(append(new Phase[] { new Collect(100), new TrustCheck(10, artifactIdsNotToValidate),
				new Unconfigure(10, forcedUninstall), new Uninstall(50, forcedUninstall), new Property(1),
				new Install(50), new Configure(10) }, extra));
	}

	public PulseDefaultPhaseSet(Phase[] phases) {
		super(phases);
	}

	private static Phase[] append(Phase[] phases, Phase[] extra) {
		// Example: the seven default phases plus two extras give a nine-slot array, with the
		// extras at indexes 7 and 8. An empty extra array adds nothing.
		Phase[] all = Arrays.copyOf(phases, phases.length + extra.length);
		System.arraycopy(extra, 0, all, phases.length, extra.length);
		return all;
	}

	/**
	 * p2's trust check, skipping the IUs with an artifact whose id is not to be validated.
	 */
	static class TrustCheck extends CheckTrust {

		private final Set<String> artifactIdsNotToValidate;

		TrustCheck(int weight, Set<String> artifactIdsNotToValidate) {
			super(weight);
			this.artifactIdsNotToValidate = artifactIdsNotToValidate;
		}

		/**
		 * The base class's rules are applied first. After that, an IU is excluded from the trust
		 * check as soon as any one of its artifacts has an id in the set.
		 */
		protected boolean isApplicable(InstallableUnitOperand operand) {
			if (!super.isApplicable(operand))
				return false;
			// The artifacts examined are those of the operand's second IU.
			for (IArtifactKey key : operand.second().getArtifacts()) {
				if (artifactIdsNotToValidate.contains(key.getId()))
					return false;
			}
			return true;
		}
	}
}
