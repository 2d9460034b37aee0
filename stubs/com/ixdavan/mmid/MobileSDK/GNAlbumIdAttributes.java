/*
 * Stand-in for the recognition SDK (com.ixdavan.mmid.MobileSDK), because neither the SDK nor its
 * identification server can be had. See GNOperations for how it identifies a file.
 */
package com.ixdavan.mmid.MobileSDK;

/** Attributes of a file for an album lookup; the app sets none, so they carry nothing to match. */
public class GNAlbumIdAttributes {
}
