/*
 * Takes an exclusive lock on the ".pulse.lock" file inside the install folder, creating the folder
 * first, and tries a bounded number of times. The resulting FileLock is kept by the returned
 * ProfileLock.
 */
package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * An exclusive lock on a profile's install folder, held until the JVM ends.
 */
public class ProfileLock {

	private final FileLock lock;

	private ProfileLock(FileLock lock) {
		this.lock = lock;
	}

	public static ProfileLock getProfileLock(File installFolder, int attempts) throws LockFailedException {
		installFolder.mkdirs();
		Exception cause = null;
		for (int i = 0; i < attempts; i++) {
			try {
				// tryLock answers null when another process holds the lock, so that attempt is
				// followed at once by the next one with no wait. An OverlappingFileLockException
				// means this JVM already holds a lock on the file.
				FileLock lock = new RandomAccessFile(new File(installFolder, ".pulse.lock"), "rw").getChannel().tryLock();
				if (lock != null)
					return new ProfileLock(lock);
			} catch (IOException | OverlappingFileLockException e) {
				cause = e;
			}
		}
		// With attempts of zero or less, no try is made and the cause is null.
		throw new LockFailedException("Profile is locked: " + installFolder, cause);
	}
}
