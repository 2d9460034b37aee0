package com.brilavex.moodid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.SongListFragment;

import java.io.IOException;
import java.util.Locale;

/**
 * Joins every screen to the MoodIDController: the controller's activity is the one in front, and
 * the activity lifecycle is forwarded to it.
 */
public class MoodIDBaseActivity extends AppCompatActivity
{
	protected MoodIDController moodIDController = null;
	// The view flipped on screen changes. NO_ID finds no view, so the controller skips the flip.
	private int flipViewId = View.NO_ID;

	protected void initMoodIDController()
	{
		// The controller is shared by all screens. Setting this activity makes it the controller's
		// current screen, so every screen calls this when it comes to the front.
		moodIDController = MoodIDApplication.getMoodIDController();
		moodIDController.setActivity(this);
	}

	public void setFlipViewId(int id)
	{
		flipViewId = id;
	}

	public int getFlipViewId()
	{
		return flipViewId;
	}

	/** Only the tablet layout of MoodIDActivity has a title beside the song list. */
	public void showTabletTitle(boolean show)
	{
	}

	/** Only MoodIDActivity has the My Library / Discover switch. */
	public void setDiscoverEnabled(boolean enabled)
	{
	}

	public void injectSongListFragment(SongListFragment frag, boolean rememberHistory)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.songlist_fragment_container, frag);
		// With this entry, Back undoes the replace and shows the previous list; without it, Back
		// is left to the activity.
		if( rememberHistory )
			fragmentTransaction.addToBackStack(null);
		// commit() throws IllegalStateException if it runs after the activity's state has been
		// saved.
		fragmentTransaction.commit();
	}

	/**
	 * Gives the asset path of an html page in the app's language, html/<language>/<name>, or
	 * html/<name> when there is no page for that language.
	 */
	public String getLocalizedHtmlFilePath(String fileName)
	{
		// Locale.US keeps the lowercasing independent of the device locale; in a Turkish locale,
		// "I" would become a dotless i. For example, "DE" and "about.html" give
		// "html/de/about.html".
		String localized = "html/" + MoodIDApplication.getLanguage().toLowerCase(Locale.US) + "/" + fileName;
		try
		{
			// Opening and closing only test that the asset exists; a missing asset throws, and the
			// code falls back to the unlocalized path.
			getAssets().open(localized).close();
			return localized;
		}
		catch(IOException e)
		{
			return "html/" + fileName;
		}
	}

	/*******************/
	/*** Activity ******/
	/*******************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// MoodIDActivity repeats both calls once its layout is set.
		initMoodIDController();
		moodIDController.onActivityCreated(this, savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Back to the front, e.g. after Back from Help or About: the controller serves this screen again.
		initMoodIDController();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		moodIDController.onActivityStarted(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		moodIDController.onActivityResumed(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		moodIDController.onActivityPaused(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		moodIDController.onActivityStopped(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		moodIDController.onActivityDestroyed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		moodIDController.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The controller sees keys first. When it returns true, the key is handled and the
		// activity's own handling, such as Back, is skipped.
		if( moodIDController.onKeyDown(keyCode, event) )
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// This is reached through showDialog(id). Any other id gets the default, which is null.
		if( id == MoodIDController.DIALOG_LIBRARY_CHANGED_ERROR )
		{
			// The music on the device changed (storage mounted): offer to analyse it again.
			return new AlertDialog.Builder(this)
				.setMessage(R.string.library_changed_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK starts a new analysis of the library; Cancel only closes the dialog.
						moodIDController.analyzeLibrary();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}
		return super.onCreateDialog(id);
	}
}
