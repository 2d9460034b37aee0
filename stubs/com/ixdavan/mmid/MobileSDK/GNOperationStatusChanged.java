/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** Told of an operation's progress; this stand-in sends no progress. */
public interface GNOperationStatusChanged {
	void GNStatusChanged(GNStatus status);
}
