/*
 * Runs PulseServices and PropertyServices against a PulseServerStandIn that serves files from a
 * temporary document root. initialize writes the server's model, blueprint, catalog and properties
 * answers, plus a stored blueprint with another title. It points the client's configuration
 * directory and server URL at them through system properties, then calls
 * PulseInitializer.initialize. The tests tell by the title whether a blueprint came from storage
 * or from the server.
 */
package com.privavik.pulse2.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.internal.OfflinePulseClient;
import com.privavik.pulse2.client.services.internal.PulseClient;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.standin.PulseServerStandIn;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class PulseServicesTest {

	static PulseServerStandIn server;
	static File docroot;

	@BeforeClass
	public static void initialize() throws IOException {
		docroot = Files.createTempDirectory("docroot").toFile();
		// This is the default connectivity check path of AbstractConnectionSettings, so a
		// connection test against this server gets a 2xx answer.
		write(docroot, "pulse/action/model", "ok\n");
		// The update site's host is rewritten by the hostname replacement set in the test.
		write(docroot, "pulse/action/blueprint", "id=bp1\nuser.id=7\ntitle=Server\nupdate.sites=http://mirror.example/site\n");
		write(docroot, "pulse/action/catalog", "software=a\nsoftware.a.requires=org.eclipse.equinox.p2.iu/a.feature.group\n");
		write(docroot, "pulse/action/properties", "server.only=yes\n");
		server = new PulseServerStandIn(0, docroot);
		File config = Files.createTempDirectory("pulse").toFile();
		write(config, "blueprint.properties", "id=bp1\nuser.id=7\ntitle=Stored\n");
		// Both system properties are set before PulseInitializer.initialize is called.
		System.setProperty("com.privavik.pulse.client.configuration.dir", config.getPath());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + server.getPort());
		PulseInitializer.initialize(null);
	}

	static void write(File directory, String name, String content) throws IOException {
		File file = new File(directory, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	static String title(boolean syncWithServer) {
		return PulseServices.getInstance().getBlueprintInformation(syncWithServer).getBlueprint().getTitle();
	}

	@Test
	public void blueprintInformationSyncsWithTheServer() throws IOException {
		// stored, then synchronized, then stored while the server changes, then refused by the offline client
		PulseBlueprintInformation stored = PulseServices.getInstance().getBlueprintInformation(false);
		assertEquals("Stored", stored.getBlueprint().getTitle());
		// Without synchronizing there is no catalog, only the stored blueprint.
		assertNull(stored.getCatalog());
		assertEquals("bp1", stored.getProfile().getProfileId());

		// The replacement is set before synchronizing, so the update site URI shows mirror.local
		// instead of mirror.example.
		HostnameReplacementServices.setHostnamesToReplace(Collections.singletonMap("mirror.example", "mirror.local"));
		PulseBlueprintInformation synced = PulseServices.getInstance().getBlueprintInformation(true);
		assertEquals("Server", synced.getBlueprint().getTitle());
		assertEquals(synced.getCatalog().getSoftware().toString(), synced.getAssociatedSoftware().toString());
		// The catalog's requires value namespace/name yields a capability whose name follows the
		// slash.
		assertEquals("a.feature.group", synced.getCatalog().getSoftwareByID("a").getRequiredCapabilities().iterator().next().getName());
		assertEquals(Collections.singletonList(URI.create("http://mirror.local/site")), synced.getUpdateSiteURIs());

		write(docroot, "pulse/action/blueprint", "id=bp1\nuser.id=7\ntitle=Server 2\n");
		// The server now answers Server 2, but without synchronizing the last synchronized copy is
		// kept.
		assertEquals("Server", title(false));
		MaynstallActionServices.getInstance().setMaynstallClient(new OfflinePulseClient());
		try {
			// With the offline client, a synchronizing call still answers the stored title.
			assertEquals("Server", title(true));
		} finally {
			MaynstallActionServices.getInstance().setMaynstallClient(new PulseClient("127.0.0.1", server.getPort(), "http", null));
		}
		assertEquals("Server 2", title(true));
	}

	@Test
	public void serverPropertiesOnlyWhileServerAccessIsEnabled() {
		PropertyServices.disableServerAccess();
		// The null default selects the String overload, since a primitive boolean cannot take
		// null. server.only is set only on the server, so with server access disabled the lookup
		// ends at the default.
		assertNull(PropertyServices.getProperty("server.only", new SystemOverrideScope(), null));
		PropertyServices.enableServerAccess();
		assertEquals("yes", PropertyServices.getProperty("server.only", new SystemOverrideScope(), null));
		// Fetching the server's properties also stores them as server.properties in the client
		// paths. Offline, that file answers in their place.
		assertEquals("yes", PulseClientPaths.getInstance().load("server.properties").getProperty("server.only"));
	}
}
