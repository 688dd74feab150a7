/*
 * Checks that the catalog file exists in the client's configuration directory and builds a
 * ClientCatalog from its loaded properties, throwing a CoreException with an ERROR status when it
 * is absent.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Reads the catalog of this installation (catalog.properties in the configuration directory).
 */
public class ClientCatalogServices {

	public static final String CATALOG_FILE = "catalog.properties";

	public static ClientCatalog getCatalogForBlueprint(ClientBlueprint blueprint) throws CoreException {
		PulseClientPaths paths = PulseClientPaths.getInstance();
		// The blueprint only appears in the error message. Every blueprint is served the same
		// catalog file, and the check runs before load so absence is reported as a CoreException.
		if (!new File(paths.getConfigurationDirectory(), CATALOG_FILE).isFile())
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", "No catalog for " + blueprint + " in "
					+ paths.getConfigurationDirectory()));
		return new ClientCatalog(paths.load(CATALOG_FILE));
	}
}
