/*
 * Checks that the p2 Transport service, once PulseInitializer.initialize has run, downloads over
 * HTTP and from file URIs and reports a missing file. It also checks that downloads obey
 * ThrottlingManager limits, that PulseDownloadMonitor shows a running download, and that the
 * server host is recorded in mirrors.properties. The @BeforeClass method builds a temp docroot
 * with the model action and a 40000-byte random file and points the client at it.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.services.EquinoxRunner;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.standin.PulseServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class DownloadTest {

	static final byte[] content = new byte[40000];
	static File root;
	static URI base;

	@BeforeClass
	public static void initialize() throws IOException {
		root = Files.createTempDirectory("docroot").toFile();
		new File(root, "pulse/action").mkdirs();
		Files.write(new File(root, "pulse/action/model").toPath(), "ok\n".getBytes());
		// A fixed seed gives the same content on every run; only equality with the served copy
		// matters.
		new Random(7).nextBytes(content);
		Files.write(new File(root, "data.bin").toPath(), content);
		PulseServerStandIn server = new PulseServerStandIn(0, root);
		base = URI.create("http://127.0.0.1:" + server.getPort() + "/");
		System.setProperty("com.privavik.pulse.client.configuration.dir", Files.createTempDirectory("pulse").toString());
		System.setProperty("com.privavik.pulse.common.server.url", base.toString());
		PulseInitializer.initialize(null);
	}

	@Test
	public void transportDownloadsThroughTheLibrary() throws Exception {
		Transport transport = P2Provider.service(Transport.class);
		// The same bytes must arrive both through the server and straight from the file on disk.
		for (URI uri : new URI[] { base.resolve("data.bin"), new File(root, "data.bin").toURI() }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(transport.download(uri, out, null).isOK());
			assertArrayEquals(content, out.toByteArray());
		}
		IStatus missing = transport.download(base.resolve("missing.bin"), new ByteArrayOutputStream(), null);
		// A missing file gives ARTIFACT_NOT_FOUND from download, while stream throws
		// FileNotFoundException instead.
		assertEquals(ProvisionException.ARTIFACT_NOT_FOUND, missing.getCode());
		try {
			transport.stream(base.resolve("missing.bin"), null);
			fail("a missing file streams");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void throttledDownloadIsMonitoredAndRecorded() throws Exception {
		Transport transport = P2Provider.service(Transport.class);
		URI uri = base.resolve("data.bin");
		// 40000 bytes at 40000 bytes per second must take at least one second, that is
		// 1,000,000,000 ns.
		ThrottlingManager.getDefault().setMaximumBytesPerSecond(40000);
		long start = System.nanoTime();
		assertTrue(transport.download(uri, new ByteArrayOutputStream(), null).isOK());
		assertTrue(System.nanoTime() - start >= 1000000000L);

		// At 1000 bytes per second the 40000-byte file needs about 40 seconds, far longer than the
		// checks take, so the worker is caught mid-transfer; the loop waits at most 5 s, 500 polls
		// of 10 ms, for it to appear.
		ThrottlingManager.getDefault().setMaximumBytesPerSecond(1000);
		Thread download = new Thread(() -> transport.download(uri, new ByteArrayOutputStream(), null));
		download.start();
		for (int i = 0; i < 500 && PulseDownloadMonitor.getWorkers().length == 0; i++)
			Thread.sleep(10);
		IPulseDownloadWorker[] workers = PulseDownloadMonitor.getWorkers();
		assertEquals(1, workers.length);
		assertEquals(uri, workers[0].getURI());
		assertEquals(content.length, workers[0].getTotalBytes());
		assertTrue(workers[0].getBytesSoFar() < content.length);
		// Clearing throttling lets the download finish within the 10 s join, after which no worker
		// remains.
		ThrottlingManager.getDefault().clearThrottling();
		download.join(10000);
		assertFalse(download.isAlive());
		assertEquals(0, PulseDownloadMonitor.getWorkers().length);
		// Persisting the registry writes mirrors.properties, which must then hold an entry keyed
		// by the server's host.
		MirrorsPerformanceRegistry.getInstance().persist();
		assertTrue(PulseClientPaths.getInstance().load("mirrors.properties").containsKey("127.0.0.1"));
	}
}
