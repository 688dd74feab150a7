/*
 * Exercises ClientBlueprint against a blueprint written to a fresh temporary configuration
 * directory. One test adds, persists, reverts and reloads requirements, and checks which additions
 * are refused and with which exception class. The other marks the blueprint applied and then edits
 * it. It then compares the installed meta, the audit file, the unapplied differences and the two
 * metas built from retained software ids. Each test first calls blueprint(), which reinitializes
 * PulseClientPaths on a new directory, so neither test sees the other's files.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.SHARED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.diff.LatestMetaForInstalledBlueprint;
import com.privavik.pulse2.client.common.provisioning.diff.PreserveSoftwareFromInstalledBlueprint;
import com.privavik.pulse2.client.services.EquinoxRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ClientBlueprintTest {

	// a fresh configuration directory holding this blueprint
	static ClientBlueprint blueprint(boolean sharedModifiable) throws Exception {
		File config = Files.createTempDirectory("pulse").toFile();
		// PERSONAL starts with software a and capability x in [1.0.0,2.0.0), and SHARED with
		// software s. shared.modifiable decides whether SHARED may be edited.
		Files.write(new File(config, "blueprint.properties").toPath(), ("id=bp1\nuser.id=7\nshared.modifiable=" + sharedModifiable
				+ "\nrequirements.PERSONAL=software:a, capability:ns/x/[1.0.0,2.0.0)\nrequirements.SHARED=software:s\n").getBytes("UTF-8"));
		PulseClientPaths.initialize(config);
		// The blueprint is read from the directory just initialized.
		return ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, null);
	}

	static ClientBlueprintRequiredSoftware software(String id) {
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		// The requirement carries only a catalog id. Removing it below with a new instance works,
		// so requirements match by content, not identity.
		software.setCatalogSoftwareID(id);
		return software;
	}

	static ClientBlueprintRequiredCapability capability(String range) {
		return new ClientBlueprintRequiredCapability("ns", "x", new VersionRange(range));
	}

	static void assertAddFails(ClientBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement,
			Class<? extends Exception> expected) {
		// The AssertionError from fail is an Error, not an Exception, so it escapes the catch and
		// fails the test. A thrown exception passes only when its class is exactly the expected
		// one; a subclass does not.
		try {
			blueprint.addRequirement(scope, requirement);
			fail(requirement + " was added to " + scope);
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void requirementEditing() throws Exception {
		ClientBlueprint blueprint = blueprint(false);
		blueprint.addRequirement(PERSONAL, software("b"));
		blueprint.persist(null);
		blueprint.addRequirement(PERSONAL, software("c"));
		// revert returns to the persisted state, so c, added after persist, is dropped while b
		// stays.
		blueprint.revert();
		assertEquals("[capability:ns/x/[1.0.0,2.0.0), software:a, software:b]", blueprint.getRequirementsByScope(PERSONAL).toString());
		// The reload reads from disk, so equality shows that persist wrote b.
		ClientBlueprint reloaded = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, null);
		assertEquals(blueprint.getRequirementsByScope(PERSONAL), reloaded.getRequirementsByScope(PERSONAL));

		// shared.modifiable is false in this blueprint, so SHARED refuses any addition.
		assertAddFails(blueprint, SHARED, software("d"), UnmodifiableScopeException.class);
		// s is already required in SHARED, so requiring it in PERSONAL as well conflicts.
		assertAddFails(blueprint, PERSONAL, software("s"), ConflictingRequirementsException.class);
		// A software requirement without a catalog id is refused as invalid.
		assertAddFails(blueprint, PERSONAL, new ClientBlueprintRequiredSoftware(), InvalidRequirementException.class);
		assertTrue(blueprint.removeRequirement(PERSONAL, software("b")));
		// The second removal answers false because b is already gone.
		assertFalse(blueprint.removeRequirement(PERSONAL, software("b")));
	}

	@Test
	public void appliedBlueprint() throws Exception {
		// SHARED is modifiable here, so s can be removed from it further down.
		ClientBlueprint blueprint = blueprint(true);
		blueprint.markApplied(blueprint, blueprint.getProfile(), null, true);
		// then PERSONAL gains b and widens x, SHARED loses s
		blueprint.addRequirement(PERSONAL, software("b"));
		blueprint.removeRequirement(PERSONAL, capability("[1.0.0,2.0.0)"));
		blueprint.addRequirement(PERSONAL, capability("[1.0.0,3.0.0)"));
		blueprint.removeRequirement(SHARED, software("s"));
		// The installed meta still holds the requirements as they were at markApplied, before any
		// of the edits.
		IClientBlueprintMeta installed = blueprint.getInstalledMeta();
		assertEquals("[capability:ns/x/[1.0.0,2.0.0), software:a]", installed.getRequirementsByScope(PERSONAL).toString());
		assertEquals("[software:s]", installed.getRequirementsByScope(SHARED).toString());
		File audit = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), ClientBlueprint.AUDIT_FILE);
		assertTrue(new String(Files.readAllBytes(audit.toPath()), "UTF-8").contains("blueprint bp1: applied to profile bp1"));

		ClientBlueprintDiffs diffs = blueprint.determineUnappliedChanges();
		// Dropping x at [1.0.0,2.0.0) and adding it at [1.0.0,3.0.0) shows as one UPDATE carrying
		// the new range, not as a REMOVAL and an ADDITION.
		assertEquals("[UPDATE capability:ns/x/[1.0.0,3.0.0), ADDITION software:b]", diffs.getDifferencesForScope(PERSONAL).toString());
		assertEquals("[REMOVAL software:s]", diffs.getDifferencesForScope(SHARED).toString());
		// The merged set holds the differences of both scopes together, here the SHARED removal
		// and the two PERSONAL changes.
		assertEquals("[REMOVAL software:s, UPDATE capability:ns/x/[1.0.0,3.0.0), ADDITION software:b]", diffs.getMergedRequirementDiffs()
				.toString());

		Set<String> retained = new HashSet<String>(Arrays.asList("a", "b"));
		// The installed requirements gain b, current software whose id is retained. Capability x
		// keeps its installed range, and SHARED keeps s from the installed meta.
		IClientBlueprintMeta latest = new LatestMetaForInstalledBlueprint(installed, blueprint, retained);
		assertEquals("[capability:ns/x/[1.0.0,2.0.0), software:a, software:b]", latest.getRequirementsByScope(PERSONAL).toString());
		assertEquals("[software:s]", latest.getRequirementsByScope(SHARED).toString());
		// PERSONAL takes the current range of x plus the retained a and b. SHARED is empty: s is
		// gone from the current blueprint, and its id is not retained.
		IClientBlueprintMeta preserve = new PreserveSoftwareFromInstalledBlueprint(installed, blueprint, retained);
		assertEquals("[capability:ns/x/[1.0.0,3.0.0), software:a, software:b]", preserve.getRequirementsByScope(PERSONAL).toString());
		assertEquals("[]", preserve.getRequirementsByScope(SHARED).toString());
	}
}
