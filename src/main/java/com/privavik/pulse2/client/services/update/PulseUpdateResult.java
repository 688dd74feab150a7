package com.privavik.pulse2.client.services.update;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The outcome of applying or downloading a plan.
 */
public class PulseUpdateResult {

	private final MultiStatus status = new MultiStatus("com.privavik.pulse2.client.services", 0, "Update result", null);

	public IStatus getStatus() {
		return status;
	}
}
