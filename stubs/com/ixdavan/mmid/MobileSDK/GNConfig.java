/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The client id and the properties a lookup is made with. */
public class GNConfig {

	private final String clientId;
	private final Map<String, String> properties = new HashMap<String, String>();

	private GNConfig(String clientId) {
		this.clientId = clientId;
	}

	public static GNConfig init(String clientId, Context context) {
		return new GNConfig(clientId);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
