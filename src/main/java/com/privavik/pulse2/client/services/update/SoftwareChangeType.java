package com.privavik.pulse2.client.services.update;

/**
 * What a software change request asks for.
 */
public enum SoftwareChangeType {
	INSTALL, UNINSTALL, UPDATE_VERSION
}
