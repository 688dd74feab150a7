/*
 * Drives PulseUpdateServices end to end against a PulseServerStandIn whose document root is a temp
 * folder of sample actions with the repositories symlinked in. It covers update information, plan
 * calculation and application, downloading, localized IU text, and the effect of the services'
 * settings. Each test serves the blueprint action under its own id through blueprint(), so each
 * has its own p2 profile and install folder while all share one initialized client. The docroot is
 * shared by every test in the class, so the tests that rewrite the catalog or delete the mirror
 * link restore them in finally blocks.
 */
package com.privavik.pulse2.client.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.services.EquinoxRunner;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.standin.PulseServerStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.engine.ProfileScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class PulseUpdateServicesTest {

	/**
	 * Absolute, so the symlinks made in the temp docroot point at the real sample files.
	 */
	static final Path SAMPLE = Paths.get("stubs/server/docroot").toAbsolutePath();
	static PulseServerStandIn server;
	static Path docroot, config, mirror;

	// the sample document root: its actions copied, its repositories linked, the 1.0 site also as /mirror
	@BeforeClass
	public static void initialize() throws IOException {
		docroot = Files.createTempDirectory("docroot");
		server = new PulseServerStandIn(0, docroot.toFile());
		// Each sample action is copied with its repository/1.0 reference rewritten to /mirror on
		// this server's port, so the client reads the 1.0 site through the link that one test
		// deletes.
		for (String action : new String[] { "model", "properties", "blueprint", "catalog" })
			serve(action, read(SAMPLE.resolve("pulse/action/" + action)).replace("8765/repository/1.0", server.getPort() + "/mirror"));
		// repository is linked, not copied, so both the 1.0 and 2.0 sites are reachable; mirror
		// links straight to the 1.0 site and is kept in a field so it can be removed and relinked.
		Files.createSymbolicLink(docroot.resolve("repository"), SAMPLE.resolve("repository"));
		mirror = Files.createSymbolicLink(docroot.resolve("mirror"), SAMPLE.resolve("repository/1.0"));
		config = Files.createTempDirectory("pulse");
		System.setProperty("com.privavik.pulse.client.configuration.dir", config.toString());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + server.getPort());
		PulseInitializer.initialize(null);
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	static void write(Path file, String content) throws IOException {
		// Creates missing parent folders first, so actions can be written into paths that do not
		// exist yet.
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	static void serve(String action, String content) throws IOException {
		write(docroot.resolve("pulse/action/" + action), content);
	}

	// the sample blueprint under another id, so that each test has a profile of its own
	static PulseUpdateInformation blueprint(String id, String more) throws IOException {
		// Renames the sample blueprint's id and appends more, then asks a new PulseUpdateServices
		// instance for update information, so no settings from other tests apply.
		serve("blueprint", read(SAMPLE.resolve("pulse/action/blueprint")).replace("id=sample", "id=" + id) + more);
		return new PulseUpdateServices() {}.getUpdateInformation(null);
	}

	static PulseUpdateInformation applied(String id) throws IOException {
		PulseUpdateInformation information = blueprint(id, "");
		// Applies the optimal plan and fails the test only when the result status is an error;
		// warnings pass.
		assertFalse(new PulseUpdateServices() {}.applyPlan(information.getOptimalPlan(), null).getStatus().matches(IStatus.ERROR));
		return information;
	}

	static Map<String, SoftwareEntry> entries(PulseUpdateInformation information) {
		Map<String, SoftwareEntry> entries = new HashMap<String, SoftwareEntry>();
		// Keyed by catalog software id such as tool or other; a repeated id keeps only the last
		// entry.
		for (SoftwareEntry entry : information.getInstalledSoftware())
			entries.put(entry.getCatalogSoftware().getID(), entry);
		return entries;
	}

	// the IUs of the blueprint's profile now
	static String profile(PulseUpdateInformation information) throws Exception {
		// Queries every IU in the blueprint's profile and renders the set as one string for
		// contains checks.
		return information.getProfileInformation().getBlueprint().getProfile().query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet().toString();
	}

	static PulseUpdatePlan plan(PulseUpdateServices services, PulseUpdateInformation information, SoftwareChangeType type, String software) {
		PulseUpdateRequest request = new PulseUpdateRequest(information.getProfileInformation());
		// A null software id builds a request with no changes, which the orphaned-blueprint check
		// relies on.
		if (software != null)
			request.getChanges().add(new SoftwareChangeRequest(entries(information).get(software), type, null, null));
		return services.calculatePlan(request, null);
	}

	@Test
	public void neverAppliedBlueprintIsPlannedForInstall() throws IOException {
		PulseUpdateInformation information = blueprint("fresh", "");
		Map<String, SoftwareEntry> entries = entries(information);
		assertEquals(InstallationState.TO_BE_INSTALLED, entries.get("tool").getInstallationState());
		assertEquals(Availability.BLUEPRINT, entries.get("tool").getAvailability());
		assertEquals(InstallationState.NOT_INSTALLED, entries.get("other").getInstallationState());
		assertEquals(Availability.CATALOG, entries.get("other").getAvailability());
		// Only the first two operands are compared, so any further operands of the plan do not
		// affect this check.
		assertEquals("[null --> [R]com.example.tool.feature.group 1.0.0, null --> [R]com.example.tool.feature.jar 1.0.0]",
				Arrays.toString(Arrays.copyOf(information.getOptimalPlan().getOperands(), 2)));
		// Requesting INSTALL for other, which is in the catalog only, adds its feature group to
		// the plan.
		assertTrue(Arrays.toString(plan(new PulseUpdateServices() {}, information, SoftwareChangeType.INSTALL, "other").getOperands()).contains("null --> [R]com.example.other.feature.group 1.0.0"));
	}

	@Test
	public void applyingTheOptimalPlanInstallsTheBlueprint() throws Exception {
		Path install = config.resolve("installs/1/applied");
		// The ini sets -Xmx twice, 256m then 512m; after applying, the earlier duplicate is
		// expected gone and the later value kept.
		write(install.resolve("eclipse.ini"), "-vmargs\n-Xmx256m\n-Xms64m\n-Xmx512m\n");
		// A dropins timestamp is stored under the profile's scope beforehand; applying is expected
		// to leave that node empty.
		IEclipsePreferences dropins = new ProfileScope(P2Provider.service(IAgentLocation.class), "applied").getNode("org.eclipse.equinox.p2.reconciler.dropins");
		dropins.put("dropins.timestamp", "1");
		dropins.flush();

		PulseUpdateInformation information = applied("applied");
		assertTrue(profile(information).contains("com.example.tool.feature.group 1.0.0"));
		assertTrue(profile(information).contains("com.poweredbypulse.profile-applied"));
		// Artifacts are expected in a .pool folder beside the install folder rather than inside
		// it.
		assertTrue(Files.isRegularFile(config.resolve("installs/1/applied.pool/features/com.example.tool_1.0.0/feature.xml")));
		assertNotNull(information.getProfileInformation().getBlueprint().getInstalledMeta());
		// Applying is expected to leave traces in the audit and usage logs, the uninstall
		// properties and the install's pulse.properties.
		assertTrue(read(config.resolve("blueprint.audit.log")).contains("PulseUpdateServices updated blueprint"));
		assertTrue(read(config.resolve("usage.log")).contains("applied INPRODUCT_UPGRADE_COMPLETE"));
		assertTrue(read(install.resolve("uninstall.properties")).contains("DisplayName=Example Tool\nDisplayVersion=1.0"));
		assertTrue(read(install.resolve("configuration/pulse.properties")).contains("blueprint.id=applied"));
		assertEquals("-vmargs\n-Xms64m\n-Xmx512m\n", read(install.resolve("eclipse.ini")));
		assertEquals(0, dropins.keys().length);

		// Asked again after applying, the tool counts as installed and nothing is left to plan, so
		// the optimal plan is null.
		information = blueprint("applied", "");
		assertEquals(InstallationState.INSTALLED, entries(information).get("tool").getInstallationState());
		assertNull(information.getOptimalPlan());
	}

	@Test
	public void updatesFromANewSiteAreOfferedAndApplied() throws Exception {
		applied("updated");
		String catalog = read(docroot.resolve("pulse/action/catalog"));
		// Adds the 2.0 repository to the catalog line that ends in mirror just before
		// software.other, so tool 2.0.0 is offered as an update to the installed 1.0.0.
		serve("catalog", catalog.replace("mirror\nsoftware.other", "mirror,http://127.0.0.1:" + server.getPort() + "/repository/2.0\nsoftware.other"));
		try {
			PulseUpdateServices services = new PulseUpdateServices() {};
			PulseUpdateInformation information = services.getUpdateInformation(null);
			SoftwareEntry tool = entries(information).get("tool");
			SoftwareUpdate update = tool.getUpdateEntries().get(0).getUpdate();
			assertEquals("1.0.0 -> 2.0.0", update.getOldIU().getVersion() + " -> " + update.getNewIU().getVersion());
			assertNotNull(information.getOptimalPlan());
			// With update calculation off, the same call lists no update entries for tool.
			services.setCalculateSoftwareUpdates(false);
			assertTrue(entries(services.getUpdateInformation(null)).get("tool").getUpdateEntries().isEmpty());

			PulseUpdateRequest request = new PulseUpdateRequest(information.getProfileInformation());
			// UPDATE_VERSION takes the new IU as the target and the currently satisfying IUs as
			// the ones it replaces.
			request.getChanges().add(new SoftwareChangeRequest(tool, SoftwareChangeType.UPDATE_VERSION, new IInstallableUnit[] { update.getNewIU() }, tool.getSatisfyingIUs()));
			PulseUpdatePlan plan = services.calculatePlan(request, null);
			assertTrue(Arrays.toString(plan.getOperands()).contains("com.example.tool.feature.group 1.0.0 --> [R]com.example.tool.feature.group 2.0.0"));
			services.applyPlan(plan, null);
			// The information object from before the apply already shows 2.0.0, because profile()
			// queries the profile afresh on each call.
			assertTrue(profile(information).contains("com.example.tool.feature.group 2.0.0"));
		} finally {
			// Restores the original catalog even on failure, since later tests expect tool at
			// 1.0.0 only.
			serve("catalog", catalog);
		}
	}

	@Test
	public void requestedChangesArePlannedAppliedAndKeptInTheBlueprint() throws Exception {
		applied("changed");
		PulseUpdateServices services = new PulseUpdateServices() {};
		// Sync stays off while the local install and uninstall are planned, and is turned back on
		// below to pick up the rewritten blueprint action.
		services.setSyncWithServer(false);
		PulseUpdateInformation information = services.getUpdateInformation(null);
		PulseUpdatePlan plan = plan(services, information, SoftwareChangeType.INSTALL, "other");
		assertTrue(Arrays.toString(plan.getOperands()).contains("null --> [R]com.example.other.feature.group 1.0.0"));
		services.applyPlan(plan, null);
		assertTrue(profile(information).contains("com.example.other.feature.group"));
		// The installed other is kept as a personal requirement next to tool, so the change is
		// recorded in the blueprint itself.
		assertEquals("[software:other, software:tool]", services.getUpdateInformation(null).getProfileInformation().getBlueprint()
				.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).toString());
		// The uninstall is planned from fresh information, so the entry for other reflects that it
		// is now installed.
		services.applyPlan(plan(services, services.getUpdateInformation(null), SoftwareChangeType.UNINSTALL, "other"), null);
		assertFalse(profile(information).contains("com.example.other"));

		// an orphaned blueprint and an update site that is not there
		serve("blueprint", read(docroot.resolve("pulse/action/blueprint")) + "orphaned=true\nupdate.sites=http://127.0.0.1:" + server.getPort() + "/none\n");
		services.setSyncWithServer(true);
		String status = plan(services, services.getUpdateInformation(null), null, null).getStatus().toString();
		assertTrue(status.contains("Status INFO: com.privavik.pulse2.client.services code=" + PulseUpdateServices.ORPHANED_BLUEPRINT));
		assertTrue(status.contains("Status WARNING: com.privavik.pulse2.client.services code=" + PulseUpdateServices.BAD_UPDATE_SITE));
	}

	@Test
	public void downloadingFetchesTheArtifactsOnlyAndShowsTheRunningDownload() throws Exception {
		final PulseUpdateInformation information = blueprint("downloaded", "");
		final PulseUpdateServices services = new PulseUpdateServices() {};
		// A throttling rate of 100 slows the transfer enough to observe it; the loop polls every
		// 20 ms, for five seconds at most, until an active download shows.
		services.setThrottlingRate(100);
		Thread download = new Thread(() -> services.downloadPlan(information.getOptimalPlan(), null));
		download.start();
		for (long end = System.currentTimeMillis() + 5000; services.getActiveDownloadDetails().length == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(services.getActiveDownloadDetails()[0].getURI().toString().endsWith("/features/com.example.tool_1.0.0.jar"));
		// Clearing throttling lets the download finish; afterwards no download is active and the
		// artifact is in the pool, yet the profile is unchanged, since only downloadPlan ran.
		services.clearThrottling();
		download.join(10000);
		assertEquals(0, services.getActiveDownloadDetails().length);
		assertTrue(Files.isRegularFile(config.resolve("installs/1/downloaded.pool/features/com.example.tool_1.0.0/feature.xml")));
		assertFalse(profile(information).contains("com.example.tool"));
	}

	@Test
	public void localizedPropertiesLicenseAndCopyrightFollowTheDefinedLocale() throws Exception {
		applied("localized");
		IInstallableUnit tool = entries(blueprint("localized", "")).get("tool").getSatisfyingIUs()[0];
		// Cleared in the finally block so the German locale does not leak into other tests.
		System.setProperty("com.privavik.pulse.client.locale", "de");
		try {
			assertEquals("Beispielwerkzeug", new PulseUpdateServices() {}.getLocalizedIUProperty(tool, "org.eclipse.equinox.p2.name"));
			assertEquals("Verwenden Sie es nach Belieben.", PulseUpdateServices.getLocalizedIULicense(tool).getBody());
			assertEquals("Copyright (c) 2013 Beispiel.", PulseUpdateServices.getLocalizedIUCopyright(tool).getBody());
			// An IU built from an empty description has no license, so null comes back.
			assertNull(PulseUpdateServices.getLocalizedIULicense(MetadataFactory.createInstallableUnit(new MetadataFactory.InstallableUnitDescription())));
		} finally {
			System.clearProperty("com.privavik.pulse.client.locale");
		}
	}

	@Test
	public void settingsChangeWhatTheNextCallDoes() throws Exception {
		applied("settings");
		// Adds other to the served blueprint's requirements: without sync the client still sees
		// other as catalog-only, and with sync it becomes TO_BE_INSTALLED.
		serve("blueprint", read(docroot.resolve("pulse/action/blueprint")).replace("software:tool", "software:tool,software:other"));
		PulseUpdateServices services = new PulseUpdateServices() {};
		services.setSyncWithServer(false);
		assertEquals(Availability.CATALOG, entries(services.getUpdateInformation(null)).get("other").getAvailability());
		services.setSyncWithServer(true);
		PulseUpdateInformation information = services.getUpdateInformation(null);
		assertEquals(InstallationState.TO_BE_INSTALLED, entries(information).get("other").getInstallationState());
		assertNotNull(information.getOptimalPlan());
		// The call taking true yields no optimal plan where the plain call on the same services
		// had one.
		assertNull(services.getUpdateInformation(true, null).getOptimalPlan());

		// the update site's metadata is read again only when refreshing
		Files.delete(mirror);
		try {
			services.setRefreshMetadata(false);
			assertFalse(services.getUpdateInformation(null).getOptimalPlan().getStatus().matches(IStatus.ERROR));
			services.setRefreshMetadata(true);
			assertTrue(services.getUpdateInformation(null).getOptimalPlan().getStatus().matches(IStatus.ERROR));
		} finally {
			// Relinks the mirror even on failure, since other tests read the 1.0 site through it.
			Files.createSymbolicLink(mirror, SAMPLE.resolve("repository/1.0"));
		}
		services.setOptimalPlanUsingInstalledMeta(true);
		// Planning from the installed meta yields no optimal plan for this blueprint.
		assertNull(services.getUpdateInformation(null).getOptimalPlan());
	}

	@Test
	public void updatesOfIgnoredBundlesAloneAreNoOptimalPlan() throws Exception {
		// Both tool IUs are listed as ignored, so updates to them alone yield no optimal plan.
		assertNull(blueprint("ignored", "property.com.privavik.pulse.client.ignore.optimal.update.bundle.ids=com.example.tool.feature.group,com.example.tool.feature.jar\n").getOptimalPlan());
	}
}
