/*
 * Base for the app's dialogs: it removes the dialog frame and holds two typefaces shared by all
 * subclasses, each loaded lazily by the subclass that uses it.
 */
package com.brilavex.moodid.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialogFragment;

public class MoodIdDialogFragment  extends AppCompatDialogFragment {
	public static Typeface mRobotoMedium = null;
	public static Typeface mRobotoLight = null;

	public MoodIdDialogFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
}
