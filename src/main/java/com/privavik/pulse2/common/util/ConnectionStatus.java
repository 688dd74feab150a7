package com.privavik.pulse2.common.util;

import org.eclipse.core.runtime.Status;

/**
 * The result of a connection test; the code is the HTTP answer, 0 when none came.
 */
public class ConnectionStatus extends Status {

	public ConnectionStatus(int severity, int code, String message, Throwable exception) {
		super(severity, "com.privavik.pulse2.client.services", code, message, exception);
	}

	public boolean isConnected() {
		return isOK();
	}
}
