/*
 * Exercises PulseInitializer against a PulseServerStandIn serving the stubs docroot, with every
 * test sharing the one initialization done in the @BeforeClass method. The tests cover online
 * state, the session handshake and credentials, the p2 data area, the blueprint install lock,
 * hostname mappings, property precedence, and server-connection validation driven by a scripted
 * callback. Tests that stop the server recreate it on the same port and reassign the static field,
 * because the client keeps the original URL and the other tests read server. JUnit does not
 * promise a test order, so each test that disturbs the connection ends by validating it back
 * online.
 */
package com.privavik.pulse2.client.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.EquinoxRunner;
import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2.WizardResult;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.standin.PulseServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@RunWith(EquinoxRunner.class)
public class PulseInitializerTest {

	/**
	 * A relative path, so it resolves against the working directory the tests run in.
	 */
	static final File DOCROOT = new File("stubs/server/docroot");
	static PulseServerStandIn server;
	static Path config;

	@BeforeClass
	public static void initialize() throws IOException {
		// Port 0 is passed here, and the real port is read back through getPort wherever a URL is
		// built.
		server = new PulseServerStandIn(0, DOCROOT);
		config = Files.createTempDirectory("pulse");
		// Seeds the handshake id and credentials that initialize is expected to carry into the
		// session map, as initializeConnectsToTheServerOnce checks.
		Files.write(config.resolve("client.properties"), "pulse.handshake.id=hs-1\ncom.privavik.pulse.client.credentials=user:secret\n".getBytes());
		// A blueprint id of bp1 with user id 7 matches the install folder installs/7/bp1 that the
		// lock check expects.
		Files.write(config.resolve("blueprint.properties"), "id=bp1\nuser.id=7\n".getBytes());
		System.setProperty("com.privavik.pulse.client.configuration.dir", config.toString());
		System.setProperty("com.privavik.pulse.common.server.url", "http://127.0.0.1:" + server.getPort());
		// Mapping a has both a source and a destination; b has a source only, and the expected map
		// leaves it out.
		System.setProperty("com.privavik.pulse.installer.hostname.mappings", "a,b");
		System.setProperty("com.privavik.pulse.installer.hostname.mapping.source.a", "mirror.example");
		System.setProperty("com.privavik.pulse.installer.hostname.mapping.destination.a", "localhost");
		System.setProperty("com.privavik.pulse.installer.hostname.mapping.source.b", "nowhere.example");
		// Comma-separated host:target pairs; only the cdn.example pair is expected to survive, so
		// the entry without a colon and the one with a blank host are both expected to be skipped.
		System.setProperty("com.privavik.pulse.client.additional.hostname.mappings", "cdn.example:127.0.0.1,malformed, :x.example");
		// Runs once for the whole class; a second call throws IllegalStateException, as
		// initializeConnectsToTheServerOnce checks.
		PulseInitializer.initialize(null);
	}

	static String read(InputStream in) throws IOException {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream;
		// an empty stream has no token, hence the empty-string branch.
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	@Test
	public void initializeConnectsToTheServerOnce() throws Exception {
		assertTrue(PulseInitializer.isOnline());
		assertEquals("http://127.0.0.1:" + server.getPort(), PulseClientPaths.getInstance().load("client.properties").getProperty("com.privavik.pulse.common.server.url"));
		Map<String, String> session = MaynstallActionServices.getInstance().getSession();
		assertEquals("hs-1", session.get("_handshake"));
		assertEquals("user:secret", session.get("_credentials"));
		assertEquals("ok\n", read(MaynstallActionServices.getInstance().runAction("model")));
		// The p2 data area system property and the agent's root location must both be the
		// configuration directory, given as a file URI.
		assertEquals(config.toFile().toURI().toString(), System.getProperty("eclipse.p2.data.area"));
		assertEquals(config.toFile().toURI(), P2Provider.service(IAgentLocation.class).getRootLocation());
		try {
			// Locking the running blueprint's install folder must fail, because initialize already
			// holds that lock.
			ProfileLock.getProfileLock(config.resolve("installs/7/bp1").toFile(), 1);
			fail("the running blueprint's install folder is not locked");
		} catch (LockFailedException expected) {
		}
		try {
			PulseInitializer.initialize(null);
			fail("initialized twice");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void hostnameMappingsComeFromPropertiesAndRewriteURIs() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("mirror.example", "localhost");
		expected.put("cdn.example", "127.0.0.1");
		assertEquals(expected, PulseInitializer.getHostnamesToReplace());
		// Only the host is replaced; the port, path and query stay as they were, and an unmapped
		// host comes back unchanged.
		assertEquals(URI.create("http://localhost:81/repo?q=1"), HostnameReplacementServices.replaceHostnameIfNeeded(URI.create("http://mirror.example:81/repo?q=1")));
		assertEquals(URI.create("http://other.example/repo"), HostnameReplacementServices.replaceHostnameIfNeeded(URI.create("http://other.example/repo")));
	}

	@Test
	public void propertiesComeFromSystemThenScopeThenClient() {
		// test.client.only is set only in the client properties, so it shows the lookup falling
		// through to the lowest layer.
		PulseClientProperties.setProperty("test.key", "client");
		PulseClientProperties.setProperty("test.client.only", "client");
		System.setProperty("test.key", "system");
		// Double-brace initialization: an anonymous subclass whose instance initializer fills the
		// inherited properties field.
		PropertyScope system = new SystemOverrideScope() {{
			properties.setProperty("test.key", "scope");
		}};
		PropertyScope plain = new PropertyScope() {{
			properties.setProperty("test.key", "scope");
		}};
		// A SystemOverrideScope lets the JVM system property beat its own value, while a plain
		// PropertyScope's value beats the system property; a key found nowhere yields the supplied
		// default.
		assertEquals("system", PropertyServices.getProperty("test.key", system, "default"));
		assertEquals("scope", PropertyServices.getProperty("test.key", plain, "default"));
		assertEquals("client", PropertyServices.getProperty("test.client.only", system, "default"));
		assertEquals("default", PropertyServices.getProperty("test.missing", system, "default"));
	}

	/**
	 * Returns scripted answers to the initializer's questions during validation; shown records
	 * whether the connection wizard was presented.
	 */
	static class Callback implements IPulseInitializationCallbackV2 {
		final boolean validate, fallbackOK, preShow;
		final WizardResult result;
		boolean shown;

		Callback(boolean validate, boolean fallbackOK, boolean preShow, WizardResult result) {
			this.validate = validate;
			this.fallbackOK = fallbackOK;
			this.preShow = preShow;
			this.result = result;
		}

		public IProgressMonitor getMonitor() {
			return null;
		}

		public IPulseClientWaitCallback getWaitCallback() {
			return null;
		}

		public boolean shouldValidateServerConnection() {
			return validate;
		}

		/**
		 * Gives the scripted answer whatever fallback URL or status is offered.
		 */
		public boolean isFallbackURLOK(URL fallback, ConnectionStatus status) {
			return fallbackOK;
		}

		public boolean shouldUseLastKnownGoodConnectionSettings() {
			return true;
		}

		public boolean preShowCommunicationsWizard() {
			return preShow;
		}

		public WizardResult presentConnectionWizardToUser(IStatus status) {
			shown = true;
			return result;
		}

		/**
		 * Always false, so cancelling the wizard does not ask for the process to exit while tests
		 * run.
		 */
		public boolean shouldExitOnConnectionWizardCancellation() {
			return false;
		}
	}

	/**
	 * Builds a fresh Callback for each call, so a shown flag never carries over from one check to
	 * the next.
	 */
	static boolean validate(boolean validate, boolean fallbackOK, boolean preShow, WizardResult result) {
		return PulseInitializer.validateServerConnection(new Callback(validate, fallbackOK, preShow, result));
	}

	// with the server stopped: the fallback as the callback allows, the wizard's answers; then the server again
	@Test
	public void validateServerConnectionFallsBackOrAsksTheWizard() throws Exception {
		// The port is kept so the primary can later be recreated at the same URL the client
		// remembers.
		int port = server.getPort();
		server.stop();
		PulseServerStandIn fallback = new PulseServerStandIn(0, DOCROOT);
		// A second server is registered as the fallback URL while the primary is down.
		PulseClientProperties.setProperty("com.privavik.pulse.common.server.fallback.url", "http://127.0.0.1:" + fallback.getPort());
		Callback callback = new Callback(true, false, false, WizardResult.USER_CANCELLED);
		// Fallback refused and wizard cancelled: validation fails, and the wizard was shown.
		assertFalse(PulseInitializer.validateServerConnection(callback));
		assertTrue(callback.shown);
		// With the fallback still refused, a CONNECT_SUCCESS answer from the wizard alone makes
		// validation succeed.
		assertTrue(validate(true, false, false, WizardResult.CONNECT_SUCCESS));
		// With the health check's alternate URL aimed at the dead port, even an accepted fallback
		// fails; the property is cleared at once so the later checks are not affected.
		System.setProperty("com.privavik.pulse.server.health.check.alternate.url", "http://127.0.0.1:" + port + "/health");
		assertFalse(validate(true, true, false, WizardResult.USER_CANCELLED));
		System.clearProperty("com.privavik.pulse.server.health.check.alternate.url");
		// When the wizard is shown first, its answer decides: a failing wizard loses even with the
		// fallback accepted, and a succeeding one wins even with the fallback refused.
		assertFalse(validate(true, true, true, WizardResult.CONNECT_FAILURE));
		assertTrue(validate(true, false, true, WizardResult.CONNECT_SUCCESS));
		// With validation turned off the result is true and the wizard is never shown, whatever it
		// would have answered.
		callback = new Callback(false, false, false, WizardResult.CONNECT_FAILURE);
		assertTrue(PulseInitializer.validateServerConnection(callback));
		assertFalse(callback.shown);

		// Accepting the fallback with a cancelled wizard succeeds, and actions then run against
		// the fallback server.
		assertTrue(validate(true, true, false, WizardResult.USER_CANCELLED));
		assertEquals("ok\n", read(MaynstallActionServices.getInstance().runAction("model")));
		// Recreates the primary on its old port and points the fallback URL there too before
		// stopping the second server, so validation with a null callback reaches a live server.
		server = new PulseServerStandIn(port, DOCROOT);
		fallback.stop();
		PulseClientProperties.setProperty("com.privavik.pulse.common.server.fallback.url", "http://127.0.0.1:" + port);
		assertTrue(PulseInitializer.validateServerConnection(null));
	}

	@Test
	public void isOnlineGoesOfflineWhenTheServerStops() throws Exception {
		assertTrue(PulseInitializer.isOnline());
		int port = server.getPort();
		server.stop();
		// The three-second pauses give the online state time to follow the server stopping and
		// starting.
		Thread.sleep(3000);
		assertFalse(PulseInitializer.isOnline());
		server = new PulseServerStandIn(port, DOCROOT);
		Thread.sleep(3000);
		// After the restart isOnline is expected to stay false; only the explicit
		// validateServerConnection call brings the client back.
		assertFalse(PulseInitializer.isOnline());
		assertTrue(PulseInitializer.validateServerConnection(null));
	}

	@Test
	public void proxyAuthenticationFailureTakesTheClientOffline() throws Exception {
		// A proxy that answers every request with HTTP 407 Proxy Authentication Required and no
		// body, the -1 length.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(407, -1);
			exchange.close();
		});
		proxy.start();
		// Reaches the Eclipse proxy service through the bundle context and routes HTTP through
		// that proxy; system proxies are disabled and non-proxied hosts cleared so the local
		// server address is not exempted.
		BundleContext context = FrameworkUtil.getBundle(PulseInitializer.class).getBundleContext();
		IProxyService proxies = context.getService(context.getServiceReference(IProxyService.class));
		IProxyData data = proxies.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		data.setHost("127.0.0.1");
		data.setPort(proxy.getAddress().getPort());
		proxies.setSystemProxiesEnabled(false);
		proxies.setNonProxiedHosts(new String[0]);
		proxies.setProxyData(new IProxyData[] { data });
		proxies.setProxiesEnabled(true);
		try {
			assertFalse(PulseInitializer.validateServerConnection(null));
			AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
			// The raw test connection is classed as a proxy authentication failure, and the client
			// has gone offline.
			assertTrue(CommunicationsServices.isProxyAuthenticationFailure(settings.testConnectionToServer(settings.getServerURI(), null)));
			assertTrue(PulseInitializer.isOffline());
		} finally {
			// Runs even when an assertion fails, so the other tests connect directly again;
			// validating afterwards brings the client back online.
			proxies.setProxiesEnabled(false);
			proxy.stop(0);
		}
		assertTrue(PulseInitializer.validateServerConnection(null));
	}
}
