package com.privavik.pulse2.client.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.services.EquinoxRunner;
import com.privavik.pulse2.standin.PulseServerStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class PulseInitializerTest {

	static PulseServerStandIn server;
	static File config;

	@BeforeClass
	public static void initialize() throws IOException {
		server = new PulseServerStandIn(0, new File("stubs/server/docroot"));
		config = Files.createTempDirectory("pulse").toFile();
		write(new File(config, "client.properties"), "pulse.handshake.id=hs-1\ncom.privavik.pulse.client.credentials=user:secret\n");
		write(new File(config, "blueprint.properties"), "id=bp1\nuser.id=7\n");
		System.setProperty("com.privavik.pulse.client.configuration.dir", config.getPath());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + server.getPort());
		PulseInitializer.initialize(null);
	}

	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write(content);
		}
	}

	static String read(InputStream in) throws IOException {
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	@Test
	public void initializeConnectsToTheServer() throws Exception {
		assertTrue(PulseInitializer.isOnline());
		Properties client = PulseClientPaths.getInstance().load("client.properties");
		assertEquals("http://127.0.0.1:" + server.getPort(), client.getProperty("com.privavik.pulse.common.server.url"));
		assertEquals("hs-1", client.getProperty("pulse.handshake.id"));
		Map<String, String> session = MaynstallActionServices.getInstance().getSession();
		assertEquals("hs-1", session.get("_handshake"));
		assertEquals("user:secret", session.get("_credentials"));
		assertEquals("ok\n", read(MaynstallActionServices.getInstance().runAction("model")));
		assertEquals(config.toURI().toString(), System.getProperty("eclipse.p2.data.area"));
		assertEquals(config.toURI(), P2Provider.service(IAgentLocation.class).getRootLocation());
		try {
			ProfileLock.getProfileLock(new File(config, "installs/7/bp1"), 1);
			fail("the running blueprint's install folder is not locked");
		} catch (LockFailedException expected) {
		}
	}

	@Test(expected = IllegalStateException.class)
	public void initializeRunsOnce() {
		PulseInitializer.initialize(null);
	}
}
