package com.privavik.pulse2.client.services.update;

/**
 * Where a piece of software is offered from.
 */
public enum Availability {
	/**
	 * Declaration order fixes ordinal() and compareTo, so keep it when adding constants.
	 */
	BLUEPRINT, CATALOG
}
