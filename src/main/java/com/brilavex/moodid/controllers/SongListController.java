/*
 * Forwards mood service, music service and playlist events from the main controller to the song
 * list fragment, and captures screenshots of the list for screen transitions. Each forwarding
 * method does nothing while no song list fragment is attached, so calls made before setFragment or
 * after onDestroy are dropped. The active flag, set by the owner, gates the resume check, the
 * screenshot and the wait animation. If the controller is active, onDestroy clears that flag along
 * with the held references.
 */
package com.brilavex.moodid.controllers;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.fragments.SongListFragment;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.OurLogger;

/**
 * Controller for the selected mood and song list.
 * 
 */
public class SongListController extends MoodIDBaseController {

	// debug tag
	private static final String	TAG				           = "SongListController";

	// member objects
	protected SongListFragment 		songListFragment           = null;

	// screenshot bitmaps which are also used for transitions
	protected Bitmap 				myLibraryScreenshot        = null;
	protected Bitmap 				discoverScreenshot         = null;

	// flag to indicate whether transitions should display screenshot
	// or perform loading transition
	protected boolean 				isShowSongListScreenshotOnTransition    = false;
	protected boolean 				isShowLoadingAnimationOnTransition      = false;

	public SongListController(MoodIDController parent) {
		super(parent);
	}

	@Override
	public void setFragment(Fragment fragment) {
		// call superclass
		super.setFragment(fragment);

		// set local object
		if (fragment != null && fragment instanceof SongListFragment) {
			// Typed reference used by every forwarding method; any other fragment type, or null,
			// leaves it null, so those methods become no-ops.
			this.songListFragment = (SongListFragment) fragment;
		} else {
			this.songListFragment = null;
		}
	}

	public void onCreate() {
		if (!isActive) {
		}
	}

	public void onDestroy() {
		// if the controller is active, deactivate it
		if (isActive) {
			// Only an active controller is torn down; the superclass references are nulled too, so
			// this controller stops holding the destroyed activity and fragment.
			isActive = false;

			// release local references
			activity = null;
			fragment = null;
			songListFragment = null;
		}
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
		if (!isActive) {
			// An inactive controller skips the network check, so no dialog is raised on behalf of
			// a screen that is not in use.
			return;
		}

		// show network error dialog, if necessary (handles network connection events)
		moodIDController.showDialogOnceIfNetworkUnavailable();
	}

	public void setOnClickListeners() {
		if (!isActive) {
		}
	}

	/**
	 * When the MoodMachineService connects, set the MoodMachineService object to this songlist.
	 * 
	 * @param moodService
	 */
	public void setMoodService(MoodMachineService moodService) {
		if (songListFragment != null) {
			songListFragment.setMoodService(moodService);
		}
	}

	@Override
	public void setDiscoverEnabled(boolean enabled) {
		if (songListFragment != null) {
			songListFragment.setDiscoverEnabled(enabled);
		}
	}

	public void captureSongListScreenshot() {
		// Requires an active controller and an attached song list fragment; otherwise nothing is
		// captured.
		if (isActive && songListFragment != null) {
			// get list type and proceed unless it is type 2
			int listType = songListFragment.getSongListType();
			// List type 2 is never captured; types 0 and 1 map to the library and discover
			// screenshots below.
			if (listType != 2) {
				ListView songList = songListFragment.getSongList();
				// Only a visible list is captured; a hidden or missing list leaves the stored
				// screenshots unchanged.
				if (songList != null
						&& songList.getVisibility() == View.VISIBLE) {
					// save if draw caching is enabled
					boolean isDrawingCacheEnabled = songList
							.isDrawingCacheEnabled();

					// enable drawing caching if necessary
					if (!isDrawingCacheEnabled) {
						// Caching is switched on only for this capture when it was off, and
						// switched back off afterwards, so the list's own setting is kept.
						songList.setDrawingCacheEnabled(true);
					}

					// get screenshot of song list
					songList.buildDrawingCache();
					// The bitmap is made from the drawing cache before caching is disabled again,
					// because disabling it discards that cache.
					Bitmap screenshot = Bitmap.createBitmap(songList
							.getDrawingCache());

					// restore drawing caching state
					if (!isDrawingCacheEnabled) {
						songList.setDrawingCacheEnabled(false);
					}

					// store screenshot
					switch (listType) {
						// For example, a type 0 list replaces the library screenshot and leaves
						// the discover one as it was.
						case 0:
							myLibraryScreenshot = screenshot;
							break;

						case 1:
							discoverScreenshot = screenshot;
							break;

						// Any other type leaves the captured bitmap unstored.
						default:
							break;
					}

				}
			}
		}
	}

	public void setShowSongListScreenshotOnTransition(boolean showScreenshot) {
		isShowSongListScreenshotOnTransition = showScreenshot;
	}

	public void setShowLoadingAnimationOnTransition(boolean showLoading) {
		isShowLoadingAnimationOnTransition = showLoading;
	}

	public void updatePlaylistTitle() {
		if (songListFragment != null) {
			songListFragment.updatePlaylistTitle();
		}
	}

	public void setMoodGridNotSelected() {
	}

	public ListView getSongList() {
		ListView songList  = null;

		if (songListFragment != null) {
			// Null when no song list fragment is attached.
			songList = songListFragment.getSongList();
		}

		return songList;
	}

	public void smoothScrollToPosition(int pos) {
		if (songListFragment != null) {
			songListFragment.smoothScrollToPosition(pos);
		}
	}

	public void showSongList(boolean show) {
		if (songListFragment != null) {
			songListFragment.showSongList(show);
		}
	}

	public void setPlaylistTitle(MoodPlaylist pl) {
		if (songListFragment != null) {
			songListFragment.setPlaylistTitle(pl);
		}
	}

	public void setLoading(boolean loading) {
		if (songListFragment != null) {
			songListFragment.setLoading(loading);
		}
	}

	public void hideWaitAnimation() {
		if (isActive) {
			OurLogger.info(TAG, "hideWaitAnimation()");

			// Visibility changes must run on the UI thread; the views are looked up only when the
			// runnable runs, through the base lookup that tries the fragment before the activity.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.wait_animation).setVisibility(View.INVISIBLE);
					findViewById(R.id.wait_animation).refreshDrawableState();
				}
			});
		}
	}

	public void onNewPlaylistLoaded(int listMethod) {
		if (songListFragment != null) {
			songListFragment.onNewPlaylistLoaded(listMethod);
		}
	}

	public void nowPlayingChanged(MusicMachineService musicService) {
		if (songListFragment != null) {
			songListFragment.nowPlayingChanged(musicService);
		}
	}

	public void playlistChanged(MusicMachineService musicService) {
		if (songListFragment != null) {
			songListFragment.playlistChanged(musicService);
		}
	}

	public void setNowPlayingIndex(MusicMachineService musicService, int id) {
		if (songListFragment != null) {
			songListFragment.setNowPlayingIndex(musicService, id);
		}
	}

	public void onNullPreview(MusicMachineService musicService, int id) {
		if (songListFragment != null) {
			songListFragment.onNullPreview(musicService, id);
		}
	}

	public void onPreviewDownloadStarted(MusicMachineService musicService,
			int id) {
		if (songListFragment != null) {
			songListFragment.onPreviewDownloadStarted(musicService, id);
		}
	}

	/**
	 * When the MusicMachineService connects, set the MusicMachineService object to this songlist.
	 * 
	 * @param musicService
	 */
	public void setMusicService(MusicMachineService musicService) {
		if (songListFragment != null) {
			songListFragment.setMusicService(musicService);
		}
	}

	public void setAlbumArt(String gnid) {
		if (songListFragment != null) {
			songListFragment.setAlbumArt(gnid);
		}
	}
}
