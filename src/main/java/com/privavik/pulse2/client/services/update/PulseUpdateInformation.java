/*
 * Collects, for one blueprint's installation, the software entries a caller adds one by one and an
 * optimal plan set afterwards. getInstalledSoftware answers the same live list that
 * addSoftwareEntry appends to, and the plan stays null until setOptimalPlan is called.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The software of a blueprint's installation and the plan that would bring it in line with the blueprint.
 */
public class PulseUpdateInformation {

	private final PulseBlueprintInformation profileInformation;
	private final List<SoftwareEntry> software = new ArrayList<SoftwareEntry>();
	private PulseUpdatePlan optimalPlan;

	public PulseUpdateInformation(PulseBlueprintInformation profileInformation) {
		this.profileInformation = profileInformation;
	}

	public PulseBlueprintInformation getProfileInformation() {
		return profileInformation;
	}

	public List<SoftwareEntry> getInstalledSoftware() {
		return software;
	}

	public void addSoftwareEntry(SoftwareEntry entry) {
		software.add(entry);
	}

	public PulseUpdatePlan getOptimalPlan() {
		return optimalPlan;
	}

	public void setOptimalPlan(PulseUpdatePlan optimalPlan) {
		this.optimalPlan = optimalPlan;
	}
}
