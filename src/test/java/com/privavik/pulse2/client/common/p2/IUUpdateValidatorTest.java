/*
 * Checks that IUUpdateValidator, given the installed units, picks from a query result the highest
 * candidate with the same id and a higher version than the given unit that is not itself
 * installed, and answers null when there is no such candidate. It also checks that
 * P2Bridge.collapseUpdates keeps an addition over a removal of the same id. Units are built by the
 * P2 helpers and the class runs inside Equinox through EquinoxRunner.
 */
package com.privavik.pulse2.client.common.p2;

import static com.privavik.pulse2.client.common.p2.IUUpdateValidatorTest.P2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.services.EquinoxRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class IUUpdateValidatorTest {

	// Surefire loads and verifies the test class outside Equinox: p2 types stay out of its signatures and
	// of its subtype checks
	static class P2 {

		static IInstallableUnit iu(String id, String version) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(id);
			description.setVersion(Version.create(version));
			// The unit's only provided capability is its own id and version in the IU namespace.
			description.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(
					IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
			return MetadataFactory.createInstallableUnit(description);
		}

		static IQueryResult<IInstallableUnit> ius(IInstallableUnit... ius) {
			// Wrapping the units in a CollectionResult lets a plain list stand where the validator
			// expects a query result.
			return new CollectionResult<IInstallableUnit>(Arrays.asList(ius));
		}
	}

	@Test
	public void updateValidatorPicksTheHighestNewerCandidateThatIsNotInstalled() {
		IInstallableUnit tool = iu("tool", "1.0.0");
		// Tool 3.0.0 is passed as installed, so it is skipped although it is the highest
		// candidate. Of 0.5.0, 2.0.0, 1.5.0, 3.0.0 and other 4.0.0, only 2.0.0 and 1.5.0 are
		// newer, have the same id and are not installed, and 2.0.0 is chosen. The expected unit is
		// a fresh object, so the assertion needs units with equal id and version to compare equal.
		IUUpdateValidator validator = new IUUpdateValidator(new IInstallableUnit[] { tool, iu("tool", "3.0.0") });
		assertEquals(iu("tool", "2.0.0"), validator.filterPlausible(tool, ius(iu("tool", "0.5.0"), iu("tool", "2.0.0"),
				iu("tool", "1.5.0"), iu("tool", "3.0.0"), iu("other", "4.0.0"))));
		// only older, equal, installed or other candidates
		assertNull(validator.filterPlausible(tool, ius(iu("tool", "0.5.0"), iu("tool", "1.0.0"), iu("tool", "3.0.0"),
				iu("other", "4.0.0"))));
		// collapsing prefers an addition to a removal
		SoftwareUpdate addition = new SoftwareUpdate(null, iu("tool", "2.0.0"));
		// The update with a null first argument only brings tool 2.0.0, and the one with a null
		// second argument only drops tool 1.0.0. The expected string holds just the addition.
		assertEquals("[" + addition + "]", new P2Bridge(null).collapseUpdates(
				new LinkedHashSet<>(Arrays.asList(new SoftwareUpdate(tool, null), addition))).toString());
	}
}
