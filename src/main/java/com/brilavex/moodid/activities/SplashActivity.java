package com.brilavex.moodid.activities;

import android.os.Bundle;
import android.os.Handler;

/**
 * The launcher. Once the mood service is bound, the controller opens the first screen: the mood
 * grid, or the song list last shown, which needs the service.
 */
public class SplashActivity extends MoodIDBaseActivity
{
	private Handler handler = new Handler();

	private Runnable showFirstScreen = new Runnable()
	{
		@Override
		public void run()
		{
			// This polls every 100 ms until the mood service is bound, with no limit on how long
			// it waits.
			if( moodIDController.getMoodService() == null )
				handler.postDelayed(this, 100);
			else
				moodIDController.showFirstScreen();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onStart has the controller request the services; this runs after it.
		handler.post(showFirstScreen);
	}
}
