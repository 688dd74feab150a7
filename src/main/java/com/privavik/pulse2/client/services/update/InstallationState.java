package com.privavik.pulse2.client.services.update;

/**
 * Where a piece of software stands in the installation.
 */
public enum InstallationState {
	NOT_INSTALLED, TO_BE_INSTALLED, INSTALLED
}
