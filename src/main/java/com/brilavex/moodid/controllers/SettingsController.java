/*
 * Keeps display settings in one lazily created shared instance, reached only through the static
 * getter because the constructor is private.
 */
package com.brilavex.moodid.controllers;

public class SettingsController {
	
	//MEMBERS
	private static SettingsController mSettingsController = null;
	private boolean mShowLabels;
	private boolean mHeatMap = true;
	
	
	private SettingsController() {
		//EMPTY CONSTRUCTOR
	}
	
	public static SettingsController getSettingsController() {
		if (mSettingsController == null) {
			mSettingsController = new SettingsController();
		}
		
		return mSettingsController;
	}
	
	public void setShowLabels(boolean state) {
		mSettingsController.mShowLabels = state;
	}
	
	public boolean areLabelsShowing() {
		return mSettingsController.mShowLabels;
	}
	
	public void setHeatMap(boolean state) {
		// heat map setting is ignored
	}
	
	/**
	 * Always true: the field starts true and the setter leaves it unchanged.
	 */
	public boolean isHeatMapShowing() {
		return mSettingsController.mHeatMap;
	}

}
