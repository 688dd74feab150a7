package com.privavik.pulse2.client.common.launcher;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Thrown when the server cannot be reached because the client is offline.
 */
public class DisconnectedException extends IOException {

	private static final long serialVersionUID = 1L;

	public DisconnectedException(String message) {
		super(message);
	}

	public IStatus getStatus() {
		return new Status(IStatus.WARNING, "com.privavik.pulse2.client.services", getMessage(), this);
	}
}
