/*
 * Checks that PulseInitializer.initialize, when neither the configured server URL nor the fallback
 * URL accepts connections, leaves the client offline and makes it refuse actions with
 * DisconnectedException. It also checks that client.properties then holds no server URL, yet still
 * holds a handshake id equal to the session's _handshake entry.
 */
package com.privavik.pulse2.client.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.services.EquinoxRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class PulseInitializerOfflineTest {

	@Test
	public void initializeWithoutAServerGoesOffline() throws IOException {
		int closedPort;
		// Binding port 0 lets the operating system pick a free port, and the socket is closed at
		// once, so nothing listens there and connections to that port are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("com.privavik.pulse.client.configuration.dir", Files.createTempDirectory("pulse").toString());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + closedPort);
		// The fallback URL names the same closed port, so the fallback cannot rescue the
		// connection either.
		Files.write(PulseClientPaths.getInstance().getConfigurationDirectory().toPath().resolve("client.properties"),
				("com.privavik.pulse.common.server.fallback.url=http://127.0.0.1:" + closedPort + "/\n").getBytes());
		// A null callback is passed, so the initializer gets no answers from a caller while it
		// deals with the failed connection.
		PulseInitializer.initialize(null);

		assertTrue(PulseInitializer.isOffline());
		assertFalse(PulseInitializer.isOnline());
		try {
			MaynstallActionServices.getInstance().runAction("model");
			fail("an offline client ran an action");
		} catch (DisconnectedException expected) {
		}
		Properties client = PulseClientPaths.getInstance().load("client.properties");
		assertNull(client.getProperty("com.privavik.pulse.common.server.url"));
		assertNotNull(client.getProperty("pulse.handshake.id"));
		assertEquals(client.getProperty("pulse.handshake.id"), MaynstallActionServices.getInstance().getSession().get("_handshake"));
	}
}
