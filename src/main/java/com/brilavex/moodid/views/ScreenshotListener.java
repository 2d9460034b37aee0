package com.brilavex.moodid.views;

import android.graphics.Bitmap;

/**
 * Told each time the mood grid's picture is redrawn into a bitmap. The call may come off the UI
 * thread.
 */
public interface ScreenshotListener {
	/**
	 * Calls may come off the UI thread, so post any view change back to it.
	 */
	public void onScreenshotAvailable(Bitmap screenshot);
}
