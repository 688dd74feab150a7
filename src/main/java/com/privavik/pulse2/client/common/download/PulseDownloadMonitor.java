package com.privavik.pulse2.client.common.download;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The downloads running now; the HTTP library registers a worker for the life of each download.
 */
public class PulseDownloadMonitor {

	private static final Set<IPulseDownloadWorker> workers = new CopyOnWriteArraySet<IPulseDownloadWorker>();

	public static IPulseDownloadWorker[] getWorkers() {
		return workers.toArray(new IPulseDownloadWorker[0]);
	}

	public static void add(IPulseDownloadWorker worker) {
		workers.add(worker);
	}

	public static void remove(IPulseDownloadWorker worker) {
		workers.remove(worker);
	}
}
