package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

/**
 * One requirement that differs between two blueprint metas, and how.
 */
public class ClientBlueprintDiffEntry {

	public enum Operation {
		ADDITION, REMOVAL, UPDATE
	}

	private final ClientBlueprintRequirement requirement;
	private final Operation operation;

	ClientBlueprintDiffEntry(ClientBlueprintRequirement requirement, Operation operation) {
		this.requirement = requirement;
		this.operation = operation;
	}

	// the removed requirement, or the added or updated one in its new form
	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	public Operation getOperaton() {
		return operation;
	}

	public String toString() {
		return operation + " " + requirement;
	}
}
