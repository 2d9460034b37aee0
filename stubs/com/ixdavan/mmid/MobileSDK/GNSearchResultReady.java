/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** Told the result of an operation, once, on a thread of its own. */
public interface GNSearchResultReady {
	void GNResultReady(GNSearchResult result);
}
