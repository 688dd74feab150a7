/*
 * Thrown by ClientBlueprint.addRequirement for a required software whose catalog id is null.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The requirement is incomplete.
 */
public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequirementException(String message) {
		super(message);
	}
}
