package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A blueprint's requirement of a p2 capability, by namespace and name, within a version range.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	private final String namespace;
	private final String name;
	private final VersionRange range;

	public ClientBlueprintRequiredCapability(String namespace, String name, VersionRange range) {
		this.namespace = namespace;
		this.name = name;
		this.range = range;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public VersionRange getRange() {
		return range;
	}

	String getKey() {
		return "capability:" + namespace + "/" + name;
	}

	// any version is written without a range
	String encode() {
		return VersionRange.emptyRange.equals(range) ? getKey() : getKey() + "/" + range;
	}
}
