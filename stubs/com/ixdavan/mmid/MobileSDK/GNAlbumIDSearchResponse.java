/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** A match of an album lookup, naming the file it belongs to. */
public class GNAlbumIDSearchResponse extends GNSearchResponse {

	private final String fileIdent;

	GNAlbumIDSearchResponse(String fileIdent, GNSearchResponse match) {
		super(match);
		this.fileIdent = fileIdent;
	}

	public String getFileIdent() { return fileIdent; }
}
