package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;

/**
 * An update offered for a piece of software.
 */
public class SoftwareUpdateEntry {

	private final SoftwareUpdate update;

	public SoftwareUpdateEntry(SoftwareUpdate update) {
		this.update = update;
	}

	public SoftwareUpdate getUpdate() {
		return update;
	}
}
