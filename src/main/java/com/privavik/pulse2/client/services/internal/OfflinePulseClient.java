/*
 * Lets the client run without a server: each server action fails at once with a
 * DisconnectedException naming the action.
 */
package com.privavik.pulse2.client.services.internal;

import com.privavik.pulse2.client.common.launcher.DisconnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * The offline client: refuses every server action.
 */
public class OfflinePulseClient extends MaynstallClient {

	/**
	 * The session map is never read; only the action name reaches the message.
	 */
	public InputStream runAction(String action, Map<String, String> session) throws IOException {
		throw new DisconnectedException("Offline: the server action " + action + " cannot be run");
	}
}
