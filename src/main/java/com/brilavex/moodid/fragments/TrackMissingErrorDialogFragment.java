/*
 * Tells the user that tracks are missing and offers two choices: remove them, which asks the
 * application controller to delete missing songs before closing, or skip, which only closes. The
 * message comes from the KEY_ERROR_TEXT argument and falls back to a string resource when that is
 * absent or empty.
 */
package com.brilavex.moodid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;

public class TrackMissingErrorDialogFragment extends MoodIdDialogFragment {
	public static final String KEY_ERROR_TEXT = "error_text";

	/**
	 * Android recreates fragments through a public no-argument constructor, so this must stay.
	 */
	public TrackMissingErrorDialogFragment() {
	}
	
	public static TrackMissingErrorDialogFragment newInstance() {
		return new TrackMissingErrorDialogFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tracks_missing_error_dialog, container, false);
		getDialog().setOwnerActivity(getActivity());
		
		Bundle args = getArguments();
		String errorText = null; 
		// Arguments are null when newInstance is used without setArguments, leaving the fallback
		// text in place.
		if(args != null) {
			errorText = args.getString(KEY_ERROR_TEXT);
		}
		
		// A tap anywhere outside the buttons closes the dialog without deleting anything.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView tracksMissingText = (TextView) view.findViewById(R.id.tracks_missing_text);
		if(tracksMissingText != null) {
			// Both null and "" count as no message, so either shows the default missing-tracks
			// text.
			if(errorText != null && !errorText.equals("")) {
				tracksMissingText.setText(errorText); 
			} else {
				tracksMissingText.setText(R.string.tracks_missing_text); 
			}
		}

		TextView btnRemoveTracks = (TextView) view.findViewById(R.id.btn_remove_tracks);
		btnRemoveTracks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The deletion runs before the dialog closes, so dismissal never skips it.
				MoodIDApplication.getMoodIDController().deleteMissingSongs();
				dismiss();
			}
		});
		
		TextView btnSkipTracks = (TextView) view.findViewById(R.id.btn_skip_tracks);
		btnSkipTracks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
