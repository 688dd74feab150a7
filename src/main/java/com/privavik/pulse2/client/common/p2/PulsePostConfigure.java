/*
 * A p2 phase with no per-operand work that does everything in completePhase. It reads eclipse.ini
 * from the profile's install folder, drops each line that starts with the same configured prefix
 * as a later line, and writes the file back only when a line was removed. The prefixes come from a
 * comma-separated system property, and the constructor keeps only the name and weight.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Runs after configure: de-duplicates the JVM arguments of the installation's launcher ini by the prefixes in
 * com.privavik.pulse.client.jvmarg.deduplicate.prefixes, keeping the last of each.
 */
public class PulsePostConfigure extends Phase {

	public PulsePostConfigure(int weight, ClientBlueprint blueprint, P2Bridge bridge) {
		super("pulsePostConfigure", weight);
	}

	public boolean isApplicable(Operand operand) {
		// No operand is applicable, so the phase's effect comes only from completePhase.
		return false;
	}

	protected List<ProvisioningAction> getActions(Operand operand) {
		return null;
	}

	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
		File ini = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "eclipse.ini");
		String prefixes = System.getProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes");
		// A missing ini or an unset property returns OK, so these cases never fail the install.
		if (!ini.isFile() || prefixes == null)
			return Status.OK_STATUS;
		try {
			List<String> lines = Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8);
			List<String> kept = new ArrayList<String>();
			Set<String> seen = new HashSet<String>();
			// walk backwards so that the last argument of each prefix stays
			for (int i = lines.size() - 1; i >= 0; i--) {
				// Example: with prefixes "-Xmx,-Xms" and lines "-Xmx512m", "-vmargs", "-Xmx1g",
				// the backward walk adds "-Xmx1g" first and marks -Xmx as seen. "-vmargs" matches
				// no prefix and stays, and "-Xmx512m" is dropped. After reversing, the file reads
				// "-vmargs", "-Xmx1g".
				String prefix = prefixOf(lines.get(i), prefixes.split(","));
				if (prefix == null || seen.add(prefix))
					kept.add(lines.get(i));
			}
			Collections.reverse(kept);
			// Equal sizes mean nothing was dropped, so the file is left untouched.
			if (kept.size() != lines.size())
				Files.write(ini.toPath(), kept, StandardCharsets.UTF_8);
			return Status.OK_STATUS;
		} catch (IOException e) {
			// A read or write failure is returned as an error status instead of being thrown.
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", "Unable to update " + ini, e);
		}
	}

	private static String prefixOf(String line, String[] prefixes) {
		// Prefixes are tried in list order and the first match wins. Both the line and the prefix
		// are trimmed, so indented lines and spaces around commas still match.
		for (String prefix : prefixes)
			if (line.trim().startsWith(prefix.trim()))
				return prefix.trim();
		return null;
	}
}
