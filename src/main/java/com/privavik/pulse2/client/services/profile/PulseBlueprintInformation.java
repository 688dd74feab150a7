/*
 * Pairs a blueprint with its p2 profile and catalog, and derives two views from them. The first is
 * the catalog software left once the blueprint's required software is taken out. The second is the
 * blueprint's update site URIs after hostname replacement. Profile and catalog may be null, but
 * both views read the blueprint, so it must be present unless the catalog is null.
 */
package com.privavik.pulse2.client.services.profile;

import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * A blueprint with its p2 profile and catalog, as the update services work on them.
 */
public class PulseBlueprintInformation {

	private final ClientBlueprint blueprint;
	private final IProfile profile;
	private final ClientCatalog catalog;

	// profile and catalog are null when unavailable
	public PulseBlueprintInformation(ClientBlueprint blueprint, IProfile profile, ClientCatalog catalog) {
		this.blueprint = blueprint;
		this.profile = profile;
		this.catalog = catalog;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public IProfile getProfile() {
		return profile;
	}

	public ClientCatalog getCatalog() {
		return catalog;
	}

	// the catalog's software that the blueprint does not require itself
	public Collection<ClientCatalogSoftware> getAssociatedSoftware() {
		// With no catalog there is nothing to subtract from, so an empty list is answered before
		// the blueprint is read.
		if (catalog == null)
			return Collections.<ClientCatalogSoftware> emptyList();
		// A copy, so the removals below never touch the catalog's own list.
		List<ClientCatalogSoftware> software = new ArrayList<ClientCatalogSoftware>(catalog.getSoftware());
		// Every scope is walked, so software required in any scope is taken out, and requirements
		// of other kinds are skipped; for example, catalog A, B, C with B required gives A, C, and
		// each requirement removes at most one matching element.
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope))
				if (requirement instanceof ClientBlueprintRequiredSoftware)
					software.remove(catalog.getSoftwareByID(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID()));
		return software;
	}

	// the blueprint's update sites, their hosts replaced as configured
	public List<URI> getUpdateSiteURIs() {
		// A new list is built on each call in the blueprint's order, so callers may change it
		// freely.
		List<URI> uris = new ArrayList<URI>();
		for (URI uri : blueprint.getUpdateSiteURIs())
			uris.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
		return uris;
	}
}
