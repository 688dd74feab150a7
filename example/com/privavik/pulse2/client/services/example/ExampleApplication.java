/*
 * Command-line application that starts the Pulse client, prints each installed software from the
 * update information with its available update versions, and then either stops or builds and
 * applies a plan. With no arguments it only lists. "update" takes the information's optimal plan.
 * "install ID" or "uninstall ID" builds a one-change request for the listed software whose catalog
 * ID equals ID, and the services calculate the plan. PulseInitializer.initialize runs before the
 * online check and before any service call. A plan whose status is an error is reported without
 * being applied.
 */
package com.privavik.pulse2.client.services.example;

import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.client.services.update.PulseUpdateInformation;
import com.privavik.pulse2.client.services.update.PulseUpdatePlan;
import com.privavik.pulse2.client.services.update.PulseUpdateRequest;
import com.privavik.pulse2.client.services.update.PulseUpdateServices;
import com.privavik.pulse2.client.services.update.SoftwareChangeRequest;
import com.privavik.pulse2.client.services.update.SoftwareChangeType;
import com.privavik.pulse2.client.services.update.SoftwareEntry;
import com.privavik.pulse2.client.services.update.SoftwareUpdateEntry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * An example client: connects to the Pulse server, prints the software of this installation's blueprint and
 * applies the optimal plan (update), or installs or uninstalls a catalog software (install ID, uninstall ID).
 */
public class ExampleApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		// The number of arguments alone picks the mode below: 0 lists only, 1 must be "update",
		// and 2 must be install or uninstall with an ID.
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		PulseInitializer.initialize(null);
		System.out.println("Pulse server: " + (PulseInitializer.isOnline() ? "online" : "offline"));
		// The services are used through an anonymous subclass that adds nothing to them.
		PulseUpdateServices services = new PulseUpdateServices() {};
		PulseUpdateInformation information = services.getUpdateInformation(null);
		SoftwareEntry chosen = null;
		for (SoftwareEntry entry : information.getInstalledSoftware()) {
			StringBuilder line = new StringBuilder(entry.getCatalogSoftware().getID() + " " + entry.getInstallationState());
			for (SoftwareUpdateEntry update : entry.getUpdateEntries())
				line.append(", update to ").append(update.getUpdate().getNewIU().getVersion());
			System.out.println(line);
			// The match is remembered during the listing, so install and uninstall only accept IDs
			// that appear in the printed list. With duplicate IDs, the last entry wins.
			if (args.length == 2 && entry.getCatalogSoftware().getID().equals(args[1]))
				chosen = entry;
		}
		// With no arguments the run ends after the listing.
		if (args.length == 0)
			return EXIT_OK;
		PulseUpdatePlan plan;
		if (args.length == 1 && "update".equals(args[0])) {
			plan = information.getOptimalPlan();
		} else if (args.length == 2 && chosen != null && ("install".equals(args[0]) || "uninstall".equals(args[0]))) {
			PulseUpdateRequest request = new PulseUpdateRequest(information.getProfileInformation());
			// Example: "uninstall X" adds one UNINSTALL change for entry X. The two trailing nulls
			// are passed on as they are.
			request.getChanges().add(new SoftwareChangeRequest(chosen, "install".equals(args[0]) ? SoftwareChangeType.INSTALL : SoftwareChangeType.UNINSTALL, null, null));
			plan = services.calculatePlan(request, null);
		} else {
			System.out.println("Unknown request: expected update, install ID or uninstall ID with a software ID of the list");
			return EXIT_OK;
		}
		// There are three outcomes. A null plan gives a null status, printed as nothing to update.
		// An error status on the plan is reported without applying the plan. Otherwise the plan is
		// applied and the apply status is reported.
		IStatus status = plan == null ? null : plan.getStatus().matches(IStatus.ERROR) ? plan.getStatus() : services.applyPlan(plan, null).getStatus();
		System.out.println(status == null ? "Nothing to update" : status.matches(IStatus.ERROR) ? "Failed: " + status : "Applied");
		// Every path, including a failed apply, ends with EXIT_OK.
		return EXIT_OK;
	}

	public void stop() {
	}
}
