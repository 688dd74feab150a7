/*
 * Parses the text form stored in blueprint files into the three requirement kinds and gives them
 * key-based ordering, equality and hashing. Equality and compareTo both use only the key, so
 * sorted and hashed collections agree on duplicates.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A requirement of a blueprint, ordered and equal by its kind and identity.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement> {

	// kind and identity: software:<id>, capability:<namespace>/<name> or related:<id>
	abstract String getKey();

	// the form written in the blueprint files
	String encode() {
		return getKey();
	}

	static ClientBlueprintRequirement parse(String text) {
		// Limit 2 splits only at the first colon. Text without a colon leaves one element, so
		// kind[1] throws ArrayIndexOutOfBoundsException.
		String[] kind = text.split(":", 2);
		if ("software".equals(kind[0])) {
			ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
			software.setCatalogSoftwareID(kind[1]);
			return software;
		}
		if ("related".equals(kind[0]))
			return new ClientBlueprintRelatedSoftware(kind[1]);
		if ("capability".equals(kind[0])) {
			// For capability:osgi.bundle/org.x/[1.0,2.0), parts are osgi.bundle, org.x and the
			// range. Without a range it is emptyRange, and without a slash parts[1] throws.
			String[] parts = kind[1].split("/", 3);
			return new ClientBlueprintRequiredCapability(parts[0], parts[1],
					parts.length > 2 ? new VersionRange(parts[2]) : VersionRange.emptyRange);
		}
		throw new IllegalArgumentException("Unknown blueprint requirement " + text);
	}

	public int compareTo(ClientBlueprintRequirement other) {
		// A plain string order on keys, so capability entries sort before related ones, which sort
		// before software ones.
		return getKey().compareTo(other.getKey());
	}

	public boolean equals(Object other) {
		return other instanceof ClientBlueprintRequirement && getKey().equals(((ClientBlueprintRequirement) other).getKey());
	}

	public int hashCode() {
		return getKey().hashCode();
	}

	public String toString() {
		return encode();
	}
}
