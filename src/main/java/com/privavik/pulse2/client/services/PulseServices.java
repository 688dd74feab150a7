/*
 * Builds PulseBlueprintInformation for this installation's blueprint or a given one. When asked,
 * it first stores the server's blueprint and catalog files while online. The blueprint file is
 * read after that sync, so a fresh copy is picked up. Profile and catalog are each looked up
 * independently. A failure leaves that part null and is logged rather than thrown.
 */
package com.privavik.pulse2.client.services;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The client's blueprint information, optionally synchronized with the server first.
 */
public class PulseServices {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final PulseServices instance = new PulseServices();
	private static final Logger logger = Logger.getLogger(PulseServices.class.getName());

	public static PulseServices getInstance() {
		return instance;
	}

	public PulseBlueprintInformation getBlueprintInformation(boolean syncWithServer) {
		// Sync runs first so that getThisBlueprint reads the freshly stored file.
		if (syncWithServer)
			sync();
		try {
			return information(ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor()));
		} catch (CoreException e) {
			// A missing blueprint file is turned into an unchecked IllegalStateException, so
			// callers have no checked exception to handle.
			throw new IllegalStateException("Could not find the blueprint of this installation", e);
		}
	}

	public PulseBlueprintInformation getBlueprintInformationForBlueprint(ClientBlueprint blueprint, boolean syncWithServer) {
		if (syncWithServer)
			sync();
		// The passed blueprint keeps the properties it was built from. Sync refreshes only the
		// stored files and the catalog read below.
		return information(blueprint);
	}

	// stores the server's blueprint and catalog; the stored copies stay when offline or refused
	private void sync() {
		// Offline, the files already stored are used unchanged.
		if (!PulseInitializer.isOnline())
			return;
		try {
			// Blueprint comes before catalog. If the blueprint fetch throws IOException, the
			// catalog is not fetched either and keeps its stored copy.
			PulseClientPaths.getInstance().storeAction("blueprint", ClientBlueprintServices.BLUEPRINT_FILE);
			PulseClientPaths.getInstance().storeAction("catalog", ClientCatalogServices.CATALOG_FILE);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to synchronize the blueprint with the server", e);
		}
	}

	private PulseBlueprintInformation information(ClientBlueprint blueprint) {
		IProfile profile = null;
		ClientCatalog catalog = null;
		try {
			// getProfile declares ProvisionException, a CoreException subclass, so this catch
			// covers it. Its failure leaves profile null.
			profile = blueprint.getProfile();
		} catch (CoreException e) {
			logger.log(Level.WARNING, "No profile for " + blueprint, e);
		}
		try {
			catalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
		} catch (CoreException e) {
			logger.log(Level.WARNING, "No catalog for " + blueprint, e);
		}
		// Profile, catalog or both may be null here, and the catalog lookup runs even when the
		// profile lookup failed.
		return new PulseBlueprintInformation(blueprint, profile, catalog);
	}
}
