/*
 * Describes what a caller wants changed in one blueprint's installation. The change list, software
 * updates, catalog software updates and retained catalog software start empty and are handed out
 * live, so the caller fills them through the getters. The units to retain are instead set as a
 * whole and stay null until then. Managed changes are included by default, and explanations are
 * off by default.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;
import com.privavik.pulse2.client.services.update.internal.ClientCatalogSoftwareUpdate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * What a caller asks to change in a blueprint's installation; the collections are filled by the caller.
 */
public class PulseUpdateRequest {

	private final PulseBlueprintInformation profileInformation;
	private final List<SoftwareChangeRequest> changes = new ArrayList<SoftwareChangeRequest>();
	/**
	 * A set, so an update equal to one already present counts once.
	 */
	private final Set<SoftwareUpdate> softwareUpdates = new HashSet<SoftwareUpdate>();
	private final List<ClientCatalogSoftwareUpdate> catalogSoftwareUpdates = new ArrayList<ClientCatalogSoftwareUpdate>();
	private final Set<ClientCatalogSoftware> retainedCatalogSoftware = new HashSet<ClientCatalogSoftware>();
	/**
	 * Null, not empty, until setRetainInstallableUnits is called, so readers must allow for null.
	 */
	private Set<IInstallableUnit> retainInstallableUnits;
	/**
	 * True by default, so a fresh request applies the blueprint's managed changes unless a caller
	 * switches them off.
	 */
	private boolean includeManagedChanges = true;
	private boolean useExplanations;

	public PulseUpdateRequest(PulseBlueprintInformation profileInformation) {
		this.profileInformation = profileInformation;
	}

	public PulseBlueprintInformation getProfileInformation() {
		return profileInformation;
	}

	public List<SoftwareChangeRequest> getChanges() {
		return changes;
	}

	public Set<SoftwareUpdate> getSoftwareUpdates() {
		return softwareUpdates;
	}

	public List<ClientCatalogSoftwareUpdate> getCatalogSoftwareUpdates() {
		return catalogSoftwareUpdates;
	}

	public Set<ClientCatalogSoftware> getRetainedCatalogSoftware() {
		return retainedCatalogSoftware;
	}

	public Set<IInstallableUnit> getRetainInstallableUnits() {
		return retainInstallableUnits;
	}

	public void setRetainInstallableUnits(Set<IInstallableUnit> retainInstallableUnits) {
		this.retainInstallableUnits = retainInstallableUnits;
	}

	/**
	 * Whether the blueprint's own (managed) changes are applied too, or only the installed blueprint is kept.
	 */
	public boolean isIncludeManagedChanges() {
		return includeManagedChanges;
	}

	public void setIncludeManagedChanges(boolean includeManagedChanges) {
		this.includeManagedChanges = includeManagedChanges;
	}

	public boolean shouldUseExplanations() {
		return useExplanations;
	}

	public void setUseExplanations(boolean useExplanations) {
		this.useExplanations = useExplanations;
	}
}
