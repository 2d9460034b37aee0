/*
 * Stand-in for the licence library's AESObfuscator, because the licence library is not served
 * here. The stand-in licence server refuses every check, so no licence data is stored to hide.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	/**
	 * No cipher is built here; the library's constructor derives an AES key from these arguments.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
