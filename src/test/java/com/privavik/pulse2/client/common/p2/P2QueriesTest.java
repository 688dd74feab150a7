package com.privavik.pulse2.client.common.p2;

import static com.privavik.pulse2.client.common.p2.P2QueriesTest.P2.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.services.EquinoxRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class P2QueriesTest {

	// Surefire loads and verifies the test class outside Equinox: p2 types stay out of its signatures and
	// of its subtype checks
	static class P2 {

		static IInstallableUnit iu(String id, String version) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(id);
			description.setVersion(Version.create(version));
			description.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(
					IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
			return MetadataFactory.createInstallableUnit(description);
		}

		static IQueryResult<IInstallableUnit> ius(IInstallableUnit... ius) {
			return new CollectionResult<IInstallableUnit>(Arrays.asList(ius));
		}

		static IRequirement requirement(String id, String range) {
			return MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, new VersionRange(range), null,
					false, false);
		}

		// runs a query over the IUs as a profile does
		@SuppressWarnings("unchecked")
		static Set<IInstallableUnit> perform(Object query, IInstallableUnit... units) {
			return ius(units).query((IQuery<IInstallableUnit>) query, null).toSet();
		}

		@SafeVarargs
		static <T> Set<T> set(T... elements) {
			return new HashSet<T>(Arrays.asList(elements));
		}
	}

	@Test
	public void updateValidatorPicksTheHighestNewerCandidateThatIsNotInstalled() {
		IInstallableUnit tool = iu("tool", "1.0.0");
		IUUpdateValidator validator = new IUUpdateValidator(new IInstallableUnit[] { tool, iu("tool", "3.0.0") });
		assertEquals(iu("tool", "2.0.0"), validator.filterPlausible(tool, ius(iu("tool", "0.5.0"), iu("tool", "2.0.0"),
				iu("tool", "1.5.0"), iu("tool", "3.0.0"), iu("other", "4.0.0"))));
		// only older, equal, installed or other candidates
		assertNull(validator.filterPlausible(tool, ius(iu("tool", "0.5.0"), iu("tool", "1.0.0"), iu("tool", "3.0.0"),
				iu("other", "4.0.0"))));
	}

	@Test
	public void requirementQueryRecordsTheRequirementsItsMatchesSatisfy() {
		IRequirement tool = requirement("tool", "[1.0.0,2.0.0)");
		IRequirement other = requirement("other", "0.0.0");
		IRequirement newTool = requirement("tool", "[2.0.0,3.0.0)");
		IRequirement missing = requirement("missing", "0.0.0");
		AnyRequirementQuery query = P2Provider.createIUsForRequirementsQuery(set(tool, other, newTool, missing));
		assertEquals(set(iu("tool", "1.0.0"), iu("other", "1.0.0")), perform(query, iu("tool", "1.0.0"),
				iu("other", "1.0.0"), iu("unrelated", "1.0.0")));
		assertEquals(set(tool, other), query.getMatchedRequirements());
		// the potential query skips the IUs that an earlier step matched
		Set<IInstallableUnit> matched = set(iu("other", "1.0.0"));
		assertEquals(set(iu("tool", "1.0.0")), perform(P2Provider.createIUsForPotentialRequirementsQuery(set(tool,
				other), matched), iu("tool", "1.0.0"), iu("other", "1.0.0")));
	}
}
