/*
 * Copies a worker's URI, byte count and total size once, at construction.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import java.net.URI;

/**
 * A snapshot of one running download.
 */
public class PulseDownloadStatus {

	private final URI uri;
	private final long bytesSoFar;
	private final long totalBytes;

	/**
	 * The numbers do not follow the download afterwards; take a new status for fresh ones.
	 */
	public PulseDownloadStatus(IPulseDownloadWorker worker) {
		uri = worker.getURI();
		bytesSoFar = worker.getBytesSoFar();
		totalBytes = worker.getTotalBytes();
	}

	public URI getURI() {
		return uri;
	}

	public long getBytesSoFar() {
		return bytesSoFar;
	}

	// -1 when the size is not known
	public long getTotalBytes() {
		return totalBytes;
	}
}
