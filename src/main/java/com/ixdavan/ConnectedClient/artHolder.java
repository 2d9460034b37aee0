package com.ixdavan.ConnectedClient;

/**
 *** FOR SDK DEVELOPER USE ONLY: 
 * THIS CLASS IS USED AS AN INTERMEDIATE STRUCTURE TO RECEIVE THE COVER ART BYTES
 * FROM THE NATIVE METADATA LOOKUP. 
 * THIS CLASS IS TO BE USED BY THE JNI CODE ONLY.
 *
 */
class artHolder
{	
  /**
   * The art field is written by native code during a metadata lookup.
   */
  public artHolder() {}

  /**
   * Stays null when the lookup produced no cover art.
   */
  public byte [] art = null;
}
