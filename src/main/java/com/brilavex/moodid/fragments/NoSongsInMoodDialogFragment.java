/*
 * Toast-style dialog that, when tapped, switches the grid mode and runs a discover for the mood id
 * passed as "mood_id", then dismisses. A missing id reads as -1 and only dismisses.
 */
package com.brilavex.moodid.fragments;

import com.brilavex.moodid.controllers.MoodIDController;

public class NoSongsInMoodDialogFragment extends ToastDialogFragment {
	public static final String KEY_MOOD_ID = "mood_id";

	public static NoSongsInMoodDialogFragment newInstance() {
		return new NoSongsInMoodDialogFragment();
	}

	@Override
	protected void onToastClicked() {
		// automatically switch grid mode and do a discover
		int moodId = getArguments().getInt(KEY_MOOD_ID, -1);
		if (moodId != -1) {
			MoodIDController.getInstance().switchGridModeAndDoDiscover(moodId);
		}
		this.dismiss();
	}
}
