/*
 * Holds the state shared by the mood screen controllers: the owning controller, the current
 * fragment and activity, and an active flag. Subclasses check the flag before touching views. View
 * lookups try the fragment first and then the activity.
 */
package com.brilavex.moodid.controllers;

import android.support.v4.app.Fragment;
import android.view.View;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.MoodIDBaseActivity;

public class MoodIDBaseController {

	// member objects
	protected MoodIDController 	moodIDController 	= null;
	protected volatile Fragment				fragment			= null;
	protected volatile MoodIDBaseActivity	activity			= null;

	// whether the controller is active or not
	protected volatile boolean 				isActive			= false;

	public MoodIDBaseController(MoodIDController parent) {
		moodIDController = parent;
	}

	public void setActivity(MoodIDBaseActivity activity) {
		this.activity = activity;
	}
	
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setActive(boolean status) {
		this.isActive = status;
	}
	
	public boolean isActive() {
		return this.isActive;
	}
	
	/**
	 * Returns null whenever the controller is inactive; otherwise a view missing from the
	 * fragment's layout is looked up in the activity instead.
	 */
	public View findViewById(int id) {
		View v	= null;
		if(!isActive) {
		} else {
			if(this.fragment != null && this.fragment.getView() != null) {
				v = this.fragment.getView().findViewById(id);
			}
			if(v == null && this.activity != null) {
				v = this.activity.findViewById(id);
			}
		}
		
		return v;
	}
	
	public boolean getIsTablet() {
		boolean isTablet = false;
		if(this.fragment != null) {
			isTablet = this.fragment.getResources().getBoolean(R.bool.isTablet);
		}
		return isTablet;
	}
	
	public void setDiscoverEnabled(boolean enabled) {}

}
