package com.privavik.pulse2.client.common.launcher;

/**
 * What a launcher plan does to an installation.
 */
public enum LauncherOperation {
	UPDATE_LAUNCH
}
