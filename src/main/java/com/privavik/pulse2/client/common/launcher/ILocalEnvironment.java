package com.privavik.pulse2.client.common.launcher;

import java.io.File;

/**
 * The machine and user the client runs for.
 */
public interface ILocalEnvironment {

	File getDefaultCacheDirectory();

	boolean isAnonymous();
}
