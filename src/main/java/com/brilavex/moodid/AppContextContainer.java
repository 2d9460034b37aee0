/*
 * Lazily created singleton that keeps an Android Context for code that has no Context of its own.
 * Whichever getInstance overload runs first creates the instance. A context passed to a later
 * getInstance(Context) call is ignored, so setAppContext or checkAndSetAppContext is the way to
 * fill it in afterwards.
 */
package com.brilavex.moodid;

import android.content.Context;

public class AppContextContainer {

	private static AppContextContainer sInstance = null;
	private Context mAppContext = null;
	
	/**
	 * private c'tor
	 */
	private AppContextContainer() {
	}
	
	private AppContextContainer(Context appContext) {
		mAppContext = appContext;
	}

	public static AppContextContainer getInstance() {
		if (sInstance == null)
			sInstance = new AppContextContainer();

		return sInstance;
	}
	
	/**
	 * Uses the context only when no instance exists yet; if the no-argument overload ran first,
	 * the stored context stays null.
	 */
	public static  AppContextContainer getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AppContextContainer(context);
		
		return sInstance;
	}
	
	public boolean isContextNull() {
		return mAppContext == null;
	}
	
	public Context getAppContext() {
		return mAppContext != null ? mAppContext : null;
	}
	
	public void setAppContext(Context context) {
		mAppContext = context;
	}
	
	/**
	 * Stores the context only while none is held, so the first non-null context set this way is
	 * kept.
	 */
	public void checkAndSetAppContext(Context context) {
		if (isContextNull()) {
			setAppContext(context);
		}
	}
}
