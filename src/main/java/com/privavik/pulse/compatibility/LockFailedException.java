/*
 * Checked exception for a lock that could not be taken, keeping its cause.
 */
package com.privavik.pulse.compatibility;

public class LockFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
