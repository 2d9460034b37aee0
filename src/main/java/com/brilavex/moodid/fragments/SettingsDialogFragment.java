/*
 * Settings dialog whose rows act on the shared MoodIDController. Help and about close the dialog
 * and ask the controller for the new screen. Clear history and Facebook logout act first and then
 * close. The autostart toggle and the two grid-size rows update the controller and then save its
 * state to preferences. The check marks are set from the controller each time the view is created.
 */
package com.brilavex.moodid.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.utils.OurLogger;

public class SettingsDialogFragment  extends MoodIdDialogFragment {
	/**
	 * These row views are assigned in onCreateView. The grid-size handlers read both radio fields,
	 * which are set before the view is returned and so before any click can happen.
	 */
	protected TextView uuidText = null;
	protected CheckedTextView simpleRadio = null;
	protected CheckedTextView detailedRadio = null;
	protected CheckedTextView autoplayRadio = null;
	public static final String TAG = "SettingsDialogFragment";

    /**
     * A new dialog on every call, so none outlives the activity that showed it.
     */
    public static SettingsDialogFragment getInstance () {
        return new SettingsDialogFragment();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_dialog, container, false);

        getDialog().setOwnerActivity(getActivity());
        Context ctx = getActivity().getApplicationContext();

		// Loaded once into the typeface shared with the other MoodIdDialogFragment dialogs; later
		// dialogs reuse it.
		if (mRobotoMedium == null) {
		    mRobotoMedium = Typeface.createFromAsset(ctx.getAssets(),  "fonts/Roboto-Medium.ttf");
        }

		v.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView button = (TextView) v.findViewById (R.id.settings_help_text);
		button.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Dismisses before asking the controller to show help, so the dialog is gone when
			    // the new screen appears.
			    dismiss();
			    MoodIDController.getInstance().showHelp ();
			}
		});

		TextView aboutText = (TextView) v.findViewById (R.id.settings_about_text);
		aboutText.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dismiss();
			    MoodIDController.getInstance().showAbout ();
			}
		});

		TextView clearHistory = (TextView) v.findViewById (R.id.settings_clear_history);
		clearHistory.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Clears the grid through the controller first and dismisses afterwards; the
			    // logout row below uses the same order.
			    MoodIDController.getInstance().clearDiscoverGrid();
			    dismiss();
			}
		});

		TextView facebookLogout = (TextView) v.findViewById (R.id.settings_facebook_logout);
		facebookLogout.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    MoodIDApplication.getMoodIDController().getFbManager().logout();
			    dismiss();
			}
		});

		autoplayRadio = (CheckedTextView) v.findViewById (R.id.settings_autostart_playlist);
		autoplayRadio.setTypeface (mRobotoMedium);
		autoplayRadio.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Flips the check mark itself, then passes the new state to the controller before
			    // saving, because saveSettingsPreferences reads the value back from the
			    // controller.
			    autoplayRadio.setChecked(!autoplayRadio.isChecked());
                MoodIDApplication.getMoodIDController().setAutostartPlaylist(autoplayRadio.isChecked());
				saveSettingsPreferences ();
			}
		});

		simpleRadio = (CheckedTextView) v.findViewById (R.id.gridSize_25);
		simpleRadio.setTypeface (mRobotoMedium);
		simpleRadio.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    simpleRadio.setChecked(true);
			    detailedRadio.setChecked(false);
			    // Level 1 is the simple grid and level 2 the detailed one; the two rows act as a
			    // radio pair by unchecking each other.
			    MoodIDApplication.getMoodIDController().getMoodGridController().setMoodGridLevel (1);
			    saveSettingsPreferences ();
			}
		});

		detailedRadio = (CheckedTextView) v.findViewById (R.id.gridSize_100);
		detailedRadio.setTypeface (mRobotoMedium);
		detailedRadio.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    simpleRadio.setChecked(false);
			    detailedRadio.setChecked(true);
                MoodIDApplication.getMoodIDController().getMoodGridController().setMoodGridLevel (2);
                saveSettingsPreferences ();
			}
		});

		// Any level other than 1 checks the detailed row; for example, level 2 checks
		// gridSize_100.
		if (MoodIDApplication.getMoodIDController().getMoodGridController().getMoodGridLevel() == 1) {
		    simpleRadio.setChecked(true);
		    detailedRadio.setChecked(false);
		} else {
			simpleRadio.setChecked(false);
		    detailedRadio.setChecked(true);
		}

		boolean autostart = MoodIDApplication.getMoodIDController().isAutostartPlaylist ();
		autoplayRadio.setChecked (autostart);
        return v;
	}

	/**
	 * Persists the controller's current grid level and autostart flag under "gridLevel" and
	 * "autostartPlaylist". It saves whatever the controller holds, so callers update the
	 * controller first.
	 */
	public void saveSettingsPreferences () {
		MoodIDController midController = MoodIDApplication.getMoodIDController();
		int moodGridLevel = MoodIDApplication.getMoodIDController().getMoodGridController().getMoodGridLevel ();
		boolean autostartPlaylist = midController.isAutostartPlaylist();
		OurLogger.info (TAG, "saveSettingsPreferences(): gridLevel: " + moodGridLevel);
		OurLogger.info (TAG, "saveSettingsPreferences(): autostartPlaylist: " + autostartPlaylist);
		midController.prefsPutInt("gridLevel", moodGridLevel);
		midController.prefsPutBoolean("autostartPlaylist", autostartPlaylist);
	}

	/**
	 * Reports, with no side effects, whether an id is the autostart, clear-history or
	 * Facebook-logout row. For example, settings_clear_history gives true and the help row gives
	 * false.
	 */
	public boolean handleSettingsRequest (int id) {
        switch (id) {
        case R.id.settings_autostart_playlist:
        case R.id.settings_clear_history:
        case R.id.settings_facebook_logout:
        	return true;
        default:
            return false;
        }
    }


}
