/*
 * Declares what an initialization caller supplies: a progress monitor, a wait callback, whether to
 * validate the server connection, and whether a fallback URL suits a connection status.
 */
package com.privavik.pulse2.client.services;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Configures how PulseInitializer initializes the client.
 */
public interface IPulseInitializationCallback {

	IProgressMonitor getMonitor();

	IPulseClientWaitCallback getWaitCallback();

	boolean shouldValidateServerConnection();

	boolean isFallbackURLOK(URL fallback, ConnectionStatus status) throws MalformedURLException;
}
