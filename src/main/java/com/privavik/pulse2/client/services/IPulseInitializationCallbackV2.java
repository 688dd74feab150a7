/*
 * Adds connection-wizard choices to the initialization hooks: reusing last known good settings, a
 * pre-wizard check, showing the wizard for a status, and whether cancelling exits.
 */
package com.privavik.pulse2.client.services;

import org.eclipse.core.runtime.IStatus;

/**
 * An initialization callback that can show the connection wizard.
 */
public interface IPulseInitializationCallbackV2 extends IPulseInitializationCallback {

	enum WizardResult {
		/**
		 * The three outcomes the wizard reports for the status it was shown.
		 */
		CONNECT_SUCCESS, CONNECT_FAILURE, USER_CANCELLED
	}

	boolean shouldUseLastKnownGoodConnectionSettings();

	boolean preShowCommunicationsWizard();

	WizardResult presentConnectionWizardToUser(IStatus status);

	boolean shouldExitOnConnectionWizardCancellation();
}
