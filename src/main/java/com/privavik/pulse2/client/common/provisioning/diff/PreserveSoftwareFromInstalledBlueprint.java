/*
 * Passes the current blueprint as the base and the installed meta as the retention source, so the
 * result is the blueprint's requirements plus the installed required software whose catalog ids
 * are retained.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

/**
 * The current blueprint's requirements, keeping the installed blueprint's retained software.
 */
public class PreserveSoftwareFromInstalledBlueprint extends RetainedSoftwareMeta {

	public PreserveSoftwareFromInstalledBlueprint(IClientBlueprintMeta installed, ClientBlueprint blueprint, Set<String> retainedIds) {
		super(blueprint, installed, blueprint, retainedIds);
	}
}
