/*
 * Coordinates the app's activities, the three view controllers (mood grid, song list and music
 * player) and the two services for mood analysis and music playback, as one lazily created shared
 * instance. Activities report their lifecycle through the onActivity* methods. The controller
 * tracks which activities are started or stopped, registers its broadcast receivers with them,
 * requests both services from the application on start, and releases them when the last activity
 * stops unless music is playing. Grid taps and analysis progress arrive as broadcast intents, are
 * turned into mood IDs and grid counts, and are routed to showSongListForMood. That method opens a
 * song list as an activity on phones or as a fragment on tablets. The last grid mode, screen and
 * mood are kept in a private preferences file through the prefs wrappers, so the next launch can
 * restore them.
 */
package com.brilavex.moodid.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.brilavex.commerce.SevenDigital;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.GNMetadataLocalizer;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.mediamodel.Song;
import com.brilavex.mediamodel.ThreeStateDataModels;
import com.brilavex.moodid.FbManager;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.activities.AboutActivity;
import com.brilavex.moodid.activities.HtmlActivity;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.MoodIDBaseActivity;
import com.brilavex.moodid.activities.SimilarListActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.fragments.AboutFragment;
import com.brilavex.moodid.fragments.HtmlFragment;
import com.brilavex.moodid.fragments.NetworkErrorDialogFragment;
import com.brilavex.moodid.fragments.NoSongsInMoodDialogFragment;
import com.brilavex.moodid.fragments.SettingsDialogFragment;
import com.brilavex.moodid.fragments.ShareDialogFragment;
import com.brilavex.moodid.fragments.SimilarContextMenuDialogFragment;
import com.brilavex.moodid.fragments.SongListFragment;
import com.brilavex.moodid.fragments.ToastDialogFragment;
import com.brilavex.moodid.fragments.TrackMissingErrorDialogFragment;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.OurLogger;
import com.brilavex.utils.Region;
import com.brilavex.views.AnimationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Silences the lint suggestion to use SparseArray for the Integer-keyed HashMaps that count mood
 * visits below.
 */
@SuppressLint("UseSparseArrays")
public class MoodIDController implements MusicMachineService.Listener {
	
	/**
	 * Log tag used by the OurLogger calls throughout this class.
	 */
	public static final String 				TAG = "MoodIDController";
	/**
	 * Sentinel compared by reference in initViewControllers; passing it for a slot unbinds that
	 * view controller and marks it inactive instead of attaching a real fragment.
	 */
	public static final Fragment DISABLE = new Fragment();
	
	public static final int DIALOG_FILTER = 3;
	/**
	 * Dialog ID passed to activity.showDialog when a SHOW_ERROR broadcast reports a changed
	 * library while no indexing is running.
	 */
	public static final int DIALOG_LIBRARY_CHANGED_ERROR = 4;
	
	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static volatile MoodIDController mInstance = null; 
	/**
	 * Set in onActivityCreated and cleared after one use in onActivityStarted, so the view
	 * controllers' onCreate runs once per created activity, after the activity has started and the
	 * receiver is registered.
	 */
	private boolean callViewControllersOnCreateAfterOnStart = false;
	
	/**
	 * Read when the mood service connects: if true and the service is not indexing,
	 * finishProfiling is called to close the previous profiling run.
	 */
	public static boolean FINISH_PROFILING_ON_SERVICE_CONNECTED = false;
	
	private SharedPreferences mPrefs;
	/**
	 * Last playlists shown for each grid mode; showSongListForMood reuses one without a new query
	 * when its mood ID equals the requested mood.
	 */
	private MoodPlaylist curDiscoverPlaylist;
	private MoodPlaylist curLibraryPlaylist;
	
	/**
	 * Query type and argument of the last uncached Discover request, replayed when the cached
	 * Discover playlist is reopened.
	 */
	private String lastVisitedDiscoverQueryArg;
	private int lastVisitedDiscoverQueryType;
	
	/**
	 * Stays null until checkCountryCode finds a non-empty code, so the region lookup is repeated
	 * on each resume until one is known.
	 */
	private String sapiCountryCode = null;
	/**
	 * Defaults to true, so Discover stays enabled until a country code is known and checked
	 * against the supported list.
	 */
	private boolean isDiscoverEnabled = true;
	
	/**
	 * Loaded from the autostartPlaylist preference when the first activity starts; when true, a
	 * song without a preview is skipped automatically.
	 */
	private boolean isAutostartPlaylist = false;
	/**
	 * Set only after the no-network dialog has actually been shown, so
	 * showDialogOnceIfNetworkUnavailable shows it at most once per controller.
	 */
	private boolean hasShownNoNetworkDialog = false;

	/**
	 * Volatile so a flip started on one thread is seen by checks on another thread.
	 */
	private volatile boolean isFlipTransitioning = false;
	
	/**
	 * Current activity, replaced by setActivity; most delegating methods below dereference it, so
	 * they need setActivity to have been called first.
	 */
	public MoodIDBaseActivity activity = null;
	
	/** List of activities that have been started (onStart has been called, onStop is not called) */
	protected volatile ArrayList<MoodIDBaseActivity> startedActivities = new ArrayList<MoodIDBaseActivity>();
	
	/** List of all activities that have been stopped (onStop has been called, onStart is not called) */
	protected volatile ArrayList<MoodIDBaseActivity> stoppedActivities = new ArrayList<MoodIDBaseActivity>();
	
	/**
	 * One receiver object shared by all activities; each started activity registers it and
	 * unregisters it when stopped.
	 */
	private ActivityBroadcastReceiver mBroadcastReceiver = null;
	
	/**
	 * Holds GRID_MODE_CHILL (My Library) or GRID_MODE_HEATMAP (Discover); it is -1 until
	 * onActivityCreated reads or creates the lastVisitedGridMode preference.
	 */
	private volatile int GRID_MODE = -1;
	/**
	 * Created in startServices; onActivityResult forwards to it, so it must exist before a
	 * Facebook result arrives.
	 */
	private FbManager mFbMgr = null;
	
	private SongListController songListController = null;
	private MoodGridController moodGridController = null;
	/**
	 * Set and cleared by the service listener callbacks and polled from a worker thread in
	 * analyzeLibrary, hence volatile.
	 */
	private volatile MoodMachineService mMoodService = null;
	/**
	 * Non-null from the service request until disconnection; onActivityStopped releases the mood
	 * service only while this is set.
	 */
	private MoodIDMoodServiceListener mMoodServiceListener = null;
	
	/**
	 * Visit counts per mood ID, split by grid mode (My Library or Discover) and grid level (simple
	 * or detailed); recordMoodClick fills them and getMostVisitedMood reads them, and they live
	 * only in memory.
	 */
	private Map<Integer, Integer> 				moodsVisitedMyLibrarySimple = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> 				moodsVisitedMyLibraryDetailed = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> 				moodsVisitedDiscoverSimple = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> 				moodsVisitedDiscoverDetailed = new HashMap<Integer, Integer>();
	/**
	 * Created with no looper argument, so runnables posted by showSongListForMood run on the
	 * looper of the thread that first called getInstance.
	 */
	private Handler 							handler = new Handler();
	
	private MusicPlayerController musicPlayerController = null;
	/**
	 * Set and cleared by MoodIDMusicServiceListener; volatile for the same cross-thread reads as
	 * the mood service.
	 */
	private volatile MusicMachineService mMusicService = null;
	/**
	 * Non-null once the music service has been requested; onActivityStopped only runs its
	 * keep-or-release step while this is set.
	 */
	private MoodIDMusicServiceListener mMusicServiceListener = null;
	
	/**
	 * True from the first created or started activity until no activity is left; the activity
	 * broadcast receiver ignores all intents while it is false.
	 */
	boolean isActive = false;
	
    // Intent Handling
    IntentFilter intentFilter = new IntentFilter();
    
    /**
     * Registered in onActivityResumed and unregistered in onActivityPaused, so connectivity
     * changes are handled only while an activity is in the foreground.
     */
    private NetworkStatusBroadcastReceiver networkStatusReceiver = new NetworkStatusBroadcastReceiver();
    IntentFilter networkStatusIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Marks analysis that was cut off by network loss or by the mood service disconnecting;
	 * startMusicAnalysis consumes it to resume with startProfiling instead of a full reindex.
	 */
	boolean restartMusicAnalysis = false;
	
	/**
	 * Read from the isTablet resource; chooses fragments within the current activity on tablets
	 * and separate activities on phones.
	 */
	private boolean isTablet = false;
	
    /**
     * Runs once through getInstance; it builds the three view controllers, the actions the
     * activity receiver listens for, and the country-code check.
     */
    private MoodIDController()
    {
    	// Create the view controllers
    	this.moodGridController = new MoodGridController(this);
    	this.songListController = new SongListController(this);
    	this.musicPlayerController = new MusicPlayerController(this);
        
	    // Each action added below is matched by name in ActivityBroadcastReceiver.onReceive.
	    mBroadcastReceiver = new ActivityBroadcastReceiver();
	    intentFilter.addAction("UPDATE_MOOD_MAP");
	    intentFilter.addAction("SHOW_ERROR");
	    intentFilter.addAction("REINDEX_LIBRARY");
	    intentFilter.addAction("REINIT_SERVICES");
	    intentFilter.addAction("SET_TITLE");
	    intentFilter.addAction("MOODMAP_BITMAP_AVAILABLE");
	    intentFilter.addAction("LIB_UPDATE_GRID_COUNT");
	    intentFilter.addAction("DIS_UPDATE_GRID_COUNT");
	    intentFilter.addAction("SIM_UPDATE_GRID_COUNT");
	    intentFilter.addAction("GRID_SELECTED");
	    intentFilter.addAction("INTENT_LAUNCH_COMMERCE_ACTIVITY");
	    intentFilter.addAction("NOTIFY_LIBRARY_CHANGED");
	    intentFilter.addAction("SCROLL_TO_NEXT_SONG");
	    intentFilter.addAction("NOTIFICATION_INTENT_DISCOVER_ALBUM");
	    
	    // No activity is set yet at construction, so setDiscoverEnabled skips the view controllers
	    // and only the country code and Discover flag are stored.
	    checkCountryCode();
    }
    
    /**
     * Called by NetworkStatusBroadcastReceiver; losing the network while indexing sets the restart
     * flag, and the next reconnect resumes the analysis through analyzeLibrary.
     */
    protected void onNetworkStateChanged(boolean isConnected) {
		if (isConnected) {
			// If we're reconnecting to the network and we have a queued indexing request, 
			// we should resume scanning.
			if (mMoodService != null && mMoodService.wasScanInterrupted()) {
				// A scan stopped by the service itself also counts as interrupted, so it is
				// resumed even when this controller saw no disconnect.
				restartMusicAnalysis = true;
			}
			
			// If we're reconnecting to the network and we've just restarted the app
			// without fully running the analysis from the last app session, restart
			// the music analysis.
			if (restartMusicAnalysis) {
				// analyzeLibrary checks connectivity again and binds the mood service if needed
				// before calling startMusicAnalysis.
				analyzeLibrary();
			}
		}
		else {
			// Only flags a restart; nothing is stopped here, so the service is left to handle the
			// lost connection itself.
			if (mMoodService != null && (mMoodService.isCurrentlyIndexing() || mMoodService.wasScanInterrupted())) {
				restartMusicAnalysis = true;
			}
		}
    }
    
    public MoodPlaylist getCurDiscoverPlaylist() {
    	return curDiscoverPlaylist;
	}
	public void setCurDiscoverPlaylist(MoodPlaylist curPlaylist) {
		this.curDiscoverPlaylist = curPlaylist;
	}

	public MoodPlaylist getCurLibraryPlaylist() {
    	return curLibraryPlaylist;
	}
	public void setCurLibraryPlaylist(MoodPlaylist curPlaylist) {
		this.curLibraryPlaylist = curPlaylist;
	}

    /**
     * Passes the same activity to the three view controllers so all of them act on the activity
     * currently in front.
     */
    public void setActivity(MoodIDBaseActivity activity) {
    	OurLogger.info(TAG, "setActivity() " + activity);
    	this.activity = activity;
    	this.moodGridController.setActivity(activity);
    	this.songListController.setActivity(activity);
    	this.musicPlayerController.setActivity(activity);
    }
    
    public Activity getActivity() {
    	return activity;
    }
    
    /**
     * Lazily creates the controller; any caller, including the static getGridMode, may be the one
     * that builds it.
     */
    public static MoodIDController getInstance() {
    	if (mInstance == null) {
    		mInstance = new MoodIDController();
    	}
    	
    	return mInstance;
    }

    public MusicMachineService getMusicService() {
    	return mMusicService;
    }
    
    public MoodMachineService getMoodService() {
    	return mMoodService;
    }
    
    /**
     * The wrappers from here to sendBroadcast forward to the current activity and need a non-null
     * activity.
     */
    public Application getApplication() {
    	return this.activity.getApplication();
    }
    
    
    /** 
     * Forwarded to the application context.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
		// Uses the application context, so preference access works even before any activity has
		// been set.
		return MoodIDApplication.getAppContext().getSharedPreferences(name, mode);
    }
    
    /**
     * Activity-scoped preferences, a different store from the MoodIDPrefs file used by the prefs*
     * wrappers.
     */
    public SharedPreferences getPreferences(int mode) {
    	return activity.getPreferences(mode);
    }
    
    public Resources getResources() {
    	return activity.getResources();
    }
    
    public AssetManager getAssets() {
    	return activity.getAssets();
    }
    
    public View findViewById(int viewId) {
    	return activity.findViewById(viewId);
    }
    
    public String getString(int resId) {
    	return activity.getString(resId);
    }
    
    public Context getBaseContext() {
    	return activity.getBaseContext();
    }
    
    public Context getApplicationContext() {
    	return activity.getApplicationContext();
    }
    
    public String getLocalClassName() {
    	return activity.getLocalClassName();
    }
    
    public void runOnUiThread(Runnable runner) {
    	activity.runOnUiThread(runner);
    }
    
    public void sendBroadcast(Intent i) {
    	activity.sendBroadcast(i);
    }
    
    
    // Wrappers for preferences storage/retrieval in the MoodID preferences file
    
    /**
     * Query whether a key exists in the MoodID preferences file
     * @param key MoodID preference key to check
     * @return true if the key exists in the preferences file, false otherwise
     */
    public boolean prefsContains(String key) {
    	// Each prefs wrapper opens the MoodIDPrefs file on first use, so any of them may be the
    	// first call.
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	return mPrefs.contains(key);
    }
    
    /**
     * Given a key, retrieve the corresponding int value from the
     * stored preferences file. If the key is not found, the given default value is returned.
     * @param key		The MoodID preference key to retrieve value from
     * @param defValue	Default value to return in case the key is not found
     * @return The key-value if found, otherwise the default value provided by defValue.
     */
    public int prefsGetInt(String key, int defValue) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	return mPrefs.getInt(key, defValue);
    }
    
    /**
     * Store an int value with the corresponding key in MoodID's preferences file.
     * @param key MoodID preference key to use.
     * @param data MoodID preference value
     */
    public void prefsPutInt(String key, int data) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	// commit writes to disk synchronously on the calling thread before returning, so the value
    	// is persisted when the method returns.
    	mPrefs.edit().putInt(key, data).commit();
    }
    
    /**
     * Given a key, retrieve the corresponding boolean value from the
     * stored preferences file. If the key is not found, the given default value is returned.
     * @param key		The MoodID preference key to retrieve value from
     * @param defValue	Default value to return in case the key is not found
     * @return The key-value if found, otherwise the default value provided by defValue.
     */
    public boolean prefsGetBoolean(String key, boolean defValue) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	return mPrefs.getBoolean(key, defValue);
    }
    
    /**
     * Store a boolean value with the corresponding key in MoodID's preferences file.
     * @param key MoodID preference key to use.
     * @param data MoodID preference value
     */
    public void prefsPutBoolean(String key, boolean data) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	mPrefs.edit().putBoolean(key, data).commit();
    }
    
    /**
     * Given a key, retrieve the corresponding String value from the
     * stored preferences file. If the key is not found, the given default value is returned.
     * @param key		The MoodID preference key to retrieve value from
     * @param defValue	Default value to return in case the key is not found
     * @return The key-value if found, otherwise the default value provided by defValue.
     */
    public String prefsGetString(String key, String defValue) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	return mPrefs.getString(key, defValue);
    }
    
    /**
     * Store a string value with the corresponding key in MoodID's preferences file.
     * @param key MoodID preference key to use.
     * @param data MoodID preference value
     */
    public void prefsPutString(String key, String data) {
    	if (mPrefs == null) {
        	mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
    	}
    	mPrefs.edit().putString(key, data).commit();
    }
    
    // ********************************************************************************
    // *************************  Activity-centric Callbacks  **************************
    // ******************************************************************************** 

	public void onActivityCreated(MoodIDBaseActivity act, Bundle savedInstanceState) {
    	// Marks the controller active before anything else so broadcasts arriving during startup
    	// are not dropped.
    	OurLogger.info(TAG, "onActivityCreated() " + act);
    	isActive = true;
    	
    	// On first launch the key is missing, so the mode defaults to My Library and is written
    	// back so later reads find it.
    	if (prefsContains("lastVisitedGridMode")) {
    		GRID_MODE = prefsGetInt("lastVisitedGridMode", -1);
    	} 
    	else {
    		GRID_MODE = MoodGridController.GRID_MODE_CHILL;
			prefsPutInt("lastVisitedGridMode", GRID_MODE);
    	}
    	
		// Reloaded per created activity because the resource value depends on the current device
		// configuration.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// Defers viewControllersOnCreate to onActivityStarted, where the receiver is registered
		// before the view controllers are created.
		callViewControllersOnCreateAfterOnStart = true;
	}
	
	/** Called when an activity is started */
	public void onActivityStarted(MoodIDBaseActivity act) {
		OurLogger.info(TAG, "onActivityStarted() " + act);
		isActive = true;

		// Runs whenever no other activity is started, which covers the first launch and a return
		// from the background.
		if (startedActivities.size() == 0) {
			setupFonts();
			
			((MoodIDApplication)getApplication()).getApplicationSettingsController().setHeatMap(false);
			
			isAutostartPlaylist = prefsGetBoolean("autostartPlaylist", false);
			
			// Cover-art and metadata localization data are loaded on a background thread so
			// activity start is not blocked by the file reads.
			new Thread() {
				@Override
				public void run() {
					CoverArt.initData();
					GNMetadataLocalizer.initFromCsv(MoodIDApplication.getAppContext());
				}
			}.start();
		}

		// The contains checks move the activity between the two lists and keep each activity in a
		// list at most once.
		if (stoppedActivities.contains(act)) {
			stoppedActivities.remove(act);
		}

		if (!startedActivities.contains(act)) {
			startedActivities.add(act);
		}
		
		// The same receiver may be registered with several started activities at once; each
		// registration is removed in onActivityStopped.
		act.registerReceiver(mBroadcastReceiver, intentFilter);
		
		// Only the first start after onActivityCreated runs viewControllersOnCreate; later
		// restarts of the same activity skip it.
		if (callViewControllersOnCreateAfterOnStart) {
		    viewControllersOnCreate();
		    callViewControllersOnCreateAfterOnStart = false;
		}
		
		moodGridController.onStart();
		musicPlayerController.onStart();
		songListController.onStart();
		
		// startServices requests only the services that are not connected yet, so repeated starts
		// do not bind twice.
		startServices();
		
	}
	
	/** Called when an activity is stopped */
	public void onActivityStopped(MoodIDBaseActivity act) {
		OurLogger.info(TAG, "onActivityStopped() " + act);
		if (startedActivities.contains(act)) {
			startedActivities.remove(act);
		}
		if (!stoppedActivities.contains(act)) {
			stoppedActivities.add(act);
		}
		
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered
		// with this activity; the exception is ignored so stopping always finishes.
		try {
			act.unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e) {
		}
			
		// The last started activity has stopped, so the app is in the background and the services
		// are kept or released.
		if (startedActivities.size() == 0) {
			if (prefsContains("lastVisitedGridMode")) {
	    		GRID_MODE = prefsGetInt("lastVisitedGridMode", -1);
	    	} 
			
			// Loading counts as playing so a track still being buffered keeps the service alive.
			boolean musicIsPlaying = (mMusicService != null && (mMusicService.isPlaying() || mMusicService.isLoading()));
			
			if (mMusicServiceListener != null) {
				if (musicIsPlaying) {
					// While music plays the service is moved to the foreground instead of being
					// released, so playback continues in the background.
					mMusicService.runServiceInForeground();
				} else {
					((MoodIDApplication) getApplication()).releaseMusicService(mMusicServiceListener);
				}
			}
			
			if (mMoodServiceListener != null) {
				// The mood service is kept while music plays and released together with the music
				// service otherwise.
				if (!musicIsPlaying) {
					((MoodIDApplication) getApplication()).releaseMoodService();
				}
			}
		}
	}
	
	/** Called when an activity is destroyed */
	public void onActivityDestroyed(MoodIDBaseActivity act) {
		
		OurLogger.info(TAG, "onActivityDestroyed() " + act);
		
		if (startedActivities.contains(act)) {
			startedActivities.remove(act);
		}
		if (stoppedActivities.contains(act)) {
			stoppedActivities.remove(act);
		}

		// Cleanup runs only when no activity is left in either list, which is when the controller
		// becomes inactive.
		if (startedActivities.size() == 0 &&
				stoppedActivities.size() == 0) {
			isActive = false;
			
    		if (songListController != null) {
    			if (songListController.getSongList() != null) {
	    			if (songListController.getSongList().getAdapter() != null) {
		    			// The adapter is reset so the next song list starts empty; the cast
		    			// expects the song list to use a PlaylistAdapter.
		    			PlaylistAdapter adapter = (PlaylistAdapter)songListController.getSongList().getAdapter();
		    			adapter.reset();
	    			}
    			}
    		}
    		
    		// Cover-art data is saved before its thumbnail cache is released, so cached art
    		// survives the next launch.
    		CoverArt.saveData();
    		CoverArt.releaseThumbnailCache();
    		GNMetadataLocalizer.releaseData();
    		    
    		if (mMoodService != null) {
    			// Lets the mood service finish analysis work before the view controllers are
    			// destroyed.
    			mMoodService.analysisFinalCleanup();
    		}
		
    		if (this.moodGridController != null) {
    			this.moodGridController.onDestroy();
    		}
    		if (this.musicPlayerController != null) {
    			this.musicPlayerController.onDestroy();
    		}
    		if (this.songListController != null) {
    			this.songListController.onDestroy();
    		}
		}
	}

	/** Called when an activity is paused */
	public void onActivityPaused(MoodIDBaseActivity act) {
		OurLogger.info(TAG, "onActivityPaused() " + act);
    	this.moodGridController.onPause();
    	this.musicPlayerController.onPause();
    	this.songListController.onPause();
    	
		// Pairs with the registration in onActivityResumed so each pause removes the one
		// registration made at resume.
		act.unregisterReceiver(networkStatusReceiver);
	}
	
	/** Called when an activity is resumed from the paused state */
	public void onActivityResumed(MoodIDBaseActivity act) {
		OurLogger.info(TAG, "onActivityResumed() " + act);
		// The stored mode is read back and passed through setGridMode, which also pushes it to the
		// grid view.
		if (prefsContains("lastVisitedGridMode")) {
    		GRID_MODE = prefsGetInt("lastVisitedGridMode", -1);
    	} 
		
		setGridMode(this.GRID_MODE);
		// Retries the region lookup when no country code has been obtained yet.
		checkCountryCode();
		
		// Resume view controllers
    	this.moodGridController.onResume();
    	this.musicPlayerController.onResume();
    	this.songListController.onResume();
    	
		// Work interrupted while the app was paused is resumed when the app comes back.
		if (mMoodService != null && mMoodService.wasScanInterrupted()) {
			restartMusicAnalysis = true;
		}
		
		if (restartMusicAnalysis) {
			analyzeLibrary();
		}
		
		// Registered last, after the resume work is done, so connectivity broadcasts see the
		// resumed state.
		act.registerReceiver(networkStatusReceiver, networkStatusIntentFilter);
	}
    
    /**
     * Does nothing while offline; the restart flag stays as it is, so a later reconnect or resume
     * can try again.
     */
    public void analyzeLibrary() {
    	// Don't start music analysis if not connected to the network
    	if (isNetworkConnected()) {
	    	// The mood service is not bound yet, so it is requested and a worker thread waits for
	    	// the connection before starting analysis.
	    	if (mMoodService == null) {
	    		startServices();
	    		new Thread() {
	    			@Override
	    			public void run() {
	    				long startMillis = System.currentTimeMillis();
	    				long curMillis = System.currentTimeMillis();
	    				// Wait at most 30 seconds for the bind to services to succeed
	    				while (mMoodService == null && (curMillis - startMillis) < 30000L) {
	    					try {
								Thread.sleep(500);
								curMillis = System.currentTimeMillis();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    				}
	    				
	    				if (mMoodService != null) {
	    					// Runs on the worker thread, not on the UI thread.
	    					startMusicAnalysis();
	    				}
	    			}
	    		}.start();
	    	} else {
	    		startMusicAnalysis();
	    	}
    	}
    }
    
    /**
     * Requires a bound mood service; the restart flag picks resume over a full reindex and is
     * cleared once used.
     */
    protected void startMusicAnalysis() {
    	// We either restart the analysis or start analysis for the first time
		if (restartMusicAnalysis) {
			mMoodService.startProfiling();
			restartMusicAnalysis = false;
		} else {
			mMoodService.triggerReIndex();
		}
    }

	/**
	 * Needs a current activity to get the ConnectivityManager service.
	 */
	public boolean isNetworkConnected() {
		
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		try {
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception is caught and the method returns false.
			isConnected = connectivityManager.getActiveNetworkInfo().isConnected();
		}
		catch (Exception e) {
		}
		return isConnected;
	}
    
    // ********************************************************************************
    // *************************  MoodIDApplication Callbacks  *************************
    // ******************************************************************************** 

    public void showDialogOnceIfNetworkUnavailable() {
    	// The flag is set only when the dialog is shown, so a first call while online does not
    	// prevent a later dialog while offline.
    	if (!hasShownNoNetworkDialog) {
    		if (!isNetworkConnected()) {
    			showNoNetworkErrorDialog();
    			hasShownNoNetworkDialog = true;
    		}
    	}
    }
    
    /**
     * Marks whether a flip transition between activities is in progress.
     */
    public void setFlipTransitioning(boolean isTransitioning) {
    	isFlipTransitioning = isTransitioning;
    }
    
    public boolean isFlipTransitioning() {
    	return isFlipTransitioning;
    }

    // ******************************************************************************** 
    // ***********************   MusicService - Callbacks  ***************************
    // ******************************************************************************** 
    
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Hardware keys go to the music player controller, which returns whether it handled the
	    // key.
	    return musicPlayerController.onKeyDown(keyCode, event);
    }
	
	/**
	 * Does nothing while the music service is unbound.
	 */
	public void playNextSong() {
    	if (mMusicService != null) {
    		mMusicService.jumpToNext();
    	}
    }
    
    public void playPreviousSong() {
    	if (mMusicService != null) {
    		mMusicService.jumpToPrevious();
    	}
    }
    
    public boolean isAutostartPlaylist() {
    	return isAutostartPlaylist;
    }
    
    public void setAutostartPlaylist(boolean autostart) {
    	isAutostartPlaylist = autostart;
    }
    
    /**
     * Uses the region's cached code if present; otherwise it asks Region to load it and applies
     * the code in the callback, which may run after this method returns.
     */
    protected void checkCountryCode() {
		if (sapiCountryCode == null) {
    		String regionCountryCode = Region.getCountryCode();
    		// A null or empty code leaves the Discover flag at its current value.
    		if (regionCountryCode != null && !regionCountryCode.equals("")) {
    			setCountryCode(regionCountryCode);
    		}
    		else {
    			Region.loadRegion(new Region.RegionLoadedCallback() {
					@Override
					public void regionLoaded() {
		    			String countryCode = Region.getCountryCode();
		    			if (countryCode != null && !countryCode.equals("")) {
		    				setCountryCode(countryCode);
		    			}
					}
				});
    		}
    	}
    }
    
    /**
     * Stores the code, recomputes the Discover flag and pushes it to the view controllers.
     */
    protected void setCountryCode(String countryCode) {
    	sapiCountryCode = countryCode;
    	isDiscoverEnabled = isDiscoverEnabled(sapiCountryCode);
    	setDiscoverEnabled(isDiscoverEnabled);
    }
    
    public boolean isDiscoverEnabled() {
    	return isDiscoverEnabled;
    }
    
    /**
     * Compares after uppercasing, so "gb" becomes "GB" and enables Discover; any code outside
     * these seven, such as "IT", disables it.
     */
    protected boolean isDiscoverEnabled(String countryCode) {
    	countryCode = countryCode.toUpperCase();
		return countryCode.equals("US") || countryCode.equals("DE") || countryCode.equals("GB")
				|| countryCode.equals("FR") || countryCode.equals("NL") || countryCode.equals("ES")
				|| countryCode.equals("CA");
    }
    
    /**
     * View controller updates are posted to the UI thread of the current activity; with no
     * activity set they are skipped.
     */
    protected void setDiscoverEnabled(final boolean enabled) {
    	if (activity != null) {
        	activity.runOnUiThread(new Runnable() {
        		public void run() {
        			moodGridController.setDiscoverEnabled(enabled);
    		    	musicPlayerController.setDiscoverEnabled(enabled);
    		    	songListController.setDiscoverEnabled(enabled);
        		}
        	});
    	}
    }
    
    // ******************************************************************************** 
    // *************************  Public Controller methods  **************************
    // ******************************************************************************** 
	
	public MoodGridController getMoodGridController() {
		return moodGridController;
	}
	public SongListController getSongListController() {
		return songListController;
	}
	public MusicPlayerController getMusicPlayerController() {
		return musicPlayerController;
	}
    /**
     * Restores the last screen and grid mode; while offline it falls back to the mood grid in My
     * Library mode. For example, a stored screen 1 with Discover while offline becomes screen 0
     * with My Library and launches the grid.
     */
    public void showFirstScreen() {
    	isTablet = getResources().getBoolean(R.bool.isTablet);
    	// Screen 0 is the mood grid and 1 the song list, as recorded by the launch methods.
    	int lastVisitedScreen = prefsGetInt("lastVisitedScreen", 0);
    	int lastVisitedState = prefsGetInt("lastVisitedGridMode", MoodGridController.GRID_MODE_CHILL);
    	
    	OurLogger.info(TAG, "showFirstScreen(): screen: " + getScreenName(lastVisitedScreen) + ", state: " + getGridModeName(lastVisitedState));
    	
    	// If we're not connected to the network, restore the default last visited screen and gridmode.
    	if (!isNetworkConnected()) {
    		OurLogger.info(TAG, "showFirstScreen(): Network unavailable. Overriding with MoodGrid / MyLibrary");
    		lastVisitedScreen = 0;
    		lastVisitedState = MoodGridController.GRID_MODE_CHILL;
    	}
    	
    	setGridMode(lastVisitedState);
    	
    	switch (lastVisitedScreen) {
	    	case 0:
	    		launchMoodGridActivity();
	    		break;
	    	case 1:
	    		// Tablets show the song list as a fragment beside the grid, so a stored song-list
	    		// screen opens the grid activity.
	    		if (!isTablet) {
	    			showSongListForLastVisitedMood();
	    		} else {
	    			launchMoodGridActivity();
	    		}
	    		break;
    	}
    }
    
    /**
     * Disable all of the ViewControllers from receiving user and application events.
     */
    public void disableViewControllers() {
    	// Used to release all three fragments, for example while no screen is bound.
    	initViewControllers(MoodIDController.DISABLE, MoodIDController.DISABLE, MoodIDController.DISABLE);
    }
    
    /**
     * Put each ViewController in an active or inactive state by setting their relative
     * Fragments.
     * @param moodGrid Fragment to which MoodGridController should bind.
     * @param songList Fragment to which SongListController should bind.
     * @param musicPlayer Fragment to which MusicPlayerController should bind.
     */
    public void initViewControllers(Fragment moodGrid, Fragment songList, Fragment musicPlayer) {
    	// Compared by reference, so only the DISABLE instance disables a controller; a null
    	// fragment still marks the controller active with no fragment.
    	if (moodGrid != MoodIDController.DISABLE) {
        	moodGridController.setFragment(moodGrid);
        	moodGridController.setActive(true);
    	} else {
        	moodGridController.setFragment(null);
        	moodGridController.setActive(false);
    	}
    	if (songList != MoodIDController.DISABLE) {
    		songListController.setFragment(songList);
    		songListController.setActive(true);
    	} else {
    		songListController.setFragment(null);
    		songListController.setActive(false);
    	}
    	if (musicPlayer != MoodIDController.DISABLE) {
    		musicPlayerController.setFragment(musicPlayer);
    		musicPlayerController.setActive(true);
    	} else {
    		musicPlayerController.setFragment(null);
    		musicPlayerController.setActive(false);
    	}
    }

    // ******************************************************************************** 
    // *************************     ViewController Callbacks    *************************
    // ******************************************************************************** 

    private void viewControllersOnCreate() {
    	// Each view controller is created before the click listeners are attached, as
    	// setupClickListeners expects.
    	moodGridController.onCreate();
    	songListController.onCreate();
    	musicPlayerController.onCreate();
    	setupClickListeners();
    }
    
    public void startServices() {
	    // A new listener is created for each request, replacing the previous one in the field.
	    if (mMusicService == null) {
	    	mMusicServiceListener = new MoodIDMusicServiceListener();
	    	OurLogger.debug(TAG, "startServices(): musicService is null, requesting.");
	        ((MoodIDApplication)this.getApplication()).requestMusicService(mMusicServiceListener);
	    }
	    
	    if (mMoodService == null) {
	    	mMoodServiceListener = new MoodIDMoodServiceListener();
	        ((MoodIDApplication)this.getApplication()).requestMoodService(mMoodServiceListener);
	    }
	    
	    // FbManager is created once and kept for the life of the controller.
	    if (mFbMgr == null) {
	    	mFbMgr = new FbManager(this);
	    }
    }
	//  ******************************************************************************
    //  ************************** Public getters ************************************
    //  ******************************************************************************
	
	public static int getGridMode() {
		// Static shortcut that may create the controller on first use.
		return getInstance().GRID_MODE;
	}

	public static boolean isProfiling() {
		return MoodGridController.isProfiling();
	}
	
    // ********************************************************************************
    // *****************************  User Interface  *********************************
    // ******************************************************************************** 
    
    private void setupFonts() {
    }
    

    private void setupClickListeners() {
    	moodGridController.setOnClickListeners();
    	songListController.setOnClickListeners();
    	musicPlayerController.setOnClickListeners();
    }

	/**
	 * Only the two known modes have names; any other value yields an empty string, which is used
	 * only in log lines.
	 */
	public String getGridModeName(int gridMode) {
		String stateName = "";
    	switch (gridMode) {
    		case MoodGridController.GRID_MODE_CHILL:
    			stateName = "Library";
    			break;
    		case MoodGridController.GRID_MODE_HEATMAP:
    			stateName = "Discover";
    			break;
    	}
    	return stateName;
    }

	/**
	 * Names for the lastVisitedScreen values used in logs; unknown values yield an empty string.
	 */
	public String getScreenName(int screen) {
		String screenName = "";
    	switch (screen) {
    		case 0:
    			screenName = "MoodGrid";
    			break;
    		case 1:
    			screenName = "SongList";
    			break;
    	}
    	return screenName;
    }
    
    /**
     * All grid-mode changes go through here so the field, the stored preference and the grid view
     * stay in step.
     */
    public void setGridMode(int gridMode) {
        OurLogger.info(TAG, "setGridMode() to " + getGridModeName(gridMode));
        this.GRID_MODE = gridMode;
        prefsPutInt("lastVisitedGridMode", GRID_MODE);
        moodGridController.setGridType(gridMode);
    }
    
    /**
	 * Launch the Song List Activity.
	 * 
	 * @param showWaitAnimation
	 *            Tells SongList activity whether or not to show a wait
	 *            animation as soon as the activity is drawn. Not necessary if
	 *            we already know the playlist. True if we should show the
	 *            animation, false if not.
	 * @param clearTop
	 *            Whether the new activity clears the activities above it.
	 * @param songlistType
	 *            Specify whether the playlist is for My Library mood, discover
	 *            mood, or similar (Library, Discover, or Similar)
	 * @param queryType
	 *            Specify which contentAPI query should be ran.
	 * @param queryArg
	 *            String argument to pass to ContentAPI. Will either be a mood
	 *            ID or a GN ID depending on queryType.
	 */
	public void launchSongListActivity(boolean showWaitAnimation, boolean clearTop, int songlistType, int queryType, String queryArg) {
		// Convenience overload that treats the playlist as not cached.
		launchSongListActivity(showWaitAnimation, clearTop, songlistType, queryType, queryArg, false);
	}
	
    /**
     * Launch the Song List Activity.
     * @param showWaitAnim Tells SongList activity whether or not to show a wait
     * animation as soon as the activity is drawn. Not necessary if we already
     * know the playlist. True if we should show the animation, false if not.
     * @param clearTop Whether the new activity clears the activities above it.
     * @param songlistType Specify whether the playlist is for
     * My Library mood, discover mood, or similar
     * @param queryType Specify which contentAPI query should be ran.
     * @param queryArg String argument to pass to ContentAPI. Will either be a 
     * mood ID or a GN ID depending on queryType.
     * @param playlistIsCached Whether the playlist is already cached.
     */
    public void launchSongListActivity(boolean showWaitAnim, boolean clearTop, int songlistType, int queryType, String queryArg, boolean playlistIsCached) {
    	Activity act = this.getActivity();
    	View v = null;
    	
    	OurLogger.info(TAG, "launchSongListActivity(): sending Intent to SongListActivity");
    	
    	// Records the song list as the last screen so showFirstScreen can reopen it.
    	prefsPutInt("lastVisitedScreen", 1);
    	
    	// Compares exact classes, so subclasses of these activities do not match.
    	boolean curActivityIsMoodGrid = act.getClass().equals(MoodIDActivity.class);
    	boolean curActivityIsSongList = act.getClass().equals(SongListActivity.class);
    	// Type 2 is a Similar list; types 0 (My Library) and 1 (Discover) open the regular song
    	// list.
    	boolean newActivityIsSongList = (songlistType != 2);
    	
        Intent i;
        // clearTop forces SongListActivity even for a Similar list; otherwise a Similar list opens
        // SimilarListActivity. For example, discoverSimilar passes clearTop false and type 2, so
        // SimilarListActivity is launched.
        if (clearTop || newActivityIsSongList) {
            i = new Intent(act, SongListActivity.class);
        } else {
        	i = new Intent(act, SimilarListActivity.class);
        }
        	
        if (showWaitAnim) {
        	i.putExtra("EXTRA_SHOW_WAIT_ANIMATION", true);
        }

        if (clearTop) {
        	// Clear-top with single-top brings back an existing SongListActivity on the back stack
        	// instead of stacking a new one.
        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        
        if (playlistIsCached) {
        	i.putExtra("SONGLIST_IS_CACHED", true);
        }
        
        i.putExtra("SONGLIST_TYPE", songlistType);
        i.putExtra("SONGLIST_QUERY_TYPE", queryType);
        i.putExtra("SONGLIST_QUERY_ARG", queryArg);
        
        // Discover and Similar lists carry the artist and title text from the shared data store
        // for their title.
        if (songlistType == 2 || songlistType == 1) {
        	ThreeStateDataModels dataStore = ThreeStateDataModels.getInstance();
        	String artistAndTitle = dataStore.getArtistTitleMash();
        	i.putExtra("artistAndTitle", artistAndTitle);
        }
        
		// When the current layout has a flip view and the grid is showing, the flip animation
		// starts the activity; otherwise the activity is started directly.
		v = act.findViewById(activity.getFlipViewId());
		if (v != null) {
			if (curActivityIsMoodGrid) {
				// The grid shows a screenshot in place of its OpenGL window while the flip runs.
				moodGridController.showScreenshotInsteadOfOGLWindow();
		        AnimationFactory.flipActivityOut(v, AnimationFactory.FlipDirection.LEFT_RIGHT, 300, act, i, true);
			} else {
				act.startActivity(i);
				if (clearTop || newActivityIsSongList) {
					// Finishes the current activity unless both the current and new screens are
					// song lists. For example, SimilarListActivity opening a My Library list is
					// finished, while SongListActivity opening another song list with clear-top is
					// kept and reused.
					if (!curActivityIsSongList || !newActivityIsSongList) {
						act.finish();
					} 
				}
			}
		} else {
	        act.startActivity(i);
	        if (clearTop || newActivityIsSongList) {
	        	if (!curActivityIsSongList || !newActivityIsSongList) {
	        		act.finish();
	        	} 
	        }
		}
    }
    
    /**
     * Tablet path; a cached playlist skips the wait animation.
     */
    public void launchSongListFragment(int songlistType, int queryType, String queryArg, boolean playlistIsCached) {
    	
        Bundle args = new Bundle();
        if (!playlistIsCached) {
        	args.putBoolean("EXTRA_SHOW_WAIT_ANIMATION", true);
        }
        args.putInt("SONGLIST_TYPE", songlistType);
        args.putInt("SONGLIST_QUERY_TYPE", queryType);
        args.putString("SONGLIST_QUERY_ARG", queryArg);
        if (playlistIsCached) {
        	args.putBoolean("SONGLIST_IS_CACHED", true);
        }
        
        SongListFragment frag = new SongListFragment();
        frag.setArguments(args);
        
        if (activity != null) {
        	if (songlistType == 0 ||
        			songlistType == 1) {
        		// My Library and Discover lists pop the whole back stack so they replace whatever
        		// list is shown.
        		activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	}
        	// Only Similar lists are added to the back stack, so Back returns to the mood list
        	// they came from.
        	boolean addToBackstack = (songlistType == 2) ? true : false;
        	activity.injectSongListFragment(frag, addToBackstack);
        }
    }

    public void launchMoodGridActivity() {
    	Activity act = this.getActivity();
    	
    	OurLogger.info(TAG, "launchMoodGridActivity(): sending Intent to launch MoodIDActivity");

    	// Both list activities count as a song list here, so either one can flip back to the grid.
    	boolean curActivityIsSongList = act.getClass().equals(SongListActivity.class) || 
    		act.getClass().equals(SimilarListActivity.class);

    	// On tablets the stored screen is not changed.
    	if (!isTablet) {
	    	prefsPutInt("lastVisitedScreen", 0);
    	}
    	
        Intent i = new Intent(act, MoodIDActivity.class);
        // Clear-top with single-top returns to an existing grid activity instead of creating
        // another.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        View v = act.findViewById(activity.getFlipViewId());
        
        // Clears the song list's loading state before leaving it.
        songListController.setLoading(false);
        
        // With a flip view, screenshots of the song list and grid are prepared so both sides of
        // the flip show content; otherwise the grid is started and the current activity finished.
        if (curActivityIsSongList && v != null) {
        	songListController.captureSongListScreenshot();
        	moodGridController.setShowMoodGridScreenshotOnTransition(true);
        	AnimationFactory.flipActivityOut(v, AnimationFactory.FlipDirection.RIGHT_LEFT, 300, act, i, true);
        } else {
        	act.startActivity(i);
        	act.finish();
        }
    }
    
    /**
     * Tablets place the help page in the song list container with a back-stack entry; phones open
     * HtmlActivity with the page and a title.
     */
    public void showHelp() {
    	if (isTablet) {
    		activity.showTabletTitle(false);
    		HtmlFragment htmlFragment = new HtmlFragment();
    		Bundle args = new Bundle();
    		args.putString("url", "help.html");
    		htmlFragment.setArguments(args);
    		activity.getSupportFragmentManager().beginTransaction()
    			.replace(R.id.songlist_fragment_container, htmlFragment, "HelpFragment")
    			.addToBackStack(null)
    			.commit();
    	} else {
	    	Intent i = new Intent();
	    	
	    	i.setClass(activity, HtmlActivity.class);
	    	i.putExtra("url", "help.html");
	    	i.putExtra("title", activity.getResources().getString(R.string.app_menu_help));
	    	activity.startActivity(i);
    	}
    }
    
    /**
     * Same split as showHelp: a back-stacked fragment on tablets and AboutActivity on phones.
     */
    public void showAbout() {
    	if (isTablet) {
    		activity.showTabletTitle(false);
    		AboutFragment aboutFragment = new AboutFragment();
    		activity.getSupportFragmentManager().beginTransaction()
    			.replace(R.id.songlist_fragment_container, aboutFragment, "AboutFragment")
    			.addToBackStack(null)
    			.commit();
    	} else {
	    	Intent i = new Intent();
	    	i.setClass(activity, AboutActivity.class);
	    	activity.startActivity(i);
    	}
    }
    
    // ********************************************************************************
    // ***********************   MusicService - Callbacks  ****************************
    // ******************************************************************************** 
    
    /**
     * Callback from MusicMachineService - called
     * from MusicMachineService when its playlist
     * has changed.
     */
    @Override
	public void playlistChanged(MusicMachineService musicService) {
		OurLogger.info(TAG, "playlistChanged()");
		songListController.playlistChanged(musicService);
    }
    
    @Override
	public void onPreviewDownloadStarted(MusicMachineService service, int songIndex) {
    	songListController.onPreviewDownloadStarted(service, songIndex);
    }
    
    @Override
    public void onNullPreview(MusicMachineService service, int songIndex) {
    	songListController.onNullPreview(service, songIndex);
    	// With autostart on, a song without a preview is skipped so playback keeps going through
    	// the list.
    	if (isAutostartPlaylist()) {
    		playNextSong();
    	}
    }

    
    @Override
    public void playbackStateChanged(MusicMachineService musicService) {
    	// The MusicMachineService callbacks below forward to the song list or player controller
    	// that shows the affected state.
    	musicPlayerController.playbackStateChanged();
    }
    
    @Override
	public void volumeChanged(MusicMachineService musicService) {
    	musicPlayerController.volumeChanged();
    }
    
    @Override
    public void setNowPlayingIndex(MusicMachineService service, int playlistIndex) {
    	songListController.setNowPlayingIndex(service, playlistIndex);
    }
    
    @Override
    public void nowPlayingChanged(MusicMachineService service) {
    	songListController.nowPlayingChanged(service);
    }
    
    public void changeGridTitleWithMoodID(int moodId) {
    	moodGridController.changeGridTitleWithMoodID(moodId);
    }
    
    /**
     * Level 1 reads the localized simple mood words and level 2 the detailed ones; an unknown mood
     * ID or any other level returns an empty string.
     */
    public String getMoodName(int moodId) {
        String moodName = "";
        switch(moodGridController.getMoodGridLevel()) {
        case 1:
        	MoodGridEnums.MoodWordSimple simpMood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(moodId);
        	if (simpMood != null) {
        		moodName = simpMood.getWord();
        	}
            break;
        case 2:
        	MoodGridEnums.MoodWordDetail detMood = MoodGridEnums.getDetailedMoodWordMap().get(moodId);
        	if (detMood != null) {
        		moodName = detMood.getWord();
        	}
            break;
        }
        return moodName;
    }
    
    /**
     * Try to update the mood grid counts for whichGrid with the values in the
     * given Bundle, b.
     * @param b Payload from intent containing grid count data
     * @param whichGrid Whether we are updating mood grid map in My Library mode
     * or in Discover mode.
     * @return True if the bundle had the data necessary to update
     * the mood grid count, false if not.
     */
    public boolean tryIncrementGridCount(Bundle b, int whichGrid) {
    	boolean incrementedAMood = false;
    	// Both coordinates must be present; they are passed to the grid as given, with no range
    	// check here.
    	if (b != null && b.containsKey("GridX") && b.containsKey("GridY")) {
            int x = b.getInt("GridX");
            int y = b.getInt("GridY");
            moodGridController.incrementGridCount(x, y, whichGrid);
            incrementedAMood = true;
    	}
    	return incrementedAMood;
    }
    
    /**
     * Try to set totalSongsToProcess if provided to do so from the given b.
     * @param b Payload from intent containing the total song count
     * @return True if the bundle had all of the data needed, false otherwise.
     */
    public boolean trySetTotalSongs(Bundle b) {
    	boolean setTotalSongs = false;
    	// Both the flag key and the count must be present; setting the total also stops the grid's
    	// circle animation.
    	if (b != null && b.containsKey("setTotalSongsToProcess") &&
    			b.containsKey("TotalSongsToProcess")) {
    		int totalSongs = b.getInt("TotalSongsToProcess");
    		moodGridController.setTotalSongsToProcess(totalSongs);
    		moodGridController.stopAnimatingCircles();
    		setTotalSongs = true;
    	}
    	return setTotalSongs;
    }
    
    // ********************************************************************************
    // ***********************    MoodGrid Interaction     ****************************
    // ******************************************************************************** 
    
    /**
     * Return mood ID mood user last selected on MoodID grid for current connected mode.
     * @return Mood ID that user last selected for the current app state connected mode.
     */
    public int getLastVisitedMood() {
    	// The key follows the stored grid mode; an unknown mode falls back to the My Library key,
    	// and -1 means no mood has been visited.
    	int lastState = prefsGetInt("lastVisitedGridMode", MoodGridController.GRID_MODE_CHILL);
    	String key = "lastVisitedMoodMyLibrary";
    	
    	switch (lastState) {
	    	case MoodGridController.GRID_MODE_CHILL:
	    		key = "lastVisitedMoodMyLibrary";
	    		break;
	    	case MoodGridController.GRID_MODE_HEATMAP:
	    		key = "lastVisitedMoodDiscover";
	    		break;
    	}
    	
    	return prefsGetInt(key, -1);
    }
    
    public int getMostVisitedMoodMyLibrarySimple() {
    	return getMostVisitedMood(moodsVisitedMyLibrarySimple);
    }
    public int getMostVisitedMoodMyLibraryDetailed() {
    	return getMostVisitedMood(moodsVisitedMyLibraryDetailed);
    }
    public int getMostVisitedMoodDiscoverSimple() {
    	return getMostVisitedMood(moodsVisitedDiscoverSimple);
    }
    public int getMostVisitedMoodDiscoverDetailed() {
    	return getMostVisitedMood(moodsVisitedDiscoverDetailed);
    }
    
    /**
     * Linear scan keeping the mood with the strictly highest count, so ties keep whichever comes
     * first in HashMap iteration order. For example, {3:2, 7:5, 9:5} may return 7 or 9, and an
     * empty or null map returns 0.
     */
    protected int getMostVisitedMood(Map<Integer, Integer> visitsMap) {
    	int mostVisitedMood = 0;
    	int mostVisitedCount = 0;
    	
    	if (visitsMap == null || visitsMap.isEmpty()) {
    		return 0;
    	}
    	
    	Set<Integer> moods = visitsMap.keySet();
    	if (moods.isEmpty()) {
    		return 0;
    	}
    	
    	for (Integer m : moods) {
    		// Counts are never null because recordMoodClick only stores values of one or more.
    		int visits = visitsMap.get(m);
    		if (visits > mostVisitedCount) {
    			mostVisitedCount = visits;
    			mostVisitedMood = m;
    		}
    	}
    	
    	return mostVisitedMood;
    }
    
    /**
     * Switch to Discover mode and show the song list for the given mood.
     * @param moodId Mood to discover
     */
    public void switchGridModeAndDoDiscover(final int moodId) {
    	// The mood is stored before the tab switch so Discover state already names this mood.
    	prefsPutInt("lastVisitedMoodDiscover", moodId);
    	// Switches to Discover mode through setGridMode, so GRID_MODE is HEATMAP when the delayed
    	// step below runs.
    	handleTabButtonClicked(1);
		changeGridTitleWithMoodID(moodId);
		if (activity != null) {
			// Keeps the action bar's navigation selection in step with the Discover tab.
			activity.getSupportActionBar().setSelectedNavigationItem(1);
		}
        // The background step only sleeps 500 ms; onPostExecute then runs on the UI thread to
        // record the visit and open the list.
        new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected Void doInBackground(Void... params) {
        		try {
        			Thread.sleep(500);	// Give the UI a chance to redraw as discover
					
				} catch (Exception e) {
				}
				return null;
        	}
        	
        	@Override
        	protected void onPostExecute(Void result) {
    			recordMoodClick(moodId);
    			// Reads GRID_MODE at run time, which is Discover after the tab switch above.
    			showSongListForMood(moodId, GRID_MODE);
        	}
        }.execute();
    }
    
    public void recordMoodClick(int moodId) {
		Map<Integer, Integer> visitsMap = null;
		// Level 2 is the detailed grid; the map is chosen by the current grid mode, and any other
		// mode records nothing.
		boolean isDetailed = (getMoodGridController().getMoodGridLevel() == 2);
		switch (GRID_MODE) {
		case MoodGridController.GRID_MODE_CHILL:
			if (isDetailed) {
				visitsMap = moodsVisitedMyLibraryDetailed;
			} else {
				visitsMap = moodsVisitedMyLibrarySimple;
			}
			break;
		case MoodGridController.GRID_MODE_HEATMAP:
			if (isDetailed) {
				visitsMap = moodsVisitedDiscoverDetailed;
			} else {
				visitsMap = moodsVisitedDiscoverSimple;
			}
			break;
		}
		
		if (visitsMap != null) {
			int visits = 0;
			Integer visitsL = visitsMap.get(moodId);
			if (visitsL != null) {
				visits = visitsL;
			}
			
			// A first visit stores 1, so every stored count is at least one.
			visits++;
			visitsMap.put(moodId, visits);
		}
    }
    
    public void showSongListForLastVisitedMood() {
    	showSongListForMood(getLastVisitedMood(), GRID_MODE);
    }
    
    /**
     * Nothing happens unless the mood service is bound, because the Discover path needs its
     * playlists.
     */
    public void showSongListForMood(final int moodId, final int gridMode) {
		
		// handler posts the request asynchronously on the UI thread
		if (mMoodService != null) {
			
			// If we're in Discover mode and unconnected, pop up a network error dialog
			if (gridMode != MoodGridController.GRID_MODE_CHILL && !isNetworkConnected()) {
				showNoNetworkErrorDialog();
			} else {
				// The launch is posted to the handler, so it runs after the current broadcast or
				// click handling has returned.
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				
				    	// Set wait text with MoodID. 
				    	changeGridTitleWithMoodID(moodId);
				    	boolean showLoadingAnimation = false;
				        switch (gridMode) {
					        case MoodGridController.GRID_MODE_CHILL:
							    {
							    	boolean animate = true;
							        // Stores the mood so getLastVisitedMood and
							        // showSongListForLastVisitedMood can reopen it.
							        prefsPutInt("lastVisitedMoodMyLibrary", moodId);
									
							        // Stop grabbing any Discover result if it is loading
									mMoodService.cancelOutstandingDiscoverRequest();
							        boolean playlistIsCached = false;
									// Check to see if there's a cached playlist for this moodId.
							        if (curLibraryPlaylist != null && curLibraryPlaylist.getMoodId() == moodId) {
										playlistIsCached = true;
										
										if (isTablet) {
											// Query type 5 with the mood ID as text loads this
											// mood's library list.
											launchSongListFragment(0, 
					        						5, 
					        						"" + moodId, playlistIsCached);
										} else {
											// For a cached list the transition shows screenshots
											// of the existing list and player instead of a loading
											// animation.
											songListController.setShowSongListScreenshotOnTransition(true);
											musicPlayerController.setShowPlayerScreenshotOnTransition(true);
				    			            launchSongListActivity(showLoadingAnimation, animate, 
											        0, 
				    			            		5, 
				    			            		"" + moodId, playlistIsCached);
										}
				                    } else {
				                        // An uncached load drops old thumbnails before the new
				                        // list fetches its own.
				                        CoverArt.releaseThumbnailCache();
				                        
				                        if (isTablet) {
				                            launchSongListFragment(0, 
				                            		5, 
				                            		"" + moodId, playlistIsCached);
				                        } else {
					                    	// The overload used here passes playlistIsCached as
					                    	// false.
					                    	songListController.setShowLoadingAnimationOnTransition(true);
							            	launchSongListActivity(showLoadingAnimation, animate, 
											        0, 
							            			5, 
							            			"" + moodId);
				                        }
							        }
							    }
							    break;
					        case MoodGridController.GRID_MODE_HEATMAP:
					        {
								boolean animate = true;
					        	
						        prefsPutInt("lastVisitedMoodDiscover", moodId);
						        if (activity != null) {
						        	// Hides the tablet title before the Discover list appears.
						        	activity.showTabletTitle(false);
						        }
						        boolean playlistIsCached = false;
								// Check to see if there's a cached playlist for this moodId.
						        if (curDiscoverPlaylist != null && curDiscoverPlaylist.getMoodId() == moodId) {
									playlistIsCached = true;

						            if (isTablet) {
						            	launchSongListFragment(1, 
						            			lastVisitedDiscoverQueryType, lastVisitedDiscoverQueryArg, playlistIsCached);
						            } else {
										songListController.setShowSongListScreenshotOnTransition(true);
										musicPlayerController.setShowPlayerScreenshotOnTransition(true);
						            	launchSongListActivity(false, animate, 
			            			            1, 
				            				    lastVisitedDiscoverQueryType, 
				            				    lastVisitedDiscoverQueryArg, playlistIsCached);
						            }
						        } else {
						            CoverArt.releaseThumbnailCache();
						            // Defaults to query type 3 with the mood ID, used when no seed
						            // song ID can be found.
						            String query = "" + moodId;
		                        	int queryType = 3;
		                        	// Try to grab some proper seed data to feed into SAPI.
		                        	if (mMoodService != null) {
		                        		MoodPlaylist newList = mMoodService.getMoodPlaylistByMoodId(moodId);
		                        		if (newList != null) {
		                        			if (newList.size() > 0) {
					                            // Choose a random song in our mood.
					                            int rand = (int) (Math.random() * newList.size());
					                            Song song = newList.get(rand);
					                            if (song != null) {
					                            	// The content ID is preferred and the GN ID is the
					                            	// fallback; a non-empty ID switches the query to
					                            	// type 4 seeded by that song.
					                            	String gnId = song.getContentId();
					                            	if (gnId == null || gnId.length() == 0) {
					                            		gnId = song.getGNId();
					                            	}
					                            	if (gnId != null && gnId.length() > 0) {
					                            		queryType = 4;
		                            					query = gnId;
					                            	}
					                            }
			                        		}
		                        		}
		                        		
		                        		showLoadingAnimation = true;
							        
							        	ThreeStateDataModels dataStore = ThreeStateDataModels.getInstance();
							        	// Records the Discover mood in the shared data store for
							        	// the screen that loads the list.
							        	dataStore.setDiscoverMoodId(moodId);
							        
						            	// Saved so a later cached reopen of this mood can reuse
						            	// the same query.
						            	lastVisitedDiscoverQueryType = queryType;
						            	lastVisitedDiscoverQueryArg = query;
						            	if (isTablet) {
						            		launchSongListFragment(1, queryType, query, false);
						            	} else {
						            		launchSongListActivity(showLoadingAnimation, animate, 
								            	1, 
								            	queryType,
								            	query);
						            	}
		                        	}
						        }
						        break;
					        }
				        }
				    }
				});
			}
		}
    }
    
    /**
     * The intent has no GridX, GridY or total-song keys, so the LIB_UPDATE_GRID_COUNT handler
     * processes nothing incrementally and regenerates the whole heat map from the mood service.
     */
    public void updateHeatMap() {
    	OurLogger.info(TAG, "updateHeatMap(): sending intent requesting update of MyLibrary heat map.");
		Intent i = new Intent();
		i.setAction("LIB_UPDATE_GRID_COUNT");
		i.putExtra("oneShot", true);
		i.putExtra("grid_mode", MoodGridController.GRID_MODE_CHILL);
		// Sent through the application context; it is handled only while an activity has the
		// receiver registered and the controller is active.
		getApplicationContext().sendBroadcast(i);
    }
    
    // ********************************************************************************
    // **********************    Facebook Interaction     ****************************
    // ******************************************************************************** 

    public FbManager getFbManager() {
    	return mFbMgr;
    }
    
    // ********************************************************************************
    // ***********************   MusicService Interaction  ****************************
    // ******************************************************************************** 
    
    public void showSongDetails() {
		musicPlayerController.showSongDetails();
    }

    
    // ********************************************************************************
    // ***********************     Error Handling          ****************************
    // ******************************************************************************** 
    
    public void onFacebookPostError() {
    	// Both Facebook results are reported with a toast dialog using the default dismiss
    	// interval.
    	showToastDialog(getResources().getString(R.string.fb_error_msg));
    }
    
    public void onFacebookPostSuccess() {
    	showToastDialog(getResources().getString(R.string.fb_success_msg));
    }
    
    // ********************************************************************************
    // *****************************      Dialogs        ******************************
    // ******************************************************************************** 
    
    public void showSettingsDialog() {
        // The dialog methods below build a fragment and its argument Bundle and pass both to
        // showDialogFragment.
        DialogFragment newFragment = SettingsDialogFragment.getInstance();
        showDialogFragment(newFragment, null);
    }

    public void showShareDialog(Bundle moodGrid) {
        DialogFragment newFragment = ShareDialogFragment.newInstance();
        showDialogFragment(newFragment, moodGrid);
    }
    
    /**
     * Shown only when Discover is enabled and the music service is bound; errors while reading the
     * playlist or song are logged and nothing is shown.
     */
    public void showSimilarContextMenuForNowPlaying() {
    	if (isDiscoverEnabled()) {
    		if (mMusicService != null) {
    			Song s = null;
    			int songlistType = -1;
    			try {
    				songlistType = mMusicService.getPlaylist().getPlaylistType();
    				s = mMusicService.getNowPlaying();
    			} catch (Exception e) {
    				OurLogger.error(TAG, "Error getting now playing track from service.", e);
    			}

    			if (s != null) {
	    			String artist = s.getArtist();
	    			String album = s.getAlbum();
	    			String track = s.getTitle();
	    			String gnId = s.getGNId();
	    			showSimilarContextMenu(artist, album, track, gnId, songlistType);
    			}
    		}
    	}
    }
    
    /**
     * Packs the song details and list type into the Bundle the context-menu dialog reads.
     */
    public void showSimilarContextMenu(String artist, String album, String track, String gnId, int songlistType) {
    	if (isDiscoverEnabled()) {
	        DialogFragment newFragment = SimilarContextMenuDialogFragment.newInstance();
	    	Bundle b = new Bundle();
	    	b.putString("artist", artist);
	    	b.putString("album", album);
	    	b.putString("song", track);
	    	b.putString("gnId", gnId);
	    	b.putInt("songlistType", songlistType);
	        showDialogFragment(newFragment, b);
    	}
    }
    
    public void showToastDialog(String toastText) {
    	showToastDialog(toastText, -1);
    }
    
    public void showNoSongsInMoodDialog(int moodId) {
    	String moodName = getMoodName(moodId);
    	
        String toastText = getResources().getString(R.string.no_songs_in_mood_fmt);
        // The mood name is inserted into the localized format string; an unknown mood gives an
        // empty name.
        toastText = String.format(toastText, moodName);
        
		DialogFragment newFragment = NoSongsInMoodDialogFragment.newInstance();
		Bundle b = new Bundle();
		
		b.putString("toast_text", toastText);
		// The no-songs dialog dismisses after 10000 ms.
		b.putInt("toast_dismiss_interval", 10000);
		b.putInt("mood_id", moodId);
		showDialogFragment(newFragment, b);
    }
    
    public void showToastDialog(String toastText, int dismissInterval) {
    	
        DialogFragment newFragment = ToastDialogFragment.newInstance();
    	Bundle b = new Bundle();
        
        b.putString("toast_text", toastText);
        // -1 means no dismiss interval key is sent, so the toast dialog uses its own default.
        if (dismissInterval != -1) {
        	b.putInt("toast_dismiss_interval", dismissInterval);
        }
        showDialogFragment(newFragment, b);
    }
    
    public void showSDCardRemovedErrorDialog() {
    	showTrackMissingErrorDialog(getResources().getString(R.string.sdcard_missing_text));
    }
    
    public void showTrackMissingErrorDialog() {
    	showTrackMissingErrorDialog(null);
    }
    
    public void showTrackMissingErrorDialog(String errorText) {
        DialogFragment newFragment = TrackMissingErrorDialogFragment.newInstance();
    	Bundle b = new Bundle();
    	// With null text no error_text key is set, so the dialog falls back to its own message.
    	if (errorText != null) {
    		b.putString("error_text", errorText);
    	}
        showDialogFragment(newFragment, b);
    }
    
    public void showNoNetworkErrorDialog() {
    	showNetworkErrorDialog(getResources().getString(R.string.no_network_text));
    }
    
    public void showNetworkErrorDialog() {
    	showNetworkErrorDialog(null);
    }

    public void showNetworkErrorDialog(String errorText) {
        DialogFragment newFragment = NetworkErrorDialogFragment.newInstance();
    	Bundle b = new Bundle();
    	if (errorText != null) {
    		b.putString("error_text", errorText);
    	}
        showDialogFragment(newFragment, b);
    }
   
    /**
     * Every dialog uses the tag "dialog", so at most one is tracked at a time; a shown dialog of a
     * different class is removed and the change goes on the back stack, while one of the same
     * class is left in place.
     */
    public void showDialogFragment(DialogFragment fragment, Bundle args) {
    	String tag = "dialog";
    	FragmentTransaction ft = activity.getSupportFragmentManager()
    			.beginTransaction();
    	Fragment prev = activity.getSupportFragmentManager()
    			.findFragmentByTag(tag);
    	
    	try {
	    	if (prev == null || prev.getClass() != fragment.getClass()) {
	    		if (prev != null) {
	    			ft.remove(prev);
	    		}
	    		ft.addToBackStack(null);
	    	} 
    	} catch (IllegalStateException e) {
    		OurLogger.error(TAG, e.getMessage());
    	} catch (Exception e) {
    		OurLogger.error(TAG, e.getMessage());
    	} finally {
	    	try {
	    		if (args != null) {
	    			fragment.setArguments(args);
	    		}
	    		// show adds the fragment and commits the transaction; an IllegalStateException
	    		// from it is logged instead of thrown.
	    		fragment.show(ft, tag);
	    	} catch (IllegalStateException e) {
	    		OurLogger.error(TAG, "Show Fragment " + e.getMessage());
	    	}
    	}
    }
    
    /**
     * The grid supplies the mood ID for its current level and the bound mood service turns it into
     * display text.
     */
    public String getMostCommonLibraryMood() {
    	int gridLevel = moodGridController.getMoodGridLevel();
    	int moodID = moodGridController.getMostCommonLibraryMoodId(gridLevel);
    	return mMoodService.moodIDToDisplayString(moodID, gridLevel);
    }
    
    public String getMostCommonDiscoverMood() {
    	int gridLevel = moodGridController.getMoodGridLevel();
    	int moodID = moodGridController.getMostCommonDiscoverMoodId(gridLevel);
    	return mMoodService.moodIDToDisplayString(moodID, gridLevel);
    }
    
	/**
	 * Facebook authorization results come back through the activity and are forwarded to
	 * FbManager, which startServices creates.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass result back to facebook to be handled
		mFbMgr.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Compares with the stored grid mode rather than the field, and only changes mode, clearing
	 * the song list title, when the tab differs. Index 0 is My Library, 1 is Discover, and other
	 * indexes are ignored.
	 */
	public void handleTabButtonClicked(int index) {
    	int curState = prefsGetInt("lastVisitedGridMode", -1);
    	
    	switch (index) {
    	case 0:    		
    		if (curState != MoodGridController.GRID_MODE_CHILL) {
    			songListController.setPlaylistTitle(null);
        		OurLogger.info(TAG, "handleTabButtonClicked(): changing app state to: 0");
        		setGridMode(MoodGridController.GRID_MODE_CHILL);
    		}
    		break;
    	case 1:
    		if (curState != MoodGridController.GRID_MODE_HEATMAP) {
    			songListController.setPlaylistTitle(null);
        		OurLogger.info(TAG, "handleTabButtonClicked(): changing app state to: 1");
        		setGridMode(MoodGridController.GRID_MODE_HEATMAP);
    		}
    		break;
    	}
	}

	
	public void deleteMissingSongs() {
		if (mMoodService != null) {
			mMoodService.deleteMissingSongs();
		}
	}
	
	/**
	 * Offline shows the network dialog; online it stores "track - artist" as the list title and
	 * opens a Similar list (type 2) queried by GN ID (type 4).
	 */
	public void discoverSimilar(String artistName, String trackName, String gnId) {
		if (!isNetworkConnected()) {
			showNoNetworkErrorDialog();
		} else {
            ThreeStateDataModels dataStore = ThreeStateDataModels.getInstance();
			dataStore.setArtistTitleMash(trackName + " - " + artistName);
			if (isTablet) {
				if (activity != null) {
					activity.showTabletTitle(false);
				}
				launchSongListFragment(2, 4, gnId, false);
			} else {
				// Phones show the wait animation and open SimilarListActivity, because clearTop is
				// false.
				launchSongListActivity(true, false, 2, 4, gnId);
			}
		}
	}

	public void clearDiscoverGrid() {
		moodGridController.clearDiscoverGrid();
	}

	public void returnToNowPlayingPlaylist() {
		MoodPlaylist playing = (mMusicService != null) ? mMusicService.getPlaylist() : null;
		// Library (0) and Discover (1) lists are shown through their cached playlist, which is set
		// to the playing one. Similar lists (2) have no mood list to return to.
		if (playing != null && playing.getPlaylistType() != 2) {
			if (playing.getPlaylistType() == 0) {
				curLibraryPlaylist = playing;
			} else {
				curDiscoverPlaylist = playing;
			}
			showSongListForMood(playing.getMoodId(), playing.getPlaylistType());
		}
	}
	
	/**
	 * Returns null when the service is unbound, nothing is playing or the service throws.
	 */
	public String getNowPlayingArtist() {
		if (mMusicService != null) {
			Song s = null;
			try {
				s = mMusicService.getNowPlaying();
			} catch (Exception e) {
				OurLogger.error(TAG, "Error getting now playing track from service.", e);
			}
			if (s != null) {
				return s.getArtist();
			}
		}
		return null;
	}

	public String getNowPlayingTrack() {
		if (mMusicService != null) {
			Song s = null;
			try {
				s = mMusicService.getNowPlaying();
			} catch (Exception e) {
				OurLogger.error(TAG, "Error getting now playing track from service.", e);
			}
			if (s != null) {
				return s.getTitle();
			}
		}
		return null;
	}
	
	public boolean isSongDetailsVisible() {
		return musicPlayerController.isSongDetailsVisible();
	}
    
	/*****************************************
	 ************* SERVICE LISTENERS *****************
	 *****************************************/
	
    public class MoodIDMoodServiceListener implements MoodIDApplication.MoodServiceListener {

		/**
		 * On connect the service is given to the grid and song list, the title follows any playing
		 * playlist, leftover profiling is finished if flagged, and the heat map is refreshed.
		 */
		@Override
		public void onMoodServiceConnected(MoodMachineService moodService) {
		    OurLogger.debug("MoodService", "onMoodServiceConnected()");
		    mMoodService = moodService;
		    moodGridController.setMoodService(mMoodService);
		    songListController.setMoodService(mMoodService);
		    
		    if (mMusicService != null) {
		    	songListController.setPlaylistTitle(mMusicService.getPlaylist());
		    }
		    
		    // If we were profiling at the last bind, finish up.
		    if (FINISH_PROFILING_ON_SERVICE_CONNECTED &&
		    		!mMoodService.isCurrentlyIndexing()) {
				mMoodService.finishProfiling();
		    }
		    
		    // Rebuilds the My Library heat map now that the service can generate it.
		    updateHeatMap();
			
		}

		@Override
		public void onMoodServiceDisconnected(MoodMachineService moodService) {
		    
	        // If the service is still indexing, finish profiling and restart the analysis later.
		    OurLogger.debug("MoodService", "onMoodServiceDisconnected()");
	        // A disconnect during indexing closes the profiling run and flags a restart so
	        // analyzeLibrary resumes it later.
	        if (mMoodService != null && mMoodService.isCurrentlyIndexing()) {
				mMoodService.finishProfiling();
				restartMusicAnalysis = true;
	        }
			mMoodService = null;
			// Clearing the listener makes onActivityStopped skip the release and lets
			// startServices request a new binding.
			mMoodServiceListener = null;
		    moodGridController.setMoodService(null);
		    songListController.setMoodService(null);
		}
    	
    }
    
    public class MoodIDMusicServiceListener implements MoodIDApplication.MusicServiceListener {

		@Override
		public void onMusicServiceConnected(MusicMachineService musicService) {
    		mMusicService = musicService;
    		OurLogger.debug(TAG, "onMusicServiceConnected(); setting music service listener");
    		// Registers this controller as the service listener, so MusicMachineService callbacks
    		// reach the methods above.
    		mMusicService.setListener(MoodIDController.this);
    		musicPlayerController.setMusicService(mMusicService);
    		songListController.setMusicService(mMusicService);
    		
    		// A non-empty service already holds a playlist, so playlistChanged is replayed to fill
    		// the song list from it.
    		if (!mMusicService.isEmpty()) {
    			playlistChanged(mMusicService);
    			songListController.setPlaylistTitle(mMusicService.getPlaylist());
    		} else {
    			// No playing music to resume.
    			songListController.setMoodGridNotSelected();
    		}
    		
    		// Ensure the music player resumes timer updates.
    		musicPlayerController.resumeTimerUpdates();
		}

		@Override
		public void onMusicServiceDisconnected(MusicMachineService musicService) {
    		// An idle service hides its notification; one still playing or loading is kept in the
    		// foreground.
    		if (mMusicService != null) {
	    		if (!mMusicService.isPlaying() && !mMusicService.isLoading()) {
	    			mMusicService.hidePlayerNotification();
	    		} else {
		    		// Still playing or loading: keep the service running in the foreground.
    	            mMusicService.runServiceInForeground();
	    		}
    			
	    		OurLogger.debug(TAG, "onMusicServiceDisconnected(). Setting music service listener to NULL");
    			// The listener is detached before the reference is dropped so the service no
    			// longer calls into this controller.
    			mMusicService.setListener(null);
        	}
    		
    		musicPlayerController.stopTimerUpdates();
    		
    		musicPlayerController.setMusicService(null);
    		songListController.setMusicService(null);
    		mMusicService = null;
		}
    	
    }
    
    
    // ********************************************************************************
    // ***********************     Intent Handling        *****************************
    // ********************************************************************************
    
    private class ActivityBroadcastReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action name; the branches below assume the extras they read are
         * present.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Only handle broadcast intents while the controller is active.
        	if (isActive) {
	            String action = intent.getAction();
	            Bundle b;
	            int moodId;
	            int x, y;
	            
	            OurLogger.info(TAG, "onReceive(): intent = " + action);
	            
	    		// The heat map is refreshed only when the intent carries the visible key.
	    		if (action.equals("UPDATE_MOOD_MAP")) 
	    		{
	    			b = intent.getExtras();
	    			if (b != null && b.containsKey("visible")) {
	    				updateHeatMap();
	    			}
	            } else if (action.equals("INTENT_LAUNCH_COMMERCE_ACTIVITY")) {
	            	b = intent.getExtras();
	            	String qid = b.getString("COMMERCE_QUERY_STRING");
	            	SevenDigital.launch(getApplication().getApplicationContext(), qid);
	    		} else if (action.equals("MOODMAP_BITMAP_AVAILABLE")) {
	    			b = intent.getExtras();
	    			// The grid screenshot arrives as encoded image bytes and is decoded into a
	    			// Bitmap for the grid controller.
	    			final byte[] moodPhotoBytes = b.getByteArray("bitmapArray");
	    			final Bitmap moodPhotoBitmap = BitmapFactory.decodeByteArray(moodPhotoBytes, 0, moodPhotoBytes.length);
	    			moodGridController.setMoodGridScreenshot(moodPhotoBitmap);
	            } else if (action.equals("NOTIFY_LIBRARY_CHANGED")) {
	    			int curScreen = prefsGetInt("lastVisitedScreen", -1);
	            	if (GRID_MODE == MoodGridController.GRID_MODE_CHILL && curScreen == 1) {
	            		prefsGetInt("lastVisitedMoodMyLibrary", -1);
	            	}
	            	
				} else if (action.equals("REINIT_SERVICES")) { 
					// Tells the grid controller to stop hard when its profiling listener is null.
					moodGridController.hardStopWhenProfilingListenerIsNull();
				} else if (action.equals("REINDEX_LIBRARY")) { 
					b = intent.getExtras();
					// The clear key empties the database before the reindex; both calls need a
					// bound mood service.
					if (b.containsKey("clear")) {
						mMoodService.clearDatabase();
					}
					mMoodService.triggerReIndex();
				} else if (action.equals("SHOW_ERROR")) { 
					b = intent.getExtras();
					if (b.containsKey("error")) {
		            	// Error codes: 0 generic network error, 1 no network (also flags an
		            	// analysis restart), 2 activity dialog 1, 3 library changed, 4 SD card
		            	// removed.
		            	switch (b.getInt("error")) {
		            	case 0:
		            		showNetworkErrorDialog();
	            			break;
		            	case 1:
		                	// No network connectivity: bring up the network disconnect dialog.
	    	            	restartMusicAnalysis = true;
		            		showNoNetworkErrorDialog();
		            		break;
		            	case 2:
		            		activity.showDialog(1);
		            		break;
		            	case 3:
		            		// Display a dialog warning the user that their library
		            		// has changed.
		            		if (!mMoodService.isCurrentlyIndexing()) {
			            		// The library-changed dialog is posted to the UI thread and
			            		// skipped while indexing is running.
			            		runOnUiThread(new Runnable() {
			            			public void run() {
					            		activity.showDialog(DIALOG_LIBRARY_CHANGED_ERROR);
			            			}
			            		});
		            		}
		            		break; 
		            	case 4:
		            		showSDCardRemovedErrorDialog();
		            		break;
		            	default:
		            		OurLogger.warn(TAG, "Impossible error asked to display: " + b.toString());
		            		break;
		            	}
					}
					
				} else if (action.equals("SET_TITLE")) { 
					b = intent.getExtras();
					// Grid coordinates are turned into a mood ID at the current grid level to
					// retitle the grid.
					if (b.containsKey("GridX") && b.containsKey("GridY") && mMoodService != null) {
						moodId = mMoodService.gridToMoodId(b.getInt("GridX"), b.getInt("GridY"), getMoodGridController().getMoodGridLevel());
						changeGridTitleWithMoodID(moodId);
					}
					
				} else if (action.equals("GRID_SELECTED")) {
					b = intent.getExtras();
					if (b.containsKey("GridX") && b.containsKey("GridY") && mMoodService != null) {
						x = b.getInt("GridX", -1);
						y = b.getInt("GridY", -1);
						moodId = mMoodService.gridToMoodId(x, y, getMoodGridController().getMoodGridLevel());
			
						// Counts are looked up at x - 1 and y - 1, so broadcast coordinates are
						// one-based; GridX 1, GridY 1 reads cell (0, 0).
						int gridCount = moodGridController.getGridCount(x - 1, y - 1);
						int mostPopulatedMood = moodGridController.getMostCommonLibraryMoodId(getMoodGridController().getMoodGridLevel());
						
						// If we're in My Library, check if there are any songs in the library.
						// If we're not in My Library, only bother trying.
						boolean isMyLibrary = (GRID_MODE == MoodGridController.GRID_MODE_CHILL);
						// In My Library an empty library shows a 10-second toast and an empty cell
						// shows the no-songs dialog; Discover always proceeds to the list.
						if (isMyLibrary && mostPopulatedMood <= 0) { 
							// No songs indexed in the library
							showToastDialog(getResources().getString(R.string.no_songs_in_library), 10000);
						} else if (isMyLibrary && gridCount <= 0) { 
							// No library songs in the selected mood
							showNoSongsInMoodDialog(moodId);
						} else {
		    				recordMoodClick(moodId);
	
	                        showSongListForMood(moodId, GRID_MODE);
						}
					}
				} else if (action.equals("DIS_UPDATE_GRID_COUNT")) {
					b = intent.getExtras();
					// Discover counts are applied only while the grid is in Discover mode.
					if (b != null && GRID_MODE == MoodGridController.GRID_MODE_HEATMAP) 
					{
						tryIncrementGridCount(b, MoodGridController.GRID_MODE_HEATMAP);
						trySetTotalSongs(b);
					}
					
				} else if (action.equals("LIB_UPDATE_GRID_COUNT")) {
					b = intent.getExtras();
					boolean processed = false;
					if (b != null)
					{
						// The non-short-circuit or runs both updates; if neither applied, the full
						// heat map is regenerated, as updateHeatMap relies on.
						processed |= tryIncrementGridCount(b, MoodGridController.GRID_MODE_CHILL);
						processed |= trySetTotalSongs(b);
						
						if (processed == false) {
							int[][] map = mMoodService.generateHeatMap();
							moodGridController.setHeatMap(map, MoodGridController.GRID_MODE_CHILL);
						}
					}
					
				} else if (action.equals("SCROLL_TO_NEXT_SONG")) {
					// Scrolls the list to the index of the song now playing; this needs a bound
					// music service.
					songListController.smoothScrollToPosition(mMusicService.getNowPlayingIndex());
				} else if (action.equals("NOTIFICATION_INTENT_DISCOVER_ALBUM")) {
					b = intent.getExtras();
					String gnid = b.getString("gnid");
					// The song list gets the new album art, and the player is refreshed too when
					// the GN ID matches the song now playing.
					songListController.setAlbumArt(gnid);
					if (mMusicService != null && mMusicService.getNowPlaying() != null && 
							gnid.equals(mMusicService.getNowPlaying().getGNId())) {
						musicPlayerController.updateAlbumArt();
					}
				}
				
	        }
        }
    }
    
	/**
	 * Re-checks connectivity through ConnectivityManager on each broadcast instead of reading the
	 * intent's extras.
	 */
	public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// Check internet connection and notify the controller
		boolean connected = isNetworkConnected();
		onNetworkStateChanged(connected);
		OurLogger.info("Network Listener",
				"Network state changed: connected = " + connected);
	  }
	}
    
}
