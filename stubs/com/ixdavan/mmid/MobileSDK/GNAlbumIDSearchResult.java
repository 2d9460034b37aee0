/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** The outcome of an album lookup over several files: their matches, no-matches and errors. */
public class GNAlbumIDSearchResult extends GNSearchResult {

	private final GNSearchResponse[] responses;
	private final String[] noMatchResponses;
	private final GNAlbumIDFileError[] errorResponses;

	GNAlbumIDSearchResult(int errCode, GNSearchResponse[] responses, String[] noMatchResponses, GNAlbumIDFileError[] errorResponses) {
		super(errCode, responses.length > 0 ? responses[0] : null);
		this.responses = responses;
		this.noMatchResponses = noMatchResponses;
		this.errorResponses = errorResponses;
	}

	public GNSearchResponse[] getResponses() { return responses; }
	public String[] getNoMatchResponses() { return noMatchResponses; }
	public GNAlbumIDFileError[] getErrorResponses() { return errorResponses; }

	/** Some files matched and some did not. */
	public boolean isAlbumIdPartialFailure() {
		return responses.length > 0 && (noMatchResponses.length > 0 || errorResponses.length > 0);
	}

	/** No file matched. */
	public boolean isAlbumIdNoMatchStatus() {
		return responses.length == 0;
	}
}
