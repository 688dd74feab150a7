package com.privavik.pulse2.client.common.launcher.model;

import java.util.Set;

/**
 * The user a launcher plan installs for.
 */
public class LauncherUser {

	private final int id;

	public LauncherUser(int id, Object credentials, Set<String> roles, boolean anonymous) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
