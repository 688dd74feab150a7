package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

/**
 * Bridges Pulse's blueprints and p2.
 */
public class P2Bridge {

	public static File getInstallDirectory(int userId, ClientBlueprint blueprint) {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "installs/" + userId + "/" + blueprint.getId());
	}
}
