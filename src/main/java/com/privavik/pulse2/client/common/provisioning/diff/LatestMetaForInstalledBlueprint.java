package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

/**
 * The installed requirements, plus the current blueprint's software whose ids are retained.
 */
public class LatestMetaForInstalledBlueprint extends RetainedSoftwareMeta {

	public LatestMetaForInstalledBlueprint(IClientBlueprintMeta installed, ClientBlueprint blueprint, Set<String> retainedIds) {
		super(installed, blueprint, blueprint, retainedIds);
	}
}
