package com.privavik.pulse2.client.services.update;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A change a caller asks for one piece of software: install, uninstall, or a move to other IU versions.
 */
public class SoftwareChangeRequest {

	private final SoftwareEntry softwareEntry;
	private final SoftwareChangeType type;
	private final IInstallableUnit[] iusToInstall;
	private final IInstallableUnit[] iusToRemove;

	public SoftwareChangeRequest(SoftwareEntry softwareEntry, SoftwareChangeType type, IInstallableUnit[] iusToInstall,
			IInstallableUnit[] iusToRemove) {
		this.softwareEntry = softwareEntry;
		this.type = type;
		this.iusToInstall = iusToInstall;
		this.iusToRemove = iusToRemove;
	}

	public SoftwareEntry getSoftwareEntry() {
		return softwareEntry;
	}

	public SoftwareChangeType getType() {
		return type;
	}

	public IInstallableUnit[] getIUsToInstall() {
		return iusToInstall;
	}

	public IInstallableUnit[] getIUsToRemove() {
		return iusToRemove;
	}
}
