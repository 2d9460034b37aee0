/*
 * Callback that receives a clicked view together with its list position.
 */
package com.brilavex.moodid.controllers;

import android.view.View;

public interface OnCustomClickListener {
	
	public void onCustomClick(View v, int position);

}
