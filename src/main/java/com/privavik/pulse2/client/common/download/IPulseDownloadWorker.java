package com.privavik.pulse2.client.common.download;

import java.net.URI;

/**
 * One running download.
 */
public interface IPulseDownloadWorker {

	URI getURI();

	long getBytesSoFar();

	// -1 when the size is not known
	long getTotalBytes();
}
