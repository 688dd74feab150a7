package com.privavik.pulse2.common.http;

import java.io.InterruptedIOException;

/**
 * The download rate limit of the client: none by default.
 */
public class ThrottlingManager {

	private static ThrottlingManager instance;

	private volatile int maximumBytesPerSecond;

	public static synchronized void initialize() {
		if (instance == null)
			instance = new ThrottlingManager();
	}

	public static synchronized ThrottlingManager getDefault() {
		initialize();
		return instance;
	}

	public void setMaximumBytesPerSecond(int bytesPerSecond) {
		maximumBytesPerSecond = bytesPerSecond;
	}

	public void clearThrottling() {
		maximumBytesPerSecond = 0;
	}

	// waits as long as the bytes take at the current rate, which is read again while waiting
	void pace(int bytes) throws InterruptedIOException {
		long start = System.nanoTime();
		for (int rate; (rate = maximumBytesPerSecond) > 0 && System.nanoTime() - start < bytes * 1000000000L / rate;) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Download interrupted");
			}
		}
	}
}
