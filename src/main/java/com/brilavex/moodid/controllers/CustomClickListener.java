/*
 * Binds a fixed list position to a click, so the shared callback learns which row's view was
 * tapped.
 */
package com.brilavex.moodid.controllers;

import android.view.View;

public class CustomClickListener implements View.OnClickListener {

	private OnCustomClickListener callback;
	private int position;

	public CustomClickListener(OnCustomClickListener listener, int position) {
		callback = listener;
		this.position = position;
	}

	@Override
	public void onClick(View v) {

		callback.onCustomClick(v, position);

	}

}
