package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The requirement is already in the blueprint.
 */
public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
