/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** A cover image, as the bytes of its file. */
public class GNCoverArt {

	private final byte[] data;

	GNCoverArt(byte[] data) {
		this.data = data;
	}

	public byte[] getData() { return data; }
}
