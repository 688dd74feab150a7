package com.privavik.pulse2.client.common.launcher.model;

import java.util.Objects;

import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A change from an old IU to a new one; the old one is null for an install, the new one for a removal.
 */
public class SoftwareUpdate {

	private final IInstallableUnit oldIU;
	private final IInstallableUnit newIU;

	public SoftwareUpdate(IInstallableUnit oldIU, IInstallableUnit newIU) {
		this.oldIU = oldIU;
		this.newIU = newIU;
	}

	public static SoftwareUpdate createUpdate(InstallableUnitOperand operand) {
		return new SoftwareUpdate(operand.first(), operand.second());
	}

	public static SoftwareUpdate createUpdate(IInstallableUnit from, IInstallableUnit to) {
		return new SoftwareUpdate(from, to);
	}

	public IInstallableUnit getOldIU() {
		return oldIU;
	}

	public IInstallableUnit getNewIU() {
		return newIU;
	}

	public boolean equals(Object other) {
		return other instanceof SoftwareUpdate && Objects.equals(oldIU, ((SoftwareUpdate) other).oldIU)
				&& Objects.equals(newIU, ((SoftwareUpdate) other).newIU);
	}

	public int hashCode() {
		return Objects.hash(oldIU, newIU);
	}

	public String toString() {
		return oldIU + " -> " + newIU;
	}
}
