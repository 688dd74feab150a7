/*
 * A p2 phase that matches no operand and does all its work once in completePhase. There it writes
 * uninstall.properties into the profile's install folder with the display name, public version and
 * install location. A failed write becomes an ERROR status rather than an exception.
 */
package com.privavik.pulse2.client.services.update.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Writes the installation's uninstall entry (display name and public version) as uninstall.properties in the
 * install folder: the stand-in for the Windows Add/Remove Programs registry, which this platform lacks.
 */
public class PulseUpdateAddRemove extends Phase {

	public PulseUpdateAddRemove(int weight) {
		super("pulseUpdateAddRemove", weight);
	}

	/**
	 * False for every operand, so completePhase is the phase's only work.
	 */
	public boolean isApplicable(Operand operand) {
		return false;
	}

	protected List<ProvisioningAction> getActions(Operand operand) {
		return null;
	}

	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
		// With no install folder property, File gets a null parent, and the name resolves against
		// the working directory.
		File file = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "uninstall.properties");
		Properties entry = new Properties();
		// String.valueOf turns a missing profile property into the text "null" instead of failing.
		entry.setProperty("DisplayName", String.valueOf(profile.getProperty(PulseUpdateServices.PROP_ADD_REMOVE_DISPLAY_NAME)));
		entry.setProperty("DisplayVersion", String.valueOf(profile.getProperty(PulseUpdateServices.PROP_VERSION_PUBLIC)));
		// The file's parent is the install folder itself.
		entry.setProperty("InstallLocation", file.getParent());
		try {
			PulseClientPaths.write(entry, file);
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", "Unable to write " + file, e);
		}
	}
}
