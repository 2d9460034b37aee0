/*
 * Hosts the mood grid layout and tears down its custom grid view before the fragment's view goes
 * away; creation only inflates the layout and logs.
 */
package com.brilavex.moodid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.views.GridView;
import com.brilavex.utils.OurLogger;

public class MoodGridFragment extends Fragment {
	private final static String TAG = "MoodGridFragment";
	public MoodGridFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OurLogger.info (TAG, "onCreate");

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OurLogger.info (TAG, "onCreateView");

		return inflater.inflate(R.layout.moodgrid_fragment, container, false);
    }

	@Override
	public void onDestroyView() {
		// This runs before super.onDestroyView, while the view hierarchy is still reachable, so
		// the grid's own onDestroy gets its cleanup call.
		GridView gridView = (GridView) getView().findViewById(R.id.grid);
		if (gridView != null) {
			gridView.onDestroy();
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OurLogger.info (TAG, "onActivityCreated");
	}
}
