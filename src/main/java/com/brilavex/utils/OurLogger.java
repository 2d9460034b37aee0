/*
 * Thin static front end over android.util.Log. Every level method without a Throwable funnels into
 * log(), whose body is empty, so those calls produce no output. Only error with a Throwable and
 * json actually write to Log.
 */
package com.brilavex.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OurLogger {

	public enum msgType {
		MSG_VERBOSE,
		MSG_INFO,
		MSG_WARN,
		MSG_DEBUG,
		MSG_ERROR,
	}

	/**
	 * Default tag used by the overloads that take no tag argument.
	 */
	private static String TAG = "OurLogger";	
	
	// Plain messages are not output in this build.
	public static void log(msgType t, String tag, String msg){
	}	
	
	public static void verbose(String tag, String msg){
		log(msgType.MSG_VERBOSE, tag, msg);
	}
	
	public static void verbose(String msg){
		log(msgType.MSG_VERBOSE, TAG, msg);
	}
	
	public static void info(String tag, String msg){
		log(msgType.MSG_INFO, tag, msg);
	}
	
	public static void info(String msg){
		log(msgType.MSG_INFO, TAG, msg);
	}	
	
	/**
	 * This Throwable overload is empty as well and does not even reach log().
	 */
	public static void warn(String tag, String msg, Throwable tr){
	}
	
	public static void warn(String tag, String msg){
		log(msgType.MSG_WARN, tag, msg);
	}
	
	public static void warn(String msg){
		log(msgType.MSG_WARN, TAG, msg);
	}
	
	public static void debug(String tag, String msg){
		log(msgType.MSG_DEBUG, tag, msg);
	}
	
	public static void debug(String msg){
		log(msgType.MSG_DEBUG, TAG, msg);
	}
	
	public static void error(String tag, String msg, Throwable tr){
		Log.e(tag, msg,tr);
	}
	
	public static void error(String tag, String msg){
		log(msgType.MSG_ERROR, tag, msg);
	}
	
	public static void error(String msg){
		log(msgType.MSG_ERROR, TAG, msg);
	}	
	
	public static void json(String tag, JSONObject json) 
	{
		try 
		{
			// toString(2) pretty-prints the object with two-space indentation between marker
			// lines. A JSONException is logged at error level rather than thrown.
			Log.i(tag, "\n\n## begin JSONObject Contents:\n" + json.toString( 2 ) + "\n## end JSONObject contents");
		} 
		catch (JSONException e) 
		{
			Log.e( tag, "error logging JSON object", e );
		}
	}
}
