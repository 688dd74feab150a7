package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The requirements of a scope cannot be changed.
 */
public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
