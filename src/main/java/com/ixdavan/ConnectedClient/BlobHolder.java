package com.ixdavan.ConnectedClient;

/**
 * ** FOR SDK DEVELOPER USE ONLY: 
 * THIS CLASS IS USED AS AN INTERMEDIATE STRUCTURE TO FORM A RAW PCM PACKAGE,
 * FROM THE RESULT SETS COLLECTED FROM THE DECODING PROCESS. 
 * THIS CLASS IS TO BE USED BY THE JNI CODE ONLY.
 * 
 */
class BlobHolder
{
  /**
   * Fields are public so the native decoder can write them directly; all three stay at defaults
   * until a decode fills them.
   */
  public BlobHolder() {}

  public byte [] blob;
  public int channel;
  public int sampleRate;
}
