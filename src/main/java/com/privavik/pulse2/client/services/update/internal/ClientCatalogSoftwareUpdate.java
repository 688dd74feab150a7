/*
 * Pairs the installable units to be replaced with the units that replace them.
 */
package com.privavik.pulse2.client.services.update.internal;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A move of a catalog software's IUs to other IUs.
 */
public class ClientCatalogSoftwareUpdate {

	private final IInstallableUnit[] oldIUs;
	private final IInstallableUnit[] newIUs;

	/**
	 * Both arrays are kept by reference, so changing them later changes this update.
	 */
	public ClientCatalogSoftwareUpdate(IInstallableUnit[] oldIUs, IInstallableUnit[] newIUs) {
		this.oldIUs = oldIUs;
		this.newIUs = newIUs;
	}

	public IInstallableUnit[] getNewIUs() {
		return newIUs;
	}

	public IInstallableUnit[] getOldIUs() {
		return oldIUs;
	}
}
