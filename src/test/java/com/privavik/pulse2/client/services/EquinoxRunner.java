/*
 * Lets JUnit run a test class inside an Equinox platform. The constructor starts the platform on
 * first use, finds the bundle named com.privavik.pulse2.client.services and hands JUnit the test
 * class as that bundle loads it. Test code thus runs with the bundle's class loading. The platform
 * comes from target/platform/eclipse and is never stopped here, so later test classes in the same
 * JVM reuse it.
 */
package com.privavik.pulse2.client.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;

/**
 * Runs a test class inside the Equinox host: starts the platform with this bundle and its test fragment
 * once per JVM, and runs the test class as the bundle loads it.
 */
public class EquinoxRunner extends BlockJUnit4ClassRunner {

	public EquinoxRunner(Class<?> testClass) throws InitializationError {
		// JUnit creates instances and finds test methods on the class the bundle loaded, not on
		// the one Surefire loaded.
		super(loadInBundle(testClass));
	}

	private static Class<?> loadInBundle(Class<?> testClass) throws InitializationError {
		try {
			// Only the first runner in the JVM starts the platform; later ones find it running.
			if (!EclipseStarter.isRunning())
				start();
			for (Bundle bundle : EclipseStarter.getSystemBundleContext().getBundles())
				if ("com.privavik.pulse2.client.services".equals(bundle.getSymbolicName()))
					return bundle.loadClass(testClass.getName());
			throw new IllegalStateException("The bundle is not installed");
		} catch (Exception e) {
			// Any failure, including a missing bundle, becomes an InitializationError that JUnit
			// reports against the test class.
			throw new InitializationError(e);
		}
	}

	private static void start() throws Exception {
		File target = new File("target").getAbsoluteFile();
		File platform = new File(target, "platform/eclipse");
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(new File(platform, "configuration/config.ini"))) {
			config.load(in);
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", platform.toURI().toString());
		properties.put("osgi.configuration.area", new File(target, "osgi-configuration").toURI().toString());
		properties.put("osgi.user.area", new File(target, "osgi-user").toURI().toString());
		properties.put("osgi.syspath", new File(platform, "plugins").getPath());
		// The platform's own bundle list from config.ini comes first. Then target/classes follows
		// as a bundle started at startup and target/test-classes without @start, both installed in
		// place by reference.
		properties.put("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:file:" + new File(target, "classes")
				+ "@start,reference:file:" + new File(target, "test-classes"));
		properties.put("osgi.bundles.defaultStartLevel", "4");
		// No application is launched; the platform only hosts the bundles.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("osgi.clean", "true");
		properties.put("osgi.java.profile", "JavaSE-1.7.profile");
		properties.put("osgi.parentClassloader", "app");
		// JUnit and Hamcrest are delegated to the application class loader. The bundle-loaded test
		// and the runner therefore share one copy of the annotation and assertion types.
		properties.put("org.osgi.framework.bootdelegation", "javax.*,org.xml.*,org.w3c.*,sun.*,com.sun.*,org.junit.*,junit.*,org.hamcrest.*");
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(new String[0], null);
	}
}
