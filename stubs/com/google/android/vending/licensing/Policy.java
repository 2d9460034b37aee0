/*
 * Stand-in for the licence library's Policy, because the licence library is not served here: the
 * reason code of a refused licence.
 */
package com.google.android.vending.licensing;

public interface Policy {
	/**
	 * This stub uses 1, whereas the licence library's Policy defines NOT_LICENSED as 0x0231.
	 */
	int NOT_LICENSED = 1;
}
