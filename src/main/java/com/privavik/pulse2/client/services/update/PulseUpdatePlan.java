/*
 * Carries one plan for a blueprint's installation: a MultiStatus that starts OK and gathers
 * results, plus the user, launcher plan, provisioning context, installed units and request that a
 * caller sets. The p2 provisioning plan and its operands are read through the launcher plan, so
 * setPlan must come before getProvisioningPlan or getOperands.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A plan for a blueprint's installation: its status, and the launcher plan that applies it when the status allows.
 */
public class PulseUpdatePlan {

	private final PulseBlueprintInformation blueprintInformation;
	/**
	 * Its severity rises to the worst child added to it; getStatus answers this same object, not a
	 * copy.
	 */
	private final MultiStatus status = new MultiStatus("com.privavik.pulse2.client.services", 0, "Update plan", null);
	private LauncherUser user;
	private LauncherProvisioningPlan plan;
	private ProvisioningContext provisioningContext;
	private List<IInstallableUnit> installed;
	private PulseUpdateRequest request;

	public PulseUpdatePlan(PulseBlueprintInformation blueprintInformation) {
		this.blueprintInformation = blueprintInformation;
	}

	public IStatus getStatus() {
		return status;
	}

	public PulseBlueprintInformation getPulseBlueprintInformation() {
		return blueprintInformation;
	}

	public void setUser(LauncherUser user) {
		this.user = user;
	}

	public void setPlan(LauncherProvisioningPlan plan) {
		this.plan = plan;
	}

	public LauncherProvisioningPlan getPlan() {
		return plan;
	}

	public void setProvisioningContext(ProvisioningContext provisioningContext) {
		this.provisioningContext = provisioningContext;
	}

	public void setInstalled(List<IInstallableUnit> installed) {
		this.installed = installed;
	}

	public void setRequest(PulseUpdateRequest request) {
		this.request = request;
	}

	public PulseUpdateRequest getRequest() {
		return request;
	}

	public ProvisioningPlan getProvisioningPlan() {
		// Throws NullPointerException when no launcher plan has been set.
		return plan.getProvisioningPlan();
	}

	public Operand[] getOperands() {
		return plan.getProvisioningPlan().getOperands();
	}

	public boolean shouldDisableRestartPrompt() {
		// Reads the JVM system property on each call: true only when it is set to "true", ignoring
		// case, and false when it is unset.
		return Boolean.getBoolean("com.privavik.pulse.client.disable.restart.prompt");
	}
}
