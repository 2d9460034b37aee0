/*
 * Stand-in for the licence library's LicenseChecker and the licence server behind it, because
 * neither can be had here: the server always refuses, so every check answers dontAllow with
 * Policy.NOT_LICENSED. No key is made and nothing passes.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// This answers at once, on the caller's thread, and contacts no server. The library's
		// checkAccess answers later, from another thread.
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
