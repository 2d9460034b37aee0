/*
 * Shows a network error dialog whose message comes from the optional "error_text" argument, with a
 * built-in string used when that is absent or empty. Tapping the dialog view or cancel dismisses
 * it. The settings button opens the system wireless settings and leaves the dialog open.
 */
package com.brilavex.moodid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.habumusic.R;

public class NetworkErrorDialogFragment extends MoodIdDialogFragment {
	public static final String KEY_ERROR_TEXT = "error_text";

	public NetworkErrorDialogFragment() {
		// Empty constructor required for DialogFragment
	}

    public static NetworkErrorDialogFragment newInstance() {
		return new NetworkErrorDialogFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.network_error_dialog, container, false);
		String errorText = null;

		// Records the hosting activity as the owner of the dialog.
		getDialog().setOwnerActivity(getActivity());

		Bundle b = getArguments();
		if (b != null) {
			errorText = b.getString(KEY_ERROR_TEXT);
		}

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		TextView tv = (TextView) v.findViewById(R.id.network_error_text);
		if (tv != null) {
			// Null and "" both fall back to the resource text.
			if (errorText != null && !errorText.equals("")) {
				tv.setText(errorText);
			} else {
				tv.setText(R.string.network_error_text);
			}
		}

		TextView cancel = (TextView) v.findViewById(R.id.btn_network_error_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView settings = (TextView) v.findViewById(R.id.btn_open_network_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings screen opens on top without dismissing this dialog, so the dialog
				// is still showing when the user comes back.
				NetworkErrorDialogFragment.this.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		return v;
	}

}
