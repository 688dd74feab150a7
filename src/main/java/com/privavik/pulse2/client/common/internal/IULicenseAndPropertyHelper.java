package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.internal.p2.metadata.TranslationSupport;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Localized IU properties and copyrights, through p2's translation support.
 */
public class IULicenseAndPropertyHelper {

	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		// A null locale throws NullPointerException here, before p2 is consulted.
		return TranslationSupport.getInstance().getIUProperty(iu, key, locale.toString());
	}

	public static ICopyright getCopyright(IInstallableUnit iu, Locale locale) {
		return TranslationSupport.getInstance().getCopyright(iu, locale.toString());
	}
}
