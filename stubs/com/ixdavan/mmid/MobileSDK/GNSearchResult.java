/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** The outcome of an operation: an error code (0 for a match) and the best match, if any. */
public class GNSearchResult {

	public static final int NO_MATCH = 1;

	private final int errCode;
	private final GNSearchResponse bestResponse;

	GNSearchResult(int errCode, GNSearchResponse bestResponse) {
		this.errCode = errCode;
		this.bestResponse = bestResponse;
	}

	public boolean isFailure() { return errCode != 0; }
	public int getErrCode() { return errCode; }
	public GNSearchResponse getBestResponse() { return bestResponse; }
}
