/*
 * Holds a p2 provisioning plan together with the blueprint meta it was resolved for, plus a set of
 * IUs not retained that callers may set after construction. Of the constructor's arguments, only
 * the plan and resolveForMeta are stored.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.util.Set;

import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A p2 plan that applies a blueprint meta to the blueprint's installation.
 */
public class LauncherProvisioningPlan {

	private final ProvisioningPlan provisioningPlan;
	private final IClientBlueprintMeta metaBeingApplied;
	/**
	 * Not final. It is null until setIUsNotRetained is called.
	 */
	private Set<IInstallableUnit> iusNotRetained;

	public LauncherProvisioningPlan(P2Bridge bridge, LauncherUser user, ProvisioningPlan provisioningPlan,
			LauncherOperation operation, ClientBlueprint blueprint, IClientBlueprintMeta resolveForMeta,
			Set<SoftwareUpdate> updates, File profileDir, File cacheDir, boolean createUninstallerShortcut, String productId) {
		this.provisioningPlan = provisioningPlan;
		// resolveForMeta is the value that getBlueprintMetaBeingApplied returns.
		this.metaBeingApplied = resolveForMeta;
	}

	public ProvisioningPlan getProvisioningPlan() {
		return provisioningPlan;
	}

	public IClientBlueprintMeta getBlueprintMetaBeingApplied() {
		return metaBeingApplied;
	}

	public void setIUsNotRetained(Set<IInstallableUnit> iusNotRetained) {
		this.iusNotRetained = iusNotRetained;
	}
}
