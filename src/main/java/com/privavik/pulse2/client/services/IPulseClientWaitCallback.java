package com.privavik.pulse2.client.services;

/**
 * Receives the wait events of the Pulse client.
 */
public interface IPulseClientWaitCallback {
}
