package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * The blueprint of this installation, as stored in the configuration directory.
 */
public class ClientBlueprint implements IClientBlueprintMeta {

	private final Properties properties;

	public ClientBlueprint(Properties properties) {
		this.properties = properties;
	}

	public String getId() {
		return properties.getProperty("id");
	}

	public int getUserID() {
		return Integer.parseInt(properties.getProperty("user.id", "0"));
	}

	/**
	 * The p2 profile of this blueprint, registered on first use.
	 */
	public IProfile getProfile() throws ProvisionException {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(getId());
		if (profile == null) {
			File installFolder = P2Bridge.getInstallDirectory(getUserID(), this);
			Map<String, String> profileProperties = new HashMap<String, String>();
			profileProperties.put(IProfile.PROP_INSTALL_FOLDER, installFolder.getAbsolutePath());
			profileProperties.put(IProfile.PROP_CACHE, installFolder.getAbsolutePath() + ".pool");
			profile = registry.addProfile(getId(), profileProperties);
		}
		return profile;
	}

	public String toString() {
		return "blueprint " + getId();
	}
}
