/*
 * Records how one catalog software stands in an installation: the requirements it needs and the
 * units that satisfy them, whether it may be changed, its availability and installation state, and
 * the updates offered for it. Each value is filled by a setter and stays null or false until then;
 * only the update list starts out empty rather than null and is returned live.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

/**
 * A piece of catalog software and how it stands in the installation.
 */
public class SoftwareEntry {

	private ClientCatalogSoftware software;
	/**
	 * Stored as given; the setter keeps the caller's set itself.
	 */
	private Set<IRequirement> requiredCapabilities;
	private IInstallableUnit[] satisfyingIUs;
	private boolean modifiable;
	private Availability availability;
	private InstallationState installationState;
	/**
	 * getUpdateEntries answers this same list, so an entry passed to addUpdateEntry shows in it at
	 * once.
	 */
	private final List<SoftwareUpdateEntry> updateEntries = new ArrayList<SoftwareUpdateEntry>();

	public void setSoftware(ClientCatalogSoftware software) {
		this.software = software;
	}

	public ClientCatalogSoftware getCatalogSoftware() {
		return software;
	}

	public void setRequiredCapabilities(Set<IRequirement> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	public void setSatisfyingIUs(IInstallableUnit[] satisfyingIUs) {
		this.satisfyingIUs = satisfyingIUs;
	}

	public IInstallableUnit[] getSatisfyingIUs() {
		return satisfyingIUs;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	public void setAvailability(Availability availability) {
		this.availability = availability;
	}

	public Availability getAvailability() {
		return availability;
	}

	public void setInstallationState(InstallationState installationState) {
		this.installationState = installationState;
	}

	public InstallationState getInstallationState() {
		return installationState;
	}

	public void addUpdateEntry(SoftwareUpdateEntry entry) {
		updateEntries.add(entry);
	}

	public List<SoftwareUpdateEntry> getUpdateEntries() {
		return updateEntries;
	}
}
