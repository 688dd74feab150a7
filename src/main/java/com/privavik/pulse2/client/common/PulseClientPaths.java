/*
 * Keeps the configuration directory as a lazily created singleton and reads and writes files
 * inside it. It handles properties files loaded and stored by name, a dated append-only log, and
 * properties fetched from a server action and then saved. initialize may be called with an
 * explicit directory; otherwise getInstance resolves one on first use. Read and write failures in
 * load, store and append are logged as warnings rather than thrown, while write and storeAction
 * pass their IOException to the caller.
 */
package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * The client's configuration directory and the properties files kept in it.
 */
public class PulseClientPaths {

	/**
	 * Set by initialize. A later call to initialize replaces it, so instances obtained earlier
	 * keep pointing at the old directory.
	 */
	private static PulseClientPaths instance;

	private final File configurationDirectory;

	private PulseClientPaths(File configurationDirectory) {
		this.configurationDirectory = configurationDirectory;
	}

	/**
	 * Reports whether initialize has run, without triggering it the way getInstance does.
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	public static synchronized void initialize(File directory) {
		if (directory == null) {
			String path = System.getProperty("com.privavik.pulse.client.configuration.dir");
			// Example: with the system property unset and a home folder H, the directory becomes
			// H/.pulse2.
			directory = path != null ? new File(path) : new File(System.getProperty("user.home"), ".pulse2");
		}
		// The result of mkdirs is ignored, so an existing directory is accepted as it is.
		directory.mkdirs();
		instance = new PulseClientPaths(directory);
	}

	public static synchronized PulseClientPaths getInstance() {
		if (instance == null)
			initialize(null);
		return instance;
	}

	public File getConfigurationDirectory() {
		return configurationDirectory;
	}

	// reads a properties file of the configuration directory, empty when absent
	public Properties load(String name) {
		Properties properties = new Properties();
		File file = new File(configurationDirectory, name);
		// A missing file, or a directory with that name, gives empty properties. A read error
		// keeps whatever entries were loaded before the failure.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				Logger.getLogger(PulseClientPaths.class.getName()).log(Level.WARNING, "Unable to read " + file, e);
			}
		}
		return properties;
	}

	public void store(Properties properties, String name) {
		File file = new File(configurationDirectory, name);
		try {
			write(properties, file);
		} catch (IOException e) {
			Logger.getLogger(PulseClientPaths.class.getName()).log(Level.WARNING, "Unable to write " + file, e);
		}
	}

	// writes a properties file anywhere, making its folder
	public static void write(Properties properties, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	// appends a dated line to a log of the configuration directory
	public void append(String name, String line) {
		File file = new File(configurationDirectory, name);
		// The file is opened in append mode and closed on every call, so each call adds exactly
		// one line at the end.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			out.write(new Date() + " " + line + System.getProperty("line.separator"));
		} catch (IOException e) {
			Logger.getLogger(PulseClientPaths.class.getName()).log(Level.WARNING, "Unable to write " + file, e);
		}
	}

	// runs a server action that answers a properties file and keeps the answer under the given name
	public Properties storeAction(String action, String name) throws IOException {
		Properties properties = new Properties();
		// The action's stream is closed before anything is stored. If the action or the read
		// fails, the exception propagates and nothing is stored.
		try (InputStream in = MaynstallActionServices.getInstance().runAction(action)) {
			properties.load(in);
		}
		// store only logs its failures, so the fetched properties are returned even when saving
		// them failed.
		store(properties, name);
		return properties;
	}
}
