/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** One metadata value: its numeric id and its text (here the id as written in the tag). */
public class GNDescriptor {

	private final String id;
	private final String data;

	GNDescriptor(String id, String data) {
		this.id = id;
		this.data = data;
	}

	public String getId() { return id; }
	public String getData() { return data; }
}
