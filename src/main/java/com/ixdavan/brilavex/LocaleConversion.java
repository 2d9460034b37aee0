package com.ixdavan.brilavex;

import java.util.Locale;

/**
 * Turns an Android locale string ("EN", "en_US") into the recognition SDK's form ("en", "en-US").
 */
public class LocaleConversion {

	public static String convertAndroidToIxdavanLocale(String androidLocale) {
		String[] parts = androidLocale.split("[_-]");
		// Locale.US makes the case change independent of the device locale. Any part after the
		// second is dropped, so "en_US_POSIX" gives "en-US".
		String ixdavanLocale = parts[0].toLowerCase(Locale.US);
		if (parts.length > 1) {
			ixdavanLocale += "-" + parts[1].toUpperCase(Locale.US);
		}
		return ixdavanLocale;
	}
}
