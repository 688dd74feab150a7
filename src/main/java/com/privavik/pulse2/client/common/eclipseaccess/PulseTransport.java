/*
 * Implements p2's Transport on top of whichever HTTP library is active at call time. Downloads,
 * streams and last-modified lookups are forwarded to that library, and IOExceptions become p2
 * error statuses. A FileNotFoundException stays distinct: download maps it to ARTIFACT_NOT_FOUND,
 * and stream and getLastModified rethrow it unchanged. Other I/O failures carry
 * REPOSITORY_FAILED_READ.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.HttpLibrary;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.repository.DownloadStatus;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.provisional.p2.repository.IStateful;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * p2's transport for http, https and file locations, through the client's HTTP library.
 */
public class PulseTransport extends Transport {

	/**
	 * This plugin id is used in every status the transport builds.
	 */
	private static final String ID = "com.privavik.pulse2.client.services";

	// like p2's own transport: a missing file is ARTIFACT_NOT_FOUND, and a stateful target gets the status too
	public IStatus download(URI uri, OutputStream target, IProgressMonitor monitor) {
		DownloadStatus status;
		try {
			// The library answers the transfer rate, which is stored on the OK status.
			long rate = library().download(uri, target);
			status = new DownloadStatus(IStatus.OK, ID, "Downloaded " + uri);
			status.setTransferRate(rate);
		} catch (FileNotFoundException e) {
			status = new DownloadStatus(IStatus.ERROR, ID, ProvisionException.ARTIFACT_NOT_FOUND, "Not found: " + uri, e);
		} catch (IOException e) {
			status = failure(uri, e);
		}
		// A stateful target receives the status for every outcome: success, not found and failure.
		if (target instanceof IStateful)
			((IStateful) target).setStatus(status);
		return status;
	}

	// p2 itself never resumes a download
	public IStatus download(URI uri, OutputStream target, long startPos, IProgressMonitor monitor) {
		// Any positive start position fails at once without contacting the server. Zero or a
		// negative value falls through to a full download.
		if (startPos > 0)
			return new DownloadStatus(IStatus.ERROR, ID, "Resuming a download is not supported: " + uri);
		return download(uri, target, monitor);
	}

	public InputStream stream(URI uri, IProgressMonitor monitor) throws FileNotFoundException, CoreException {
		try {
			return library().openStream(uri);
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException and would otherwise be wrapped.
			throw e;
		} catch (IOException e) {
			throw new CoreException(failure(uri, e));
		}
	}

	public long getLastModified(URI uri, IProgressMonitor monitor) throws FileNotFoundException, CoreException {
		try {
			return library().getLastModified(uri);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new CoreException(failure(uri, e));
		}
	}

	private static DownloadStatus failure(URI uri, IOException e) {
		return new DownloadStatus(IStatus.ERROR, ID, ProvisionException.REPOSITORY_FAILED_READ, "Unable to read " + uri + ": " + e.getMessage(), e);
	}

	/**
	 * The library is looked up on each call, so a change of the active library applies to the next
	 * operation.
	 */
	private static HttpLibrary library() {
		return CommunicationsServices.getActiveLibrary();
	}
}
