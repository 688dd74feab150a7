/*
 * Checks that this installation's blueprint file exists in the client's configuration directory,
 * then wraps the properties loaded from it in a ClientBlueprint. A missing file becomes a
 * CoreException.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Reads this installation's blueprint (blueprint.properties in the configuration directory).
 */
public class ClientBlueprintServices {

	public static final String BLUEPRINT_FILE = "blueprint.properties";

	public static ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor) throws CoreException {
		PulseClientPaths paths = PulseClientPaths.getInstance();
		// The check runs before load, so a missing file (or a directory of that name) surfaces as
		// an ERROR status that names the configuration directory. The freshness and monitor
		// arguments are not consulted here.
		if (!new File(paths.getConfigurationDirectory(), BLUEPRINT_FILE).isFile())
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", "No blueprint in " + paths.getConfigurationDirectory()));
		return new ClientBlueprint(paths.load(BLUEPRINT_FILE));
	}
}
