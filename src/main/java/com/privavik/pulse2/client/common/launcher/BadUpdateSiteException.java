package com.privavik.pulse2.client.common.launcher;

import java.util.List;

/**
 * Update sites that could not be loaded, with the error of each.
 */
public class BadUpdateSiteException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadUpdateSiteException(List<String> repoErrors) {
		super(String.join("\n", repoErrors));
	}
}
