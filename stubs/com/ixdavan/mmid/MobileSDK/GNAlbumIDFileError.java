/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** A file of an album lookup that could not be read. */
public class GNAlbumIDFileError {

	private final String fileIdent;
	private final String errMessage;

	GNAlbumIDFileError(String fileIdent, String errMessage) {
		this.fileIdent = fileIdent;
		this.errMessage = errMessage;
	}

	public String getFileIdent() { return fileIdent; }
	public String getErrMessage() { return errMessage; }
}
