package com.brilavex.moodid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.SongListFragment;

/**
 * The phone's song list screen: a SongListFragment built from the intent's extras, above the
 * player views.
 */
public class SongListActivity extends MoodIDBaseActivity implements SongListFragment.SongListFragmentListener
{
	private SongListFragment mSongListFragment;

	protected void initMoodIDController()
	{
		super.initMoodIDController();
		// The player views are in this activity's layout, so the player controller has no fragment.
		moodIDController.initViewControllers(MoodIDController.DISABLE, mSongListFragment, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songlist_activity);
		showSongListFragment();
		setFlipViewId(R.id.songlist_flip_view);
	}

	/** A CLEAR_TOP|SINGLE_TOP launch while this screen is on top brings the new list here. */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The new intent is set first, so showSongListFragment reads the new extras, not those the
		// screen was first started with.
		setIntent(intent);
		showSongListFragment();
	}

	private void showSongListFragment()
	{
		SongListFragment frag = new SongListFragment();
		// The intent's extras become the fragment's arguments as they are; when there are no
		// extras, the arguments are null.
		frag.setArguments(getIntent().getExtras());
		// No back-stack entry is added, so Back stays with onBackPressed.
		injectSongListFragment(frag, false);
	}

	@Override
	public void onBackPressed()
	{
		// Back never just finishes this screen: it always opens the mood grid.
		moodIDController.launchMoodGridActivity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.actionbar_menu_moodid_smartphone, menu);
		// The queue item opens the song list, which is already shown here.
		menu.removeItem(R.id.menu_queue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// mSongListFragment is null between the fragment's stop and its next start; during that
		// time the item falls through to the default handling.
		if( item.getItemId() == R.id.menu_remix && mSongListFragment != null )
		{
			mSongListFragment.remixCurrentPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/***********************************************/
	/*** SongListFragmentListener Implementation ***/
	/***********************************************/
	@Override
	public void onSongListFragmentStarted(SongListFragment fragment)
	{
		mSongListFragment = fragment;
		// This runs again so the controller gets the fragment that has just started.
		initMoodIDController();
	}

	@Override
	public void onSongListFragmentStopped(SongListFragment fragment)
	{
		// Only the fragment still held is cleared. A late stop from a replaced fragment leaves the
		// newer one in place.
		if( mSongListFragment == fragment )
		{
			mSongListFragment = null;
		}
	}
}
