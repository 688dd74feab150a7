package com.privavik.pulse2.client.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.services.EquinoxRunner;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.standin.PulseServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProfileScope;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

@RunWith(EquinoxRunner.class)
public class PulseUpdateServicesTest {

	static PulseServerStandIn server;
	static Path docroot;
	static File config;
	static String sampleBlueprint;

	@BeforeClass
	public static void initialize() throws IOException {
		docroot = Files.createTempDirectory("docroot");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/server/docroot"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, docroot.resolve(Paths.get("stubs/server/docroot").relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		server = new PulseServerStandIn(0, docroot.toFile());
		sampleBlueprint = read("blueprint");
		serve("catalog", read("catalog").replace("8765", String.valueOf(server.getPort())));
		config = Files.createTempDirectory("pulse").toFile();
		System.setProperty("com.privavik.pulse.client.configuration.dir", config.getPath());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + server.getPort());
		PulseInitializer.initialize(null);
	}

	static String read(String action) throws IOException {
		return read(docroot.resolve("pulse/action/" + action).toFile());
	}

	static void serve(String action, String content) throws IOException {
		write(docroot.resolve("pulse/action/" + action).toFile(), content);
	}

	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// the sample blueprint under another id, so that each test has a profile of its own
	static PulseUpdateInformation blueprint(String id, String more) throws IOException {
		serve("blueprint", sampleBlueprint.replace("id=sample", "id=" + id) + more);
		return new PulseUpdateServices() {}.getUpdateInformation(null);
	}

	static Map<String, SoftwareEntry> entries(PulseUpdateInformation information) {
		Map<String, SoftwareEntry> entries = new HashMap<String, SoftwareEntry>();
		for (SoftwareEntry entry : information.getInstalledSoftware())
			entries.put(entry.getCatalogSoftware().getID(), entry);
		return entries;
	}

	@Test
	public void neverAppliedBlueprintIsPlannedForInstall() throws IOException {
		PulseUpdateInformation information = blueprint("fresh", "");
		Map<String, SoftwareEntry> entries = entries(information);
		assertEquals(InstallationState.TO_BE_INSTALLED, entries.get("tool").getInstallationState());
		assertEquals(Availability.BLUEPRINT, entries.get("tool").getAvailability());
		assertEquals(InstallationState.NOT_INSTALLED, entries.get("other").getInstallationState());
		assertEquals(Availability.CATALOG, entries.get("other").getAvailability());
		assertNotNull(information.getOptimalPlan());
		assertEquals("[null --> [R]com.example.tool.feature.group 1.0.0, null --> [R]com.example.tool.feature.jar 1.0.0]",
				Arrays.toString(Arrays.copyOf(information.getOptimalPlan().getOperands(), 2)));
	}

	@Test
	public void applyingTheOptimalPlanInstallsTheBlueprint() throws Exception {
		PulseUpdateInformation information = blueprint("applied", "");
		File install = new File(config, "installs/1/applied");
		write(new File(install, "eclipse.ini"), "-vmargs\n-Xmx256m\n-Xms64m\n-Xmx512m\n");
		IEclipsePreferences dropins = new ProfileScope(P2Provider.service(IAgentLocation.class), "applied").getNode("org.eclipse.equinox.p2.reconciler.dropins");
		dropins.put("dropins.timestamp", "1");
		dropins.flush();

		PulseUpdateResult result = new PulseUpdateServices() {}.applyPlan(information.getOptimalPlan(), null);
		assertFalse(result.getStatus().toString(), result.getStatus().matches(IStatus.ERROR));
		IProfile profile = information.getProfileInformation().getProfile();
		assertFalse(profile.query(QueryUtil.createIUQuery("com.example.tool.feature.group"), null).isEmpty());
		assertNotNull(P2Bridge.getProfileIU(profile));
		assertTrue(new File(install + ".pool/features/com.example.tool_1.0.0/feature.xml").isFile());
		assertNotNull(((ClientBlueprint) information.getProfileInformation().getBlueprint()).getInstalledMeta());
		assertTrue(read(new File(config, "blueprint.audit.log")).contains("PulseUpdateServices updated blueprint"));
		assertTrue(read(new File(config, "usage.log")).contains("applied INPRODUCT_UPGRADE_COMPLETE"));
		assertTrue(new File(install, "uninstall.properties").isFile());
		assertTrue(read(new File(install, "configuration/pulse.properties")).contains("blueprint.id=applied"));
		assertEquals("-vmargs\n-Xms64m\n-Xmx512m\n", read(new File(install, "eclipse.ini")));
		assertEquals(0, dropins.keys().length);

		information = blueprint("applied", "");
		assertEquals(InstallationState.INSTALLED, entries(information).get("tool").getInstallationState());
		assertNull(information.getOptimalPlan());
	}
}
