/*
 * Runs a bound Android service that finds music in the device media store, queues the files the
 * song table lacks and sends them one at a time to a native SDK wrapper. Its result and failure
 * callbacks write each answer into the MoodDatabase song table, send the next queued file and
 * broadcast grid-count updates. It also runs discover queries on an AsyncTask and passes their
 * mapped moods to a DiscoverListener, builds mood playlists and 10 by 10 heat maps from the song
 * content provider, and fetches cover art on a thread gated by a one-permit semaphore. Failed and
 * completed paths persist in shared preferences as "|"-joined strings and are reset after fourteen
 * days. onCreate loads those lists and starts the first pass, while onBind registers the media
 * receivers, initialises the SDK and hands out LocalBinder.
 */
package com.brilavex.moodid.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.ListView;

import com.ixdavan.brilavex.DiscoverClientCallback;
import com.ixdavan.brilavex.IxdavanSDKManager;
import com.ixdavan.brilavex.IxdavanSDKRunner;
import com.ixdavan.brilavex.IxdavanTrackBundle;
import com.brilavex.discover.DiscoverClient;
import com.brilavex.discover.DiscoverData;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.CoverArtData;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.mediamodel.Song;
import com.brilavex.mediamodel.ThreeStateDataModels;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.models.FileListQueue;
import com.brilavex.moodid.models.IxdavanTrackBundleMap;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.utils.OurLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Implements both callback interfaces itself: the SDK manager reports identification results
 * through callbackWithStringArray, callbackWithBundleList and callbackWithFailure, and the
 * discover client reports query results through the similarBy callbacks and onNetworkError.
 */
@SuppressLint("UseSparseArrays")
public class MoodMachineService extends Service implements IxdavanSDKManager.SDKManagerCallback, DiscoverClientCallback
{
	private final static String	TAG									= "MoodMachineService";

	/**
	 * Holds one permit. AlbumArtThread takes it before each cover-art request, so a second request
	 * waits until the permit comes back; within this class the permit is returned only by
	 * stopAlbumArtRetrieval, and only when a thread is queued on it.
	 */
	public static final Semaphore	coverArtSemaphore	= new Semaphore(1);
	public static final String SET_SPLITTER_TOKEN = "|";
	/**
	 * String.split takes a regular expression, and a bare "|" there is an empty alternation that
	 * splits between every character, so the escaped form is used when reading joined values back.
	 */
	public static final String SET_SPLITTER_TOKEN_REGEXP = "\\|";

	// binder returned to clients in onBind
	private final IBinder					mBinder				= new LocalBinder();

	// instance of Ixdavan native SDK wrapper
	private IxdavanSDKManager		mIxdavanSDK	= new IxdavanSDKManager();

	// locale for native call
	private String								mLocale				= "US";

	// indicates if the scan was interrupted by network loss.
	protected boolean							mScanWasInterrupted	= false;
	/**
	 * True from startProfiling until finishProfiling; isCurrentlyIndexing reports it together with
	 * mIsWorking, so either flag alone marks the service as busy.
	 */
	protected boolean							mIsIndexingInBackground		= false;
	/**
	 * Guards reIndexSongs against starting a second media scan; it is set when a scan is triggered
	 * or a queue front is sent to the SDK, and cleared when a pass ends or finds nothing to do.
	 */
	protected boolean							mIsWorking			= false;

	// hooks for progress percentage and status string
	private int										mProgress			= -1;
	/**
	 * Read by the UI with mProgress; an empty string together with a progress of -1 marks that no
	 * pass is running.
	 */
	private String								mProgressString		= "";

	/**
	 * Paths still waiting for an SDK result in the current pass. Each result or failure callback
	 * removes its path, and the pass ends when the list is empty; only some accesses take
	 * fileListLock.
	 */
	private ArrayList<String> fileList = new ArrayList<String>();
	/**
	 * Receives at most the first 100 queued paths of each pass.
	 */
	private ArrayList<String> first100FileList = new ArrayList<String>();
	private Object fileListLock = new Object();

	/**
	 * Maps a file path to "path|mediaId|albumId|duration", for example
	 * "/sdcard/a.mp3|42|7|215000"; addResultToDB splits it back and uses it only when exactly four
	 * parts come out.
	 */
	private HashMap<String,String> cursorInfoMap = new HashMap<String,String>();

	/**
	 * NUM_FILES_ITR counts callbacks received in a pass and NUM_FILES_TO_DO is the queue size used
	 * as the progress denominator; all four counters are zeroed at the start of each pass that
	 * finds a network.
	 */
	private int NUM_FILES_ITR = 0;
	private int	NUM_FILES_TO_DO	= 0;
	private int	NUM_FILES_SUCCESS	= 0;
	private int	NUM_FILES_FAILED	= 0;
	
	/**
	 * Media store cursor of the current pass; identifyFileAndAddToDB reads its position and
	 * updateProgress its row count.
	 */
	private Cursor	androidDBCursor;
	/**
	 * Set by clearDatabase and consumed once by the next identification pass that gets a media
	 * cursor.
	 */
	private boolean cleanDatabase;

	private ScanFinishedIntentReceiver mIntentReceiver;
	private mediaMountedIntentReceiver mIntentMountReceiver;
	private mediaUnMountedIntentReceiver mIntentUnMountReceiver;
	
	/**
	 * Files sent to the SDK in order. Only the front is in flight at a time; the result and
	 * failure callbacks dequeue it and send the new front.
	 */
	private FileListQueue mFileQueue;
	private final Object fileQueueLock = new Object();
	
	/**
	 * Paths that failed identification while the network was up; they are taken out of the queue
	 * of later passes. Null until loaded from preferences or first needed.
	 */
	private Set<String> mFailedFileList = null;
	/**
	 * Paths whose identification finished, saved together with the failed list; paths queued again
	 * are taken out of it until their result arrives.
	 */
	private Set<String> mCompletedScanList = null;
	
	/**
	 * Read from the "LastScanTime" preference and passed to cursorListOfNewAudioSince.
	 */
	private Long	 mLastScanStartTime;
	private IdentifyNewSongsTask analysisThread;
	private DeleteMissingSongsTask deletionThread;

	/**
	 * Lets a client in the same process call the service's public methods directly after binding.
	 */
	public class LocalBinder extends Binder
	{
		public MoodMachineService getService()
		{
			return MoodMachineService.this;
		}

	}
	
	/**
	 * Registered in onBind for file-scheme mount broadcasts; each one becomes a SHOW_ERROR
	 * broadcast with error code 3.
	 */
	public class mediaMountedIntentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			sdCardMounted();
		}
	}
	
	/**
	 * Receives removal, bad removal and eject broadcasts and turns each into a SHOW_ERROR
	 * broadcast with error code 4.
	 */
	public class mediaUnMountedIntentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			sdCardRemoved();
		}
	}

	/**
	 * Each prefs helper opens the private "MoodIDPrefs" file on first use, so any of them can be
	 * called first; onCreate and other methods open the same file directly.
	 */
	public boolean prefsContains(String key)
	{
		if (mPrefs == null)
		{
			mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		}
		return mPrefs.contains(key);
	}
  
	public int prefsGetInt(String key, int defaultValue)
	{
		if (mPrefs == null) 
		{
			mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		}
		return mPrefs.getInt(key, defaultValue);
	}
  
	public void prefsPutInt(String key, int value)
	{
		if (mPrefs == null)
		{
			mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		}
		// commit writes synchronously and blocks the calling thread until the value is on disk;
		// the same holds for every commit in this class.
		mPrefs.edit().putInt(key, value).commit();
	}
  
	public String prefsGetString(String key, String defaultValue)
	{
		if (mPrefs == null) 
		{
			mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		}
		return mPrefs.getString(key, defaultValue);
	}
  
	public void prefsPutString(String key, String value)
	{
		if (mPrefs == null)
		{
			mPrefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		}
		mPrefs.edit().putString(key, value).commit();
	}
  
	/**
	 * Opened lazily by the prefs helpers above.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Replaced by every fireDiscoverClient call and may be null, in which case discover results
	 * are logged and dropped.
	 */
	private DiscoverListener discoverListener;
	private DiscoverClientRunner mDiscoverRunner;
	
	private ProfilingListener mProfilingListener;
	private AlbumArtThread mAlbumArtThread;
	
	/**
	 * Runs one discover query off the main thread. doInBackground returns null; results reach the
	 * service through its DiscoverClientCallback methods, not through onPostExecute.
	 */
	private class DiscoverClientRunner extends AsyncTask<String, String, String>
	{
		private String searchQuery = "";
		private boolean remix = false;
		private int queryType = -1;

		public DiscoverClientRunner(int queryType, String searchQuery, boolean remix)
		{
			this.searchQuery = searchQuery;
			this.remix = remix;
			this.queryType = queryType;
		}

		@Override
		protected String doInBackground(String... s)
		{
			// The callback is set again on the worker thread before the query goes out, so results
			// come back to this service.
			DiscoverClient.setClientCallback(MoodMachineService.this);
			switch (queryType)
			{
				case DiscoverClient.SIMILAR_BY_ARTIST_NAME:
					DiscoverClient.similarByArtistName(searchQuery.trim(), remix);
					break;
				case DiscoverClient.SIMILAR_BY_MOODID:
					// A query that is not a number leaves moodId at -1, so no request is sent and
					// no callback follows; "12a", for example, is logged and skipped.
					long moodId = -1;
					try
					{
						moodId = Long.parseLong(searchQuery.trim());
					}
					catch (Exception e)
					{
						OurLogger.error(TAG, "Error parsing search query.", e);
					}
					if (moodId != -1)
					{
						DiscoverClient.similarByPrimaryMoodId(moodId, remix);
					}
					break;
					
				case DiscoverClient.SIMILAR_BY_GNID:
					DiscoverClient.similarByGNId(searchQuery.trim(), remix);
					break;
				// Query types other than these three send no request from this task.
				default:
					break;
			}
			return null;
		}
	}
	
	public void setHeatMapTotal(int num)
	{
		mHeatMapTotal = num;
	}
	
	public int getHeatMapTotal()
	{
		return mHeatMapTotal;
	}
	
	/**
	 * cancel(true) may interrupt the worker thread; the runner reference is kept, so a later call
	 * cancels it again.
	 */
	public void cancelOutstandingDiscoverRequest()
	{
		if (mDiscoverRunner != null)
		{
			DiscoverClient.cancelOutstandingRequest();
			mDiscoverRunner.cancel(true);
		}
	}
	
	public void fireDiscoverClient(int queryType, String searchQuery)
	{
		fireDiscoverClient(queryType, searchQuery, false, null);
	}
	
	public void fireDiscoverClient(int queryType, String searchQuery, boolean remix) 
	{
		fireDiscoverClient(queryType, searchQuery, remix, null);
	}
	
	/**
	 * Any earlier query is cancelled first and then the listener is replaced, so the listener
	 * given here receives whichever discover callback arrives next.
	 */
	public void fireDiscoverClient(int queryType, String searchQuery, boolean remix, DiscoverListener listener)
	{
		// results are handled in the discover callbacks
		DiscoverClient.setClientCallback(this);
		
		if (mDiscoverRunner != null)
		{
			DiscoverClient.cancelOutstandingRequest();
			mDiscoverRunner.cancel(true);
		}
		discoverListener = listener;
		mDiscoverRunner = new DiscoverClientRunner(queryType, searchQuery, remix);
		// The argument passed to execute is not read; doInBackground works from the constructor
		// fields.
		mDiscoverRunner.execute(searchQuery);
	}
	
	/**
	 * Resolves a mood to a GridInfo by trying, in order, the id as a detailed grid id, the id as a
	 * simplified grid id, the name in the detailed lookup and the name in the simplified lookup;
	 * the first match wins. moodMode is 0 for detailed and 1 for simplified, and no match returns
	 * a GridInfo whose moodid is "". The pos argument is not read.
	 */
	private GridInfo checkMoodIdOrMoodNameAgainstEnum(String moodName, int moodid, int pos, String gnTagId, String hashMapKey)
	{
		GridInfo returnInfo = new GridInfo();
		int moodMode;
		// check the mood id against our enums first
		String moodidStr = "";
		if (MoodGridEnums.getDetailedMoodGridMap().containsKey(moodid))
		{
			moodMode = 0; // Detailed
			MoodGridEnums.MoodWordDetail detMood = MoodGridEnums.getDetailedMoodWordMap().get(moodid);
			
			// In this branch a null tag id, key or word leaves the blank GridInfo, which callers
			// treat as unrecognised; the two-argument overload passes empty strings, so it gets
			// past this check.
			if ((gnTagId != null) && (hashMapKey != null) && (detMood != null) && (detMood.getWord() != null) )
			{
				moodidStr = "" + moodid;
				returnInfo = new GridInfo(moodidStr, moodMode, false, detMood.getWord(), gnTagId, hashMapKey);
			}
		}
		else if (MoodGridEnums.getSimplifiedMoodGridMap().containsKey(moodid))
		{
			moodMode = 1; // Simplified
			MoodGridEnums.MoodWordSimple simpMood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(moodid);
			returnInfo = new GridInfo(""+moodid, moodMode, false, simpMood.getWord(), gnTagId, hashMapKey);
		}
		// neither of these, so look for the mood name instead
		else if (MoodGridEnums.getDetailedMoodIdLookupMap().containsKey(moodName))
		{
			// In both name branches the word comes from the id found by name, while the returned
			// moodid string is still the caller's id.
			moodMode = 0; // Detailed
			int i_moodid = MoodGridEnums.getDetailedMoodIdLookupMap().get(moodName);
			MoodGridEnums.MoodWordDetail detMood = MoodGridEnums.getDetailedMoodWordMap().get(i_moodid);
			returnInfo = new GridInfo(moodid+"", moodMode, false, detMood.getWord(), gnTagId, hashMapKey);
		}
		else if (MoodGridEnums.getSimplifiedMoodIdLookupMap().containsKey(moodName))
		{
			moodMode = 1; // Simplified
			int i_moodid = MoodGridEnums.getSimplifiedMoodIdLookupMap().get(moodName);
			MoodGridEnums.MoodWordSimple simpMood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(i_moodid);
			returnInfo = new GridInfo(moodid+"", moodMode, false, simpMood.getWord(), gnTagId, hashMapKey);
		}
		else
		{
			OurLogger.error(TAG, "We couldn't recognize mood " + moodName);
			returnInfo = new GridInfo(); // blank object
		}
		return returnInfo;
	}
	
	private GridInfo checkMoodIdOrMoodNameAgainstEnum(String moodName, int moodid)
	{
		return checkMoodIdOrMoodNameAgainstEnum(moodName, moodid, 100, "", "");
	}


	public void requestCoverArt( String contentId )
	{
		mIxdavanSDK.requestCoverArt( contentId );
	}
  
	// discover callbacks
	private void handleDiscoverClientCallbacksAndSendIntent(int queryType, String queryString, ArrayList<String> gnIDLookups)
	{
		// Looks up every returned key in the shared discover data map, resolves each entry's
		// primary mood and hands the collected ids to the listener as a Bundle; a null or empty
		// key list goes to onNoDiscoverResults instead.
		if ((gnIDLookups != null) && (gnIDLookups.size() > 0))
		{
			OurLogger.info(TAG, "handleDiscoverClientCallbacksAndSendIntent() query type: " + queryType + ", query string: " + queryString + ", results: " + gnIDLookups.size());
			ThreeStateDataModels dataModels = ThreeStateDataModels.getInstance();
			// Parallel to gnIDLookups; a slot stays null when its key has no data or its data
			// lacks a mood name or id.
			GridInfo[] mInfo = new GridInfo[gnIDLookups.size()];
			
			HashMap<String,DiscoverData> discoverDataMap = dataModels.getDiscoverDataMap();
			DiscoverData mData = null;
			for (int i=0; i<gnIDLookups.size(); i++)
			{
				mData = discoverDataMap.get(gnIDLookups.get(i));
				if (mData != null)
				{
					String gnTagId = null;
					
					// The content id is preferred as the tag id; the GN tag id is used only when
					// the content id is absent or blank.
					if ((mData != null) && (mData.getContentId() != null))
					{
						gnTagId = mData.getContentId().trim();
					}
					
					if ((mData != null) && (mData.getGnTagId() != null) && ((gnTagId == null) || (gnTagId.length() == 0)))
					{
						gnTagId = mData.getGnTagId().trim();
					}
					
					if ((mData.getPrimaryMoodName() != null) && (mData.getPrimaryMoodId() != null) && (gnIDLookups != null))
					{
						// A primary mood id that is not a number throws NumberFormatException out
						// of this method, since nothing here catches it.
						mInfo[i] = checkMoodIdOrMoodNameAgainstEnum(mData.getPrimaryMoodName().trim(), Integer.parseInt(mData.getPrimaryMoodId().trim()), i, gnTagId, gnIDLookups.get(i));
					}
				}
			}
			
			// The arrays keep the input length so index i still matches key i; unrecognised slots
			// stay null or 0, while gnTags is compacted. For three keys with the middle one
			// unknown, moodIds is {a, null, c}, moodModes {m, 0, m} and gnTags holds two tags.
			String[] moodIds = new String[mInfo.length];
			int[] moodModes = new int[mInfo.length];
			String[] keys = new String[mInfo.length];
			ArrayList<String> gnTags = new ArrayList<String>();
			
			// copy the results into the arrays passed to the listener.
			for (int i=0; i<mInfo.length; i++)
			{
				if ((mInfo[i] != null) && !mInfo[i].moodid.equals(""))
				{
					moodIds[i] = mInfo[i].moodid;
					moodModes[i] = mInfo[i].moodMode;

					if ((mInfo[i].gnTagId != null) && (mInfo[i].gnTagId.length() >0))
					{
						gnTags.add(mInfo[i].gnTagId);
					}
					
					keys[i] = mInfo[i].hashMapLookup;
				}
			}
			
			if (discoverListener != null)
			{
				// Keys read by the listener: discoverIds, moodModes, discoverHashKeys, gnTags, the
				// optional originalDiscoveryQuery and discoveryQueryType.
				Bundle b = new Bundle();
				b.putStringArray("discoverIds", moodIds);
				b.putIntArray("moodModes", moodModes);
				b.putStringArray("discoverHashKeys", keys);
				b.putStringArray("gnTags", gnTags.toArray(new String[]{}));
				if (queryString != null)
				{
					b.putString("originalDiscoveryQuery", queryString);
				}
				b.putInt("discoveryQueryType", queryType);
				discoverListener.onNewDiscoverListLoaded(b);
			}
		}
		else
		{
			OurLogger.info(TAG, "handleDiscoverClientCallbacksAndSendIntent() query: " + queryString + ", no results. Posting error message.");
			if (discoverListener != null)
			{
				discoverListener.onNoDiscoverResults(new Bundle());
			}
		}
	}
  
	/**
	 * Each similarBy callback only tags the results with its query type constant and shares the
	 * handling above.
	 */
	@Override
	public void similarByArtistNameCallback( String originalQuery, ArrayList<String> gnIDLookups )
	{
		handleDiscoverClientCallbacksAndSendIntent(DiscoverClient.SIMILAR_BY_ARTIST_NAME, originalQuery, gnIDLookups);
	}
	
	@Override
	public void similarByArtistIdCallback( String originalQuery, ArrayList<String> gnIDLookups )
	{
		handleDiscoverClientCallbacksAndSendIntent(DiscoverClient.SIMILAR_BY_ARTIST_ID, originalQuery, gnIDLookups);
	}
	
	@Override
	public void similarByTrackNameCallback( String originalQuery, ArrayList<String> gnIDLookups )
	{
		handleDiscoverClientCallbacksAndSendIntent(DiscoverClient.SIMILAR_BY_TRACK_NAME, originalQuery, gnIDLookups);
	}
	
	@Override
	public void similarByPrimaryMoodIdCallback( String originalQuery, ArrayList<String> gnIDLookups )
	{
		handleDiscoverClientCallbacksAndSendIntent(DiscoverClient.SIMILAR_BY_MOODID, originalQuery, gnIDLookups);
	}
	
	@Override
	public void similarByGNIdCallback( String originalQuery, ArrayList<String> gnIDLookups )
	{
		handleDiscoverClientCallbacksAndSendIntent(DiscoverClient.SIMILAR_BY_GNID, originalQuery, gnIDLookups);
	}
	
	// end discover
  
	@Override
	public void onNetworkError(Throwable e)
	{
		// Send an intent to bring up an error alert dialog
		Intent i = new Intent();
		// Error code 0 is the discover network error; the other codes sent by this class are 1 for
		// no connection, 3 for media mounted and 4 for media removed.
		i.setAction("SHOW_ERROR");
		i.putExtra("error", 0);
		getApplicationContext().sendBroadcast(i);
	}

	/**
	 * Only raises the flag; the table is cleared by the next identifyNewSongsAndAddToDB pass that
	 * obtains a media cursor.
	 */
	public void clearDatabase()
	{
		cleanDatabase = true;
	}

	boolean checkForNetworkAvailability( boolean showUIOnFailure )
	{
		boolean available = true;

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );

		boolean connected = false;

		try
		{
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception is swallowed and connected stays false.
			connected = connectivity.getActiveNetworkInfo( ).isConnected( );
		}catch(Exception e){}

		if (!connected)
		{
			if (showUIOnFailure)
			{
				// Send an intent to bring up an error alert dialog
				Intent i = new Intent();
				i.setAction("SHOW_ERROR");
				i.putExtra("error", 1);
				getApplicationContext().sendBroadcast(i);
			}
			available = false;
		}
		return available;
	}
	
	public boolean triggerReIndex()
	{
		return reIndexSongs();
	}
	
	// triggers a media scan unless indexing is already in progress
	private boolean reIndexSongs()
	{
		// Returns false without doing anything while mIsWorking is set, so a call during a working
		// pass does not trigger a second scan.
		boolean result = true;
		if (!mIsWorking)
		{
			mIsWorking = true;
			triggerMediaScan();
			if (mProfilingListener != null)
			{
				mProfilingListener.profilingStarted();
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	public void setProfilingListener(ProfilingListener l)
	{
		mProfilingListener = l;
		// A listener set while a pass is working is told at once, so a client binding mid-pass
		// still receives profilingStarted.
		if (mIsWorking)
		{
			mProfilingListener.profilingStarted();
		}
	}
	
	public boolean isCurrentlyIndexing()
	{
		return (mIsWorking || mIsIndexingInBackground);
	}

	private void triggerMediaScan()
	{
		setProgress(0);
		// Sends the media-mounted broadcast for the external storage root;
		// ScanFinishedIntentReceiver starts a new profiling pass when the scanner-finished
		// broadcast arrives.
		setProgressString(getString(R.string.android_scanner));
		// send broadcast to trigger Android media scanner
		sendBroadcast( new Intent(
				Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse("file://" + Environment.getExternalStorageDirectory( ) )
				) );
	}
	
	public int getNumFilesAnalyzedSuccess()
	{
		return NUM_FILES_SUCCESS;
	}
	
	public int getNumFilesAnalyzedFailed()
	{
		return NUM_FILES_FAILED;
	}

	public void deleteMissingSongs()
	{
		// Each call starts a new task; its work runs under the service monitor inside
		// deleteMissingFilesFromDB.
		deletionThread = new DeleteMissingSongsTask();
		deletionThread.execute();
	}
	
	public int getCurrentProgress()
	{
		return mProgress;
	}
	
	public String getProgressString()
	{
		return mProgressString;
	}
	
	private String mArtist = null;
  
	public void setArtistString(String artist)
	{
		mArtist = artist;
	}
	
	public String getArtistString()
	{
		return mArtist;
	}
	
	/**
	 * -1 is the idle value set when a pass ends; during a pass updateProgress stores a rounded
	 * percentage.
	 */
	private void setProgress(int p)
	{
		mProgress = p;
	}
	
	private void setProgressString(String p)
	{
		mProgressString = p;
	}

	/**
	 * Registers three receivers, which onDestroy unregisters, and initialises the SDK; the locale
	 * is read first because initializeIxdavanSDK passes it to initSDK.
	 */
	@Override
	public IBinder onBind( Intent intent )
	{
		mLocale = MoodIDApplication.getLanguage().toUpperCase();
		
		// set listeners for media mount and unmount notifications from Android OS
		mIntentMountReceiver = new mediaMountedIntentReceiver();
		IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI as data, and a filter with no data scheme matches
		// only intents without data, so each filter adds the file scheme.
		intentFilter1.addDataScheme("file");

		registerReceiver(mIntentMountReceiver, intentFilter1);
		
		mIntentUnMountReceiver = new mediaUnMountedIntentReceiver();
		IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
		intentFilter2.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter2.addAction(Intent.ACTION_MEDIA_EJECT);

		intentFilter2.addDataScheme("file");
		registerReceiver(mIntentUnMountReceiver, intentFilter2);

		mIntentReceiver = new ScanFinishedIntentReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");

		registerReceiver(mIntentReceiver, intentFilter);

		// initialize the SDK
		initializeIxdavanSDK( getApplicationContext( ) );

		return mBinder;
	}
	
	/**************************************** HELPERS FOR SHARED PREFERENCES ******************************/
	// string sets stored as a single token-separated string
	
	public boolean putStringSet(SharedPreferences prefs, String key, Set<String> set)
	{
		// Joins the set with "|" and no escaping, so a value containing "|" comes back as two
		// values. {"a","b"} is stored as "a|b" in the set's iteration order, and an empty set is
		// stored as "", which getStringSet treats as absent. Returns false, after logging, if
		// anything throws.
		boolean result = true;
		try 
		{
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> iter = set.iterator(); iter.hasNext(); ) 
			{
				String str = (String) iter.next();
				sb.append(str);
				if (iter.hasNext()) 
				{
					sb.append(SET_SPLITTER_TOKEN);
				}
			}
			
			String data = sb.toString();
			prefs.edit().putString(key, data).commit();
		}
		catch (Exception e)
		{
			OurLogger.warn(TAG, "Failure saving string set to SharedPrefs, key: " +
					key + ", values: " + set, e);
			result = false;
		}
		return result;
	}
	
	/**
	 * A missing key or a stored "" returns defaultSet, which may be null; otherwise the string is
	 * split on "|" into a new HashSet, so duplicates collapse and "a|b|a" loads as {a, b}.
	 */
	public Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defaultSet)
	{
		Set<String> set = null;
		try 
		{
			String val = prefs.getString(key, "");
			if (val.equals(""))
			{
				OurLogger.warn(TAG, "Failure loading string set from SharedPrefs, key: " +
						key + ", returning default instead.");
				set = defaultSet;
			}
			else
			{
				String[] splitStrs = val.split(SET_SPLITTER_TOKEN_REGEXP);
				Set<String> loaded = new HashSet<String>();
				for (int i=0; i<splitStrs.length; i++)
				{
					loaded.add(splitStrs[i]);
				}
				set = loaded;
			}
		}
		catch (Exception e)
		{
			OurLogger.warn(TAG, "Failure loading string set from SharedPrefs, key: " +
					key, e);
			set = defaultSet;
		}
		return set;
	}

	/********************************* END OF HELPERS ***************************************************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Each list comes back from preferences only when stored; each has its own date stamp,
		// written on first load, and a list whose stamp is fourteen days old or more is replaced
		// by an empty set.
		SharedPreferences prefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);

		if (prefs.contains("failedFileList"))
		{
			if (!prefs.contains("failureDate"))
			{
				mFailedFileList = getStringSet(prefs, "failedFileList", mFailedFileList);
				prefs.edit().putLong("failureDate", System.currentTimeMillis()).commit();
			}
			else
			{
				// the failed file list is reset every two weeks to give the service another chance
				// to identify those files.
				long failureReset = prefs.getLong("failureDate", -1);
				long currentTime = System.currentTimeMillis();
				
				// 604800000*2 is 1,209,600,000, which still fits in an int before it is widened
				// for the long comparison.
				if ((currentTime - failureReset) >= 604800000*2)
				{
					// 1000 milliseconds * 60 seconds * 60 minutes * 24 hours * 14 days = 604800000*2 milliseconds.
					prefs.edit().putLong("failureDate", System.currentTimeMillis()).commit();
					// Only the in-memory list is emptied here; the stored string stays until
					// backupFailureAndCompletionLists writes the new set.
					mFailedFileList = new HashSet<String>();
				}
				else
				{
					mFailedFileList = getStringSet(prefs, "failedFileList", mFailedFileList);
				}
			}
		}
		
		if (prefs.contains("scannedFileList"))
		{
			if (!prefs.contains("scannedFileListDate"))
			{
				mCompletedScanList = getStringSet(prefs, "scannedFileList", mCompletedScanList);
				prefs.edit().putLong("scannedFileListDate", System.currentTimeMillis()).commit();
			}
			else
			{
				long scanCompletedDate = prefs.getLong("scannedFileListDate", -1);
				long currentTime = System.currentTimeMillis();
				if ((currentTime - scanCompletedDate) >= 604800000*2 )
				{
					prefs.edit().putLong("scannedFileListDate", System.currentTimeMillis()).commit();
					mCompletedScanList = new HashSet<String>();
				}
				else
				{
					mCompletedScanList = getStringSet(prefs, "scannedFileList", mCompletedScanList);
				}
			}
		}
		
		// A list absent from preferences stays null here.
		if (mFailedFileList != null)
		{
			synchronized(mFailedFileList)
			{
				Iterator<?> i = mFailedFileList.iterator();
				OurLogger.info(TAG, "onCreate(): Failed files:");
				OurLogger.info(TAG, "-------------------------");
				while (i.hasNext())
				{
					Object key = i.next();
					OurLogger.info(TAG, key + "");
				}
			}
		}
		
		if (mCompletedScanList != null)
		{
			synchronized (mCompletedScanList)
			{
				Iterator<?> i = mCompletedScanList.iterator();
				OurLogger.info(TAG, "onCreate(): Completed files:");
				OurLogger.info(TAG, "----------------------------");
				while (i.hasNext())
				{
					Object key = i.next();
					OurLogger.info(TAG, key + "");
				}
			}
		}
		
		// A background pass starts as soon as the service is created, before any client has bound.
		startProfiling();
	}
  
	/******* PROFILING *******/
  
	public void startProfiling()
	{
		// Each call launches a new IdentifyNewSongsTask; it is called from onCreate and for each
		// scanner-finished broadcast.
		mIsIndexingInBackground = true;
		analysisThread = new IdentifyNewSongsTask();
		analysisThread.execute();
	}
  
	/**
	 * Clears the background flag, tells the listener, then broadcasts UPDATE_MOOD_MAP followed by
	 * NOTIFY_LIBRARY_CHANGED.
	 */
	public void finishProfiling()
	{
		mIsIndexingInBackground = false;
		if (mProfilingListener != null)
		{
			mProfilingListener.profilingFinished();
		}
		
		generateAndShowHeatmap();
		notifyLibraryChanged();
	}
  
	// for the reset song scan use case
	public void clearFailureAndCompletionLists()
	{
		// Replacing both sets and saving them means the next pass no longer skips files that
		// failed before.
		mFailedFileList = new HashSet<String>();
		mCompletedScanList = new HashSet<String>();
		
		backupFailureAndCompletionLists();
	}
  
	/**
	 * Null lists are replaced by empty sets before saving, so both keys are written on every call.
	 */
	public void backupFailureAndCompletionLists()
	{
		if (mFailedFileList == null)
		{
			mFailedFileList = new HashSet<String>();
		}
		
		if (mCompletedScanList == null)
		{
			mCompletedScanList = new HashSet<String>();
		}
		
		SharedPreferences prefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		putStringSet(prefs, "failedFileList", mFailedFileList);
		putStringSet(prefs, "scannedFileList", mCompletedScanList);
	}
  
  
	@Override
	public void onDestroy()
	{
		// The receivers registered in onBind are removed below.
		mFailedFileList = null;
		
		unregisterReceiver(mIntentReceiver);
		unregisterReceiver(mIntentMountReceiver);
		unregisterReceiver(mIntentUnMountReceiver);
		
		super.onDestroy();
	}

	/******* QUERY METHODS *******/
  
	public MoodPlaylist getMoodPlaylistByMoodId(int moodId)
	{
		// Mood id 0 returns every song. Otherwise, at grid level 1 the id is mapped to its parent
		// category and the songs of all its child moods are merged; at any other level only songs
		// with exactly that mood id are returned. A lookup that finds no songs returns null.
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist mp = null;
		
		OurLogger.info(TAG, "getMoodPlaylistByMoodId(): id=" + moodId);

		if (moodId == 0)
		{
			// mood id 0 means all tracks
			Uri searchUri = MoodDatabase.Songs.CONTENT_URI;
			mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
			mp = convertCursorToMoodPlaylist(mCursor);
			if (mp != null)
			{
				if (moodId != 0)
				{
					mp.setMoodId(moodId);
				}
			}
			try
			{
				mCursor.close();
			}
			catch (Exception e) {}
			OurLogger.info(TAG, "getMoodPlaylistByMoodId(): All Moods, num tracks found: "+((mp != null) ? mp.size() : 0));
		}
		else
		{
			int moodGridLevel = MoodIDApplication.getMoodIDController().getMoodGridController().getMoodGridLevel();
			
			switch (moodGridLevel)
			{
				case 1:
				{
					MoodPlaylist moodPlaylist = null;
					
					// An id that is not a detailed grid id is taken as the parent category itself;
					// with no simplified entry for it the result is null.
					int moodParentCatId = moodId;
					
					MoodGridEnums.MoodGridDetailedInfo moodGridDetailedInfo = 
							MoodGridEnums.getDetailedMoodGridMap().get(moodId);
					if ( moodGridDetailedInfo != null )
						moodParentCatId = moodGridDetailedInfo.moodParentCatId();
					
					MoodGridEnums.MoodGridSimplifiedInfo moodGridSimplifiedInfo = 
							MoodGridEnums.getSimplifiedMoodGridMap().get(moodParentCatId);
					if ( moodGridSimplifiedInfo != null)
					{
						int[] childIds = moodGridSimplifiedInfo.moodChildCatIds();
						if ( childIds != null )
						{
							// collect the songs of every child mood of the parent category
							for( int childId : childIds )
							{
								Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_MOODID_URI, childId);
								
								mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
								
								MoodPlaylist childPlaylist = convertCursorToMoodPlaylist(mCursor);
								
								// The first non-null child playlist becomes the accumulator and
								// later ones are appended to it; children with no songs return
								// null and are skipped.
								if ( moodPlaylist==null )
									moodPlaylist = childPlaylist;
								else if ( childPlaylist != null )
								{ 
									moodPlaylist.addAll( childPlaylist );
								}
							}
							
							if (moodPlaylist != null)
							{
								if (moodId != 0)
								{
									moodPlaylist.setMoodId(moodId);
								}
							}
							OurLogger.info(TAG, "getMoodPlaylistByMoodId(): num tracks found: "+((moodPlaylist != null) ? moodPlaylist.size() : 0));
							
							mp = moodPlaylist;
						}
						else
						{
							mp = null;
						}
					}
					else
					{
						mp = null;
					}
					
					break;
				}
				
				default:
				{
					Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_MOODID_URI, moodId);
					
					mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
					
					mp = convertCursorToMoodPlaylist(mCursor);
					
					if (mp != null)
					{
						if (moodId != 0)
						{
							mp.setMoodId(moodId);
						}
					}
					OurLogger.info(TAG, "getMoodPlaylistByMoodId(): num tracks found: "+((mp != null) ? mp.size() : 0));
					break;
				}
			}
		}
		return mp;
	}
	
	/**
	 * Returns songs with the given genre id in android_media_id order, or null when none match;
	 * the tempo, era, origin and artist type lookups below follow the same pattern.
	 */
	public MoodPlaylist getMoodPlaylistByGenreId(int genreId)
	{
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist songList = null;

		Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_GENREID_URI, genreId);
		
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
		songList = convertCursorToMoodPlaylist(mCursor);

		return songList;
	}
	
	public MoodPlaylist getMoodPlaylistByTempoId(int tempoId)
	{
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist songList = null;

		Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_TEMPOID_URI, tempoId);
		
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
		songList = convertCursorToMoodPlaylist(mCursor);

		return songList;
	}
	
	public MoodPlaylist getMoodPlaylistByEraId(int eraId)
	{
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist songList = null;

		Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_ERAID_URI, eraId);
		
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
		songList = convertCursorToMoodPlaylist(mCursor);

		return songList;
	}
	
	public MoodPlaylist getMoodPlaylistByOriginId(int originId)
	{
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist songList = null;

		Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_ORIGINID_URI, originId);
		
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
		songList = convertCursorToMoodPlaylist(mCursor);

		return songList;
	}
	
	public MoodPlaylist getMoodPlaylistByArtistTypeId(int artistTypeId)
	{
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		MoodPlaylist songList = null;

		Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_ARTISTTYPEID_URI, artistTypeId);
		
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
		songList = convertCursorToMoodPlaylist(mCursor);
		
		return songList;
	}
	
	/**
	 * The thread reads gnIdTags and albumIDs with the same index, so albumIDs must be at least as
	 * long as gnIdTags. A null tag array changes nothing and leaves any running thread alone. The
	 * ListView argument is not read.
	 */
	public void grabAlbumArtForGNIds(String[] gnIdTags, String[] albumIDs, ListView lv)
	{
		if ( gnIdTags != null )
		{
			// Only one art thread runs at a time. The previous one is cancelled, and let go if it
			// waits for the permit, before the new one starts.
			stopAlbumArtRetrieval();
			mAlbumArtThread = new AlbumArtThread(gnIdTags, albumIDs);
			mAlbumArtThread.start();
		}
	}
	
	public void stopAlbumArtRetrieval()
	{
		if ( mAlbumArtThread != null )
		{
			// cancel only clears the flag; a thread blocked in acquire sees it after it wakes.
			mAlbumArtThread.cancel();
			mAlbumArtThread = null;
			try
			{
				// Releasing here unblocks a thread waiting in acquire after cancel, and only
				// then. The surrounding try keeps a failed release from propagating.
				if ( coverArtSemaphore.hasQueuedThreads() )
				{
					coverArtSemaphore.release();
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}

	/**
	 * Builds songs for the given keys in order from the shared discover data map; keys without
	 * data are skipped and a song already in the playlist is not added twice. An empty map gives
	 * an empty playlist, not null.
	 */
	public MoodPlaylist createDiscoverPlaylist(String[] hashLookups, int listState)
	{
		// build a MoodPlaylist object from metadata contained in the hashmap of DiscoverData objects.
		MoodPlaylist playlist = new MoodPlaylist(listState);
		HashMap<String,DiscoverData> discoverDataMap = ThreeStateDataModels.getInstance().getDiscoverDataMap();
		
		if (!discoverDataMap.isEmpty())
		{
			for (int i=0; i<hashLookups.length; i++)
			{
				DiscoverData data = discoverDataMap.get(hashLookups[i]);
				
				if (data != null)
				{
					Song song = Song.getSongForDiscoverKey(hashLookups[i]);
					
					song = attachDataInfoToSong(data, song);
					
					if (!playlist.containsSong(song))
						playlist.add(song);
				}
			}
		}
		
		return playlist;
	}
	
	private Song attachDataInfoToSong(DiscoverData data, Song song)
	{
		// Artist falls back to the album artist and then to a placeholder string. Artist, album
		// artist, album, track name, primary mood id and primary mood name are trimmed without
		// null checks, so they must not be null.
		if ( data.getArtistName().trim().length() != 0 )
			song.setArtist( data.getArtistName().trim() );
		else if ( data.getAlbumArtistName().trim().length() != 0 )
			song.setArtist( data.getAlbumArtistName().trim() );
		else
			song.setArtist( getString( R.string.artist_not_found ) );
		
		if ( data.getAlbumName().trim().length() != 0 )
			song.setAlbum( data.getAlbumName().trim() );
		else
			song.setAlbum( getString( R.string.album_not_found ) );
		
		if ( data.getTrackName().trim().length() != 0 )
			song.setTitle( data.getTrackName().trim() );
		else
			song.setTitle( getString( R.string.track_not_found ) );

		// SET GN ID
		if ( data.getGnTagId() != null && data.getGnTagId().trim().length() > 0 )
			song.setGNId( data.getGnTagId().trim() );
			
		// SET IXDAVAN CONTENT ID
		if ((data.getContentId() != null) && (data.getContentId().trim().length() != 0))
			song.setContentId(data.getContentId().trim());
		
		// SET MOOD
		if ((data.getPrimaryMoodId().trim().length() != 0) && (data.getPrimaryMoodName().trim().length() != 0))
		{
			// An unrecognized mood gives moodid "", and the song keeps no mood.
			GridInfo mInfo = checkMoodIdOrMoodNameAgainstEnum( data.getPrimaryMoodName(), Integer.parseInt( data.getPrimaryMoodId() ) );
			
			// The id is parsed from mInfo.moodid, which for a name match is still the caller's
			// original id.
			if (!mInfo.moodid.equals(""))
			{
				song.setMood(mInfo.moodName);
				song.setMoodId(Integer.parseInt(mInfo.moodid.trim()));
				song.setMoodMode(mInfo.moodMode);
			}
		}
		
		if ((data.getGenreName() != null) && (data.getGenreName().trim().length() != 0))
			song.setGenreName(data.getGenreName().trim());
		else
			song.setGenreName(getString(R.string.genre_not_found));
		
		if ((data.getEraName() != null) && (data.getEraName().trim().length() != 0))
			song.setEra(data.getEraName().trim());
		else
			song.setEra(getString(R.string.era_not_found));

		if ((data.getPrimaryTempoName() != null) && (data.getPrimaryTempoName().trim().length() != 0))
			song.setTempo(data.getPrimaryTempoName().trim());
		else
			song.setTempo(getString(R.string.tempo_not_found));
		
		if ((data.getOriginName() != null) && (data.getOriginName().trim().length() != 0))
			song.setOrigin(data.getOriginName().trim());
		else
			song.setOrigin(getString(R.string.origin_not_found));
		
		if ((data.getArtistTypeName() != null) && (data.getArtistTypeName().trim().length() != 0))
			song.setArtistType(data.getArtistTypeName().trim());
		else
			song.setArtistType(getString(R.string.artist_type_not_found));
		
		String gnid = song.getGNId();
		String contentId = song.getContentId();
		// The GN id is preferred over the content id as the fallback art key.
		String lookupKey = ((gnid != null) ? gnid : contentId);
		
		// prefer the local album id as cover art lookup key
		long albumID = -1; 
		if ((song.getArtist() != null) && (song.getAlbum() != null))
		{
			albumID = CoverArt.getAlbumIdFromArtistAndAlbum( song.getArtist().trim(), song.getAlbum().trim() );
		}
		
		// A local album id found from artist and album is used as the art key; -1 means none was
		// found, and the GN or content id is used instead.
		if (albumID != -1){
			song.setAlbumArtLookupKey(""+albumID);
		}
		else{
			song.setAlbumArtLookupKey(lookupKey);
		}
		
		return song;
	}
	
	/**
	 * Returns one mood id string per available row, duplicates kept, in android_media_id order, or
	 * null when there are none; three songs in mood 65 give {"65","65","65"}.
	 */
	public String[] getAllDBSongsAsMoodIds()
	{
		ContentResolver mCr = getContentResolver();
		String[] moodIds;
		Cursor mCursor;

		Uri searchUri = MoodDatabase.Songs.AVAILABLE_MOODID_URI;
		mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");

		moodIds = new String[mCursor.getCount()];
		
		int index = 0;
		if (mCursor.moveToFirst())
		{
			do
			{
				moodIds[index] = mCursor.getInt(mCursor.getColumnIndex("mood_id"))+"";
				moodIds[index] = moodIds[index].trim();
				index++;
			} while (mCursor.moveToNext());
		}
		
		try
		{
			mCursor.close();
		}
		catch (Exception e) {}

		if (moodIds.length == 0)
		{
			moodIds = null;
		}
				
		return moodIds;
	}
	
	// returns null if the cursor holds no rows
	private synchronized MoodPlaylist convertCursorToMoodPlaylist(Cursor mCursor)
	{
		// Runs under the service monitor, the same lock held while a pass builds its queue and
		// while results are written. Returns null for a cursor with no rows and does not close the
		// cursor.
		MoodPlaylist mPlaylist = new MoodPlaylist(0);
		
		// convert result cursor into a MoodPlaylist
		int columnID = mCursor.getColumnIndex("_id");
		
		int columnMediaURI = mCursor.getColumnIndex("media_uri");
		int columnArtist = mCursor.getColumnIndex("artist");
		int columnAlbum = mCursor.getColumnIndex("album");
		int columnTitle = mCursor.getColumnIndex("title");
		
		int columnMoodID = mCursor.getColumnIndex("mood_id");
		int columnTempoID = mCursor.getColumnIndex("tempo_id");
		int columnGenreID = mCursor.getColumnIndex("genre_id");
		int columnOriginID = mCursor.getColumnIndex("origin_id");
		int columnEraID = mCursor.getColumnIndex("era_id");
		int columnArtistTypeID = mCursor.getColumnIndex("artisttype_id");
		int columnCoverArtLookupKey = mCursor.getColumnIndex("coverart_lookup_key");
		int columnDurationID = mCursor.getColumnIndex("duration");
		int columnGNID = mCursor.getColumnIndex("gn_id");
		
		// loop through each result
		mCursor.moveToFirst();
		
		if (mCursor.getCount() > 0)
		{
			do
			{
				// A Song already marked by setRetrievedFromDatabase is added without rereading its
				// columns; any other is filled from this row and then marked.
				Song mSong=Song.getSongForId(mCursor.getInt(columnID));
				if(mSong.getRetrievedFromDatabase() == true )
				{
					mPlaylist.add(mSong);
				}
				else
				{
					// prepend "file://" if the stored media uri doesn't start with "file"
					if (!mCursor.getString(columnMediaURI).startsWith("file"))
					{
						String cursorURI = "file://" + mCursor.getString(columnMediaURI);
						mSong.setMediaUri(cursorURI);
					}
					else
					{
						mSong.setMediaUri(mCursor.getString(columnMediaURI));
					}
					mSong.setArtist(mCursor.getString(columnArtist));
					mSong.setAlbum(mCursor.getString(columnAlbum));
					mSong.setTitle(mCursor.getString(columnTitle));
					
					// SET MOOD, GENRE, ERA, TEMPO, ORIGIN, ARTISTTYPE
					int moodid = mCursor.getInt(columnMoodID);
					// Depth 2 with the service locale picks the display word for the stored mood
					// id.
					mSong.setMood(mIxdavanSDK.moodIDToDisplayString(moodid, 2, mLocale));
					mSong.setMoodId(moodid);
					
					String gnID = mCursor.getString(columnGNID);
					if ( gnID != null && gnID.trim().length() > 0 )
						mSong.setGNId( gnID.trim() );
					
					// The genre, tempo, era, origin and artist type columns hold the trimmed
					// strings addResultToDB took from the result array; they are shown as stored,
					// with a placeholder when blank.
					String genreName = mCursor.getString(columnGenreID);
					if ((genreName != null) && (genreName.trim().length() != 0))
						mSong.setGenreName(genreName.trim());
					else
						mSong.setGenreName(getString(R.string.genre_not_found));
					
					String tempo = mCursor.getString(columnTempoID);
					if ((tempo != null) && (tempo.trim().length() != 0))
						mSong.setTempo(tempo);
					else
						mSong.setTempo(getString(R.string.tempo_not_found));
					
					String era = mCursor.getString(columnEraID);
					if ((era != null) && (era.trim().length() != 0))
						mSong.setEra(era);
					else
						mSong.setEra(getString(R.string.era_not_found));
					
					String origin = mCursor.getString(columnOriginID);
					if ((origin != null) && (origin.trim().length() != 0))
						mSong.setOrigin(origin);
					else
						mSong.setOrigin(getString(R.string.origin_not_found));
					
					String artistType = mCursor.getString(columnArtistTypeID);
					if ((artistType != null) && (artistType.trim().length() != 0))
						mSong.setArtistType(artistType);
					else
						mSong.setArtistType(getString(R.string.artist_type_not_found));
					
					// The duration is read as a long and cast to int, which holds millisecond
					// lengths up to about 24 days.
					mSong.setLengthInMilli((int)mCursor.getLong(columnDurationID));
					
					// populate the coverart_lookup_key
					mSong.setAlbumArtLookupKey(mCursor.getString(columnCoverArtLookupKey));
					
					// that's all! Add it to the playlist now.
					mSong.setRetrievedFromDatabase();
					mPlaylist.add(mSong);
				}
				
			} while (mCursor.moveToNext());
		}
		else
		{
			mPlaylist = null;
		}
		
		return mPlaylist;
	}
	
	public int countOfAllAudio()
	{
		return 4;
	}
	
	/*************************************************/
	/******** ASYNCHRONOUS ANALYSIS EXECUTION ********/
	/*************************************************/
	
	private void identifyFileAndAddToDB( String filepath, Cursor androidCursor )
	{
		// Sends one file to the SDK with the current position of the shared media cursor; the
		// answer arrives later through callbackWithStringArray or callbackWithFailure. While
		// androidDBCursor is null nothing is sent.
		if (androidDBCursor == null)
		{
			OurLogger.info(TAG, "androidDBCursor was null.");
		}
		else
		{
			// A different cursor given with the file becomes the shared cursor before its position
			// is read.
			if (androidCursor.hashCode() != androidDBCursor.hashCode())
			{
				androidDBCursor = androidCursor;
			}
			
			int dbPosition = androidDBCursor.getPosition();
			
			OurLogger.info(TAG, "identifyFileAndAddToDB() file: " + filepath);
			
			mIxdavanSDK.identifySongRaw(filepath, dbPosition);
		}
	}
	
	/**
	 * Writes one SDK result to the song table. The array is read as: 0 title, 1 artist, 2 album, 3
	 * mood id, 4 to 8 genre, origin, era, artist type and tempo, 9 to 11 genre levels, 13 file
	 * path, 14 an id whose part before "-" is the album id, 15 GN id. Arrays shorter than 16 leave
	 * cursorURI empty and nothing is written; position is not read.
	 */
	private void addResultToDB(String[] result, CoverArtData coverArtData, int position)
	{
		ContentValues values = new ContentValues();
		
		boolean hasAtLeastOneMetadata = false;
		
		String filepath = "";
		String cursorURI = "";
		int cursorID = -1;
		long albumID = -1;
		long duration = 0;
		
		if (result.length >= 16)
		{
			filepath = result[13];
			if (filepath != null)
			{
				fileList.remove(filepath);
			}
			
			// Fetch cursor_uri and cursor_id 
			String cursorInfo = cursorInfoMap.get(filepath);

			// For "123-4" the album id is 123; a first part that is not a number throws
			// NumberFormatException.
			String[] idSplit = result[14].split("-");
			albumID = Long.parseLong(idSplit[0]);
			
			// each element is in this format:
			// path + SPLITTER + cursorID + SPLITTER + AlbumID + SPLITTER + duration
			if (cursorInfo != null)
			{
				String[] cursorSplit = cursorInfo.split("\\|");

				// With any other part count, or no entry, cursorURI stays "" and is replaced by
				// the file path below, while cursorID stays -1 and no duration is stored.
				if (cursorSplit.length == 4)
				{
					cursorURI = cursorSplit[0];
					cursorID = Integer.parseInt(cursorSplit[1]);
					duration = Long.parseLong(cursorSplit[3]);
				}
				else
				{
					OurLogger.error(TAG, "addResultToDB(): Split returned wrong number of results.");
				}
			}
			else
			{
				OurLogger.error(TAG, "addResultToDB(): cursorInfo was null.");
			}
				
			if (cursorURI.equals(""))
			{
				cursorURI = filepath;
			}
			
			// prepend file:// to the stored path
			cursorURI = "file://" + cursorURI;
		}
		
		
		if (!cursorURI.equals(""))
		{
			values.put("media_uri", cursorURI);
			values.put("android_media_id", cursorID);
			values.put("title", result[0]);
			values.put("artist", result[1]);
			values.put("album", result[2]);
			
			// only store a known duration
			if (duration > 0)
			{
				values.put("duration", duration);
			}
			
			int moodid = 0;
			try
			{
				moodid = Integer.parseInt(result[3].trim());
				// A row is written only if at least one of indexes 3 to 11 parses as an integer;
				// each column is stored either way, non-numeric text included.
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
				moodid = 0;
			}
			
			values.put("mood_id", moodid);
			
			// the remaining ids count as metadata when they parse as numbers
			try
			{
				Integer.parseInt(result[4].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
			}
			
			values.put("genre_id", result[4].trim());
			
			try
			{
				Integer.parseInt(result[5].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
			}
			
			values.put("origin_id", result[5].trim());
			
			try
			{
				Integer.parseInt(result[6].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
			}
			
			values.put("era_id", result[6].trim());
			
			try
			{
				Integer.parseInt(result[7].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
			}
			
			values.put("artisttype_id", result[7].trim());
			
			try
			{
				Integer.parseInt(result[8].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
			}
			
			values.put("tempo_id", result[8].trim());
			
			// genre indexes
			int genreLi;
			try
			{
				genreLi = Integer.parseInt(result[9].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
				genreLi = 0;
			}
			
			values.put("genreli_id", genreLi);
			
			int genreLii;
			try
			{
				genreLii = Integer.parseInt(result[10].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
				genreLii = 0;
			}
			
			values.put("genrelii_id", genreLii);
			
			int genreLiii;
			try
			{
				genreLiii = Integer.parseInt(result[11].trim());
				hasAtLeastOneMetadata = true;
			}
			catch (Exception e)
			{
				genreLiii = 0;
			}
			
			values.put("genreliii_id", genreLiii);
			
			// The cover art key is the album id parsed from index 14, and the artwork below is
			// handed to CoverArt with the same id.
			values.put("coverart_lookup_key", String.valueOf(albumID));
			
			// saving album art
			try
			{
				// A failure while saving artwork is swallowed so the row is still written.
				if (coverArtData.isFilled())
				{
					CoverArt.setAlbumArtwork( this, coverArtData.getData(), albumID );
				}
			}
			catch (Exception e) {}
			
			values.put("gn_id", result[15]);
			
			// set the AVAILABLE and FINGERPRINTED columns to "1"
			if (hasAtLeastOneMetadata)
			{
				values.put("available", 1);
				values.put("fingerprinted", 1);
				
				// Rows are keyed by the encoded media URI; update is tried first and insert runs
				// only when update reports no row changed.
				Uri songUri = Uri.withAppendedPath(
						MoodDatabase.Songs.SEARCH_MEDIA_URI,
						Uri.encode(cursorURI));
				
				ContentResolver mCr = getContentResolver();
				
				if ( mCr.update( songUri, values, null, null ) == 0 )
				{
					// Only a new row counts toward mHeatMapTotal and sends LIB_UPDATE_GRID_COUNT;
					// updates leave the heat map alone.
					mCr.insert(songUri, values);
					
					Intent i = new Intent();

					if ( moodid != 0 )
					{
						mHeatMapTotal++;
						
						i.setAction( "LIB_UPDATE_GRID_COUNT" );
						
						// Raw coordinates are the SDK's grid coordinates minus one, so a valid
						// cell is 0 to 9 on each axis and SDK (3,7) becomes cell (2,6). Mood ids
						// outside the grid are counted but not broadcast.
						int x = moodIDToGridXRaw( moodid );
						int y = moodIDToGridYRaw( moodid );
						
						if ( (x>=0 && x<10) && (y>=0 && y<10) )
						{
							// store the grid coordinates on the track bundle
							String mapLookup = result[13];
							// The bundle for this path must be in IxdavanTrackBundleMap; its
							// energy and valence receive the grid cell.
							IxdavanTrackBundle b = IxdavanTrackBundleMap.getInstance().getBundleMap().get(mapLookup);
							
							b.setEnergyX(x);
							b.setValenceY(y);

							i.putExtra( "GridX", x );
							i.putExtra( "GridY", y );
							i.putExtra( "grid_mode", MoodGridController.GRID_MODE_CHILL );
							i.putExtra( "filepath", filepath );
							
							getApplicationContext( ).sendBroadcast( i );
						}
					}
				}
			}
		}
	}
	
	public void generateAndShowHeatmap()
	{
		Intent i = new Intent();
		i.setAction( "UPDATE_MOOD_MAP" );
		i.putExtra("visible", true );
		
		getApplicationContext( ).sendBroadcast( i );
	}
	
	public void notifyLibraryChanged()
	{
		Intent i = new Intent();
		i.setAction( "NOTIFY_LIBRARY_CHANGED" );
		
		getApplicationContext( ).sendBroadcast( i );
	}
	
	/**
	 * Queries the stored count for each of the 100 cells; gridToMoodId takes 1-based coordinates,
	 * hence x+1 and y+1. A count that cannot be read becomes 0, and the result also replaces
	 * mHeatMap.
	 */
	public int[][] generateHeatMap()
	{
		OurLogger.info(TAG, "generateHeatMap()");
		// build a heatmap from the song counts of every grid cell
		ContentResolver mCr = getContentResolver();
		Cursor mCursor;
		int GridXUnits = 10;
		int GridYUnits = 10;
		int[][] heatMap = new int[GridXUnits][GridYUnits];
		
		for( int x = 0 ; x<GridXUnits; ++x )
			for( int y = 0 ; y<GridYUnits; ++y )
			{
				// get the moodid
				int moodid=gridToMoodId(x+1,y+1);
				
				// get the count for that moodid
				Uri searchUri = ContentUris.withAppendedId(MoodDatabase.Songs.SEARCH_MOOD_ID_COUNT, moodid );
				mCursor = mCr.query(searchUri, null, null, null, "android_media_id ASC");
				mCursor.moveToFirst();
				
				// write heatmap
				int count = 0;
				try
				{
					count = mCursor.getInt(0);
				}
				catch (Exception e)
				{
					OurLogger.verbose(TAG, "error getting cursor for count.");
					count = 0;
				}
				heatMap[x][y] = count;
				
				try
				{
					mCursor.close();
				}
				catch (Exception e) {}
			}
		
		mHeatMap = heatMap;
		
		return mHeatMap;
	}
	
	public int[][] generateDiscoverHeatMap(String[] moodIds)
	{
		// build a heatmap from the given mood ids
		String[] dbMoodIDs = new String[100];
		// Counts how often each cell's mood id occurs in moodIds, then writes that count into the
		// cell. For {"65","65","12"} the cell of 65 gets 2 and the cell of 12 gets 1; ids outside
		// the grid are ignored and null entries never match.
		HashMap<Integer, Integer> moodNumbers = new HashMap<Integer, Integer>();
		int GridXUnits = 10;
		int GridYUnits = 10;
		int[][] heatMap = new int[GridXUnits][GridYUnits];
		
		int itr = 0;
		for( int x = 0 ; x<GridXUnits; ++x )
		{
			for( int y = 0 ; y<GridYUnits; ++y )
			{
				String moodid=gridToMoodId(x+1,y+1)+"";
				dbMoodIDs[itr] = moodid;
				itr++;
			}
		}
		
		for (String s : dbMoodIDs)
		{
			int count = 0;
			for (String mood : moodIds)
			{
				if (s.equals(mood))
				{
					count++;
				}
			}
			
			moodNumbers.put(Integer.parseInt(s), count);
		}
		
		// get the total for each value in moodNumbers.
		for( int x = 0 ; x<GridXUnits; ++x )
		{
			for( int y = 0 ; y<GridYUnits; ++y )
			{
				// get the moodid
				int moodid=gridToMoodId(x+1,y+1);
				
				if (moodNumbers.containsKey(moodid))
				{
					heatMap[x][y] = moodNumbers.get(moodid);
				}
			}
		}
		
		mHeatMap = heatMap;
		
		return mHeatMap;
	}

	// returns the previously generated heatmap
	public int[][] getHeatMap()
	{
		return mHeatMap;
	}
	
	/**
	 * count/total*12, capped at 1, so a cell holding a twelfth of all songs or more is at full
	 * heat. 5 of 100 gives 0.6; a positive count with a total of 0 divides to infinity in float
	 * and is capped at 1.
	 */
	public static float convertToHeatMapPercentage(int count, int totalCount)
	{
		float percentageHeat;// calculate the percentage of the count
		if( count > 0 )
		{
			percentageHeat = ((float)count/(float)totalCount)*12;
			if( percentageHeat > 1)
				percentageHeat = 1;
		}
		else
		{
			percentageHeat = 0.0f;
		}
		
		return percentageHeat;
	}
	
	/**
	 * Saves each list only when no copy is stored or the stored copy has a different size; a list
	 * of the same size with other paths is not written here. Null lists become empty sets first.
	 */
	public void analysisFinalCleanup()
	{
		SharedPreferences prefs = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		
		if (mFailedFileList == null)
		{
			mFailedFileList = new HashSet<String>();
		}
		
		if (mCompletedScanList == null)
		{
			mCompletedScanList = new HashSet<String>();
		}
		
		// store the lists if they differ from the saved ones
		if (prefs.contains("failedFileList"))
		{
			Set<String> compList = new HashSet<String>();
			
			compList = getStringSet(prefs, "failedFileList", compList);
			
			if (mFailedFileList.size() != compList.size())
			{
				putStringSet(prefs, "failedFileList", mFailedFileList);
			}
		}
		else
		{
			putStringSet(prefs, "failedFileList", mFailedFileList);
		}
		
		if (prefs.contains("scannedFileList"))
		{
			Set<String> compList = new HashSet<String>();
			compList = getStringSet(prefs, "scannedFileList", compList);
			
			if (mCompletedScanList.size() != compList.size())
			{
				putStringSet(prefs, "scannedFileList", mCompletedScanList);
			}
		}
		else
		{
			putStringSet(prefs, "scannedFileList", mCompletedScanList);
		}
	}
	
	public class IdentifyNewSongsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Always passes true, so the pass reads its files from cursorListOfNewAudioSince.
			identifyNewSongsAndAddToDB(true);
			return null;
		}
	}
	
	private void updateTotalSongsProcessed(final int c)
	{
	}

	/**
	 * The percentage is position over NUM_FILES_TO_DO, rounded by adding 0.5: 3 of 8 gives 37.5 +
	 * 0.5 = 38. The text counts songs already in the library as done: with 100 on the device, 8
	 * queued and position 3, it shows 95 of 100.
	 */
	private void updateProgress(final int position, final int totalSongs, final String filepath)
	{
		int tempPos = position;
		if(tempPos > totalSongs)
		{
			tempPos = totalSongs;
		}
		setProgress((int)( ((float)tempPos/(float)NUM_FILES_TO_DO)*100f + .5f ));
		
		// songs already in the library count as done
		int totalSongsOnDevice = androidDBCursor.getCount();
		int currentSong = (totalSongs < totalSongsOnDevice) ? tempPos + totalSongsOnDevice - totalSongs : tempPos;
		setProgressString(String.format(getString(R.string.analysisprogress), currentSong, totalSongsOnDevice));
	}
	
	private void deleteMissingFilesFromDB()
	{
		// Removes song table rows whose media id no longer exists in the media store. If the media
		// query fails or returns no rows, the whole table is cleared and both lists are emptied;
		// otherwise the cursors are joined on media id, each row found only in the song table is
		// deleted and its path taken out of the completed list, and any deletion refreshes the
		// heat map, saves the lists and notifies the library.
		OurLogger.info(TAG, "deleteMissingFilesFromDB()");
		// sync moodid's internal database with Android's
		
		ContentResolver mCr = getContentResolver();
		Cursor moodDBCursor = mCr.query(MoodDatabase.Songs.CONTENT_URI, null, null, null, null);
		
		// if the internal database has no valid cursor or no rows, exit
		if ((moodDBCursor != null) && (moodDBCursor.getCount() != 0))
		{
			moodDBCursor.moveToFirst();
			
			Cursor androidCursor = cursorListOfAllAudio();
			androidDBCursor = androidCursor;
			
			if ((androidDBCursor != null) && (androidDBCursor.getCount() != 0))
			{
				androidCursor.moveToFirst();
				int nDeleted = 0;
				// Held on the service, the same monitor as identification passes and result
				// writes, so pruning and storing results do not interleave.
				synchronized (this)
				{
					if ( moodDBCursor.getCount() > 0 )
					{
						MyCursorJoiner joiner = new MyCursorJoiner(androidCursor, new String[] {"_id"}, moodDBCursor, new String[] {"android_media_id"});
						
						int columnAndroidMediaData = androidCursor.getColumnIndex("_data");
						
						int columnMoodDBSongID = moodDBCursor.getColumnIndex("_id");
						
						while (joiner.hasNext()) 
						{
							MyCursorJoiner.Result joinResult = joiner.next();
							
							switch (joinResult) 
							{
								// Android has it, MoodID doesn't: ignore
								case LEFT:
				
									if ( !androidCursor.isAfterLast( ) )
									{
										try
										{
											String filepath = androidCursor.getString(columnAndroidMediaData);
											OurLogger.info(TAG, "deleteMissingFilesFromDB(): Android has it, MoodID doesn't. Ignoring: " + filepath);
										}
										catch (Exception e)
										{
											
										}
									}
								
									break;
								
								// MoodID has it, Android doesn't: delete it from MoodID
								case RIGHT:
									if ( !moodDBCursor.isAfterLast() )
									{
										// the row's own path: its media_uri less the "file://" addResultToDB put before it
										String filepath = moodDBCursor.getString(moodDBCursor.getColumnIndex("media_uri")).substring(7);
										OurLogger.info(TAG, "deleteMissingFilesFromDB(): MoodID has it, Android doesn't. Deleting from MoodID: " + filepath);
										
										// The MoodID row's own _id is deleted, not the media id.
										// Its path is also dropped from the completed list.
										String deleteme = String.valueOf(moodDBCursor.getInt(columnMoodDBSongID));
										
										mCr.delete(MoodDatabase.Songs.CONTENT_URI, "_id=?", 
												new String[] {deleteme});
										
										synchronized (mCompletedScanList)
										{
											if (mCompletedScanList.contains(filepath))
											{
												mCompletedScanList.remove(filepath);
											}
											
											++nDeleted;
										}
									}
									break;
								
								// common to both cursors - do nothing
								case BOTH:
									String filepath = androidCursor.getString(columnAndroidMediaData);
									OurLogger.info(TAG, "deleteMissingFilesFromDB(): Both have it. Ignoring: " + filepath);
									break;
								
								default:
									break;
							}
						}
					}
					
					// Broadcasts and the list save happen only when at least one row went, so a
					// pass that deletes nothing sends nothing.
					if ( nDeleted > 0 )
					{
						OurLogger.info(TAG, "deleteMissingFilesFromDB(): deleted " + nDeleted + " files.  Updating mood map.");
						
						generateAndShowHeatmap();
						backupFailureAndCompletionLists();
						notifyLibraryChanged();
					}
				}
			}
			else
			{
				OurLogger.info(TAG, "deleteMissingFilesFromDB(): no valid Android cursor for external content, so delete entire MoodID database. (SD card removed?)");
				// A null or empty media cursor is taken as storage gone: every row is deleted and
				// both lists are emptied and saved, so the next pass starts from nothing.
				mCr.delete( MoodDatabase.Songs.CONTENT_URI, null, null );
				
				generateAndShowHeatmap( );

				notifyLibraryChanged();
				
				clearFailureAndCompletionLists();
			}
		}
		else
		{
			OurLogger.info(TAG, "deleteMissingFilesFromDB(): no valid MoodID DB cursor, so no entries to delete.  Exiting.");
		}
	}
	
	public boolean wasScanInterrupted()
	{
		return mScanWasInterrupted;
	}

	private void identifyNewSongsAndAddToDB(boolean onlyNewSongs )
	{
		// A pass reads the media cursor, clears the table if asked, works out which files are new
		// by a fresh listing or by a join with the song table, drops earlier failures, queues the
		// rest and sends the first one to the SDK. Later files are sent one at a time by the
		// result callbacks, which also end the pass.
		OurLogger.info(TAG, "identifyNewSongsAndAddToDB() only new songs: " + onlyNewSongs);
		
		// With no network, nothing is queued and the pass ends with no dialog, marked as cut
		// short so that it runs again when the network comes back.
		boolean networkAvailable = checkForNetworkAvailability( false );
		
		if (networkAvailable)
		{
			mScanWasInterrupted = false;
		
			NUM_FILES_ITR=0;
			NUM_FILES_TO_DO=0;
		
			NUM_FILES_SUCCESS = 0;
			NUM_FILES_FAILED = 0;
			
			// Defaults to the current time when no scan time was saved.
			mLastScanStartTime = getLastScanTime();
			
			Cursor androidCursor;
			
			if(onlyNewSongs)
			{
				androidCursor = cursorListOfNewAudioSince(mLastScanStartTime);
				androidDBCursor = androidCursor;
			}
			else
			{
				androidCursor = cursorListOfAllAudio();
				androidDBCursor = androidCursor;
			}
			
			// A null cursor, which the media query returns when it fails, ends the pass at once.
			if (androidDBCursor == null) 
			{
				OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): no valid Android cursor for external content, so exit. (SD card removed?)");
				mIsWorking = false;
				finishProfiling();
			} 
			else
			{
				int totalSongsOnDevice = androidDBCursor.getCount();
				HashMap<String,String> hashMap = new HashMap<String,String>();
				hashMap.put("Total tracks in user library", ""+totalSongsOnDevice);
				
				ContentResolver mCr = getContentResolver();
				
				// The table is cleared, once, before moodDBCursor is queried, so every song is
				// analysed again.
				if (cleanDatabase)
				{
					OurLogger.info(TAG, "identifyNewSongsAndAddToDB() clearing DB");
					mCr.delete(MoodDatabase.Songs.CONTENT_URI, null, null);
					cleanDatabase = false;
				}
				
				// Queried after the optional clear, so a cleared table takes the fresh-listing
				// branch below.
				Cursor moodDBCursor = mCr.query(MoodDatabase.Songs.CONTENT_URI, null, null, null, null);
				
				androidCursor.moveToFirst();
				moodDBCursor.moveToFirst();
				
				synchronized (this)
				{
					String filename;
					
					// With an empty song table every music file is listed. On an empty media
					// cursor the body still runs once; the read throws inside the try and is only
					// logged.
					if( moodDBCursor.getCount()==0 )
					{
						updateTotalSongsProcessed(1);
						do
						{
							String filepath = "";
							try
							{
								filepath = androidCursor.getString(androidCursor.getColumnIndex("_data"));
								// Files whose name begins "._" are skipped; pathToFilename keeps
								// everything after the last "/".
								filename = pathToFilename(filepath);
								
								// skip "._" resource fork files
								if(!filename.startsWith( "._" ))
								{
									synchronized (fileListLock)
									{
										fileList.add(filepath);
									}
									// Set up the cursor info map
									cursorInfoMap.put(filepath, 
											androidCursor.getString(
													androidCursor.getColumnIndex("_data")) +
													SET_SPLITTER_TOKEN + 
													androidCursor.getInt(
													androidCursor.getColumnIndex("_id")) +
													SET_SPLITTER_TOKEN + 
													androidCursor.getLong(
													androidCursor.getColumnIndex("album_id")) +
													SET_SPLITTER_TOKEN + 
													androidCursor.getLong(
													androidCursor.getColumnIndex("duration")));
									
									OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): adding: " + filepath);
								}
							}
							catch(Exception e)
							{
								OurLogger.verbose(TAG, "identifyNewSongsAndAddToDB(): couldn't add song:" + e.getMessage());
							}
							filename = pathToFilename(filepath);
							
							// Position 10 is the eleventh row; one heat map broadcast goes out
							// part-way through a fresh listing.
							if (androidCursor.getPosition() == 10)
							{
								OurLogger.info(TAG, "identifyNewSongsAndAddToDB() sending intent UPDATE_MOOD_MAP" + "at 10th song from fresh scan");
								generateAndShowHeatmap();
							}
							
						}while(androidCursor.moveToNext());
					}
					else
					{
						/*
						 * Compare the songs from both sources and decide which files are missing from 
						 * the database.
						 */
						MyCursorJoiner joiner = new MyCursorJoiner(androidCursor, new String[] {"_id"}, moodDBCursor, new String[] {"android_media_id"});
						
						// LEFT rows, media files with no song table row, are queued; BOTH rows are
						// only logged.
						OurLogger.info(TAG, "identifyNewSongsAndAddToDB() sending intent UPDATE_MOOD_MAP" +
								" during sync with previously found songs");
						
						generateAndShowHeatmap();
						
						int totalSongsProcessed = 0;
						totalSongsProcessed = moodDBCursor.getCount();
						int columnAndroidMediaData = androidCursor.getColumnIndex("_data");
						while (joiner.hasNext()) 
						{
							MyCursorJoiner.Result joinResult = joiner.next();
							switch (joinResult) 
							{
								case LEFT: // handle case where a row in the Android cursor is unique
									if ( !androidCursor.isAfterLast( ) )
									{
										try
										{
											String filepath = androidCursor.getString(columnAndroidMediaData);
											OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): Android has it, MoodID doesn't.  Adding to MoodID: " + filepath);
											
											filename = pathToFilename(filepath);
									
											if(!filename.startsWith( "._" ))
											{
												synchronized (fileListLock)
												{
													if (!fileList.contains(filepath))
													{
														fileList.add(filepath);
													}
												}
									
												// Set up the cursor info map
												cursorInfoMap.put(filepath, 
														androidCursor.getString(
																androidCursor.getColumnIndex("_data")) +
																SET_SPLITTER_TOKEN + 
																androidCursor.getInt(
																androidCursor.getColumnIndex("_id")) +
																SET_SPLITTER_TOKEN + 
																androidCursor.getLong(
																androidCursor.getColumnIndex("album_id")) +
																SET_SPLITTER_TOKEN + 
																androidCursor.getLong(
																androidCursor.getColumnIndex("duration")));
											}
										}
										catch (Exception e)
										{
											OurLogger.verbose(TAG, "identifyNewSongsAndAddToDB(): couldn't add song:" + e.getMessage());
										}
									}
									break;
									
								case BOTH:
									// handle case where a row with the same key is in both cursors
									String filepath = androidCursor.getString(columnAndroidMediaData);
									OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): Both have it. Ignoring: " + filepath);
									break;
									
								case RIGHT: 
									// handle case where a row in the MoodID cursor is unique
									if ( !moodDBCursor.isAfterLast() &&  !androidCursor.isAfterLast() && (androidCursor.getString(columnAndroidMediaData) != null))
									{
										String rightFilepath = androidCursor.getString(columnAndroidMediaData);
										OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): MoodID has it, Android doesn't.  Ignoring: " + rightFilepath);
										
										synchronized (fileListLock)
										{
											if (fileList.contains(rightFilepath))
											{
												fileList.remove(rightFilepath);
												OurLogger.info(TAG, "identifyNewSongsAndAddToDB(): we removed " + rightFilepath + " from fileList");
											}
										}
										totalSongsProcessed--;
										updateTotalSongsProcessed(totalSongsProcessed);
									}
									break;
									
								default:
									break;
							}
						}
					}
					moodDBCursor.moveToFirst();
					
					// SDK config is set up here if it has not run yet, before any file is sent.
					if (IxdavanSDKRunner.getInstance( ).hasConfigRan() == false)
					{
						IxdavanSDKRunner.getInstance( ).setupGNConfig(this, IxdavanSDKRunner.DEFAULT);
					}
					
					// Taken before earlier failures are dropped, so it can exceed NUM_FILES_TO_DO.
					ThreeStateDataModels.TOTAL_SONGS = fileList.size();

					synchronized (fileListLock)
					{
						// Only indexes below 100 are copied, so at most 100 paths are added per
						// pass.
						for(int i = 0; i < fileList.size(); i++)
						{
							if(i < 100)
							{
								first100FileList.add(fileList.get(i));
							}
						}
						
						// files that failed before are not scanned again
						if ( mFailedFileList != null )
						{
							// Earlier failures are taken out of the queue for this pass;
							// clearFailureAndCompletionLists or the fourteen-day reset in onCreate
							// brings them back.
							synchronized (mFailedFileList)
							{
								Iterator<?> it = mFailedFileList.iterator();
								
								while ( it.hasNext() )
								{
									String file = (String) it.next();
									
									if ( fileList.contains( file ) )
									{
										fileList.remove( file );
									}
								}
							}
						}

						if ( mCompletedScanList != null )
						{
							// Java monitors are reentrant, so taking fileListLock again inside the
							// outer block does not block; queued paths leave the completed list
							// until their result arrives.
							synchronized (fileListLock)
							{
								Iterator<?> it = fileList.iterator();
								
								while ( it.hasNext() )
								{
									String file = (String) it.next();
									
									if ( mCompletedScanList.contains( file ) )
									{
										mCompletedScanList.remove( file );
									}
								}
							}
						}
						
						// Denominator for updateProgress in this pass.
						NUM_FILES_TO_DO = fileList.size();
						
						// Nothing to do ends the pass now. Without a listener it also broadcasts
						// REINIT_SERVICES and raises the static
						// FINISH_PROFILING_ON_SERVICE_CONNECTED flag; a pass with queued work
						// lowers it.
						if (fileList.size() == 0)
						{
							mIsWorking = false;
							if (mProfilingListener != null)
							{
								finishProfiling();
							}
							else
							{
								Intent i = new Intent();
								i.setAction("REINIT_SERVICES");

								getApplicationContext( ).sendBroadcast(i);
								
								MoodIDController.FINISH_PROFILING_ON_SERVICE_CONNECTED = true;
								
								finishProfiling();
							}
						}
						else
						{
							MoodIDController.FINISH_PROFILING_ON_SERVICE_CONNECTED = false;
						}
						
						if (mFileQueue == null)
						{
							mFileQueue = new FileListQueue();
						}
						
						// Every remaining path is queued with the pass's media cursor.
						for (String file : fileList)
						{
							mFileQueue.enqueueWithFileAndCursor(file, androidCursor);
						}
					}

					/* start the analysis with the front of the queue */
					synchronized (fileQueueLock)
					{
						// Only the front is sent here; each callback sends the next one.
						if ( mFileQueue.getFront() != null )
						{
							setProgress(0);
							
							mIsWorking = true;
							
							if (mProfilingListener != null)
							{
								mProfilingListener.profilingStarted();
							}
							
							identifyFileAndAddToDB( (String) mFileQueue.getFront(), mFileQueue.getFrontCursor() );
						}
					}
				}
			}
		}
		else
		{
			mScanWasInterrupted = true;
			mIsWorking = false;
			finishProfiling();
		}
	}
	
	private void sdCardMounted()
	{
		// Send an intent to bring up an error alert dialog
		Intent i = new Intent();
		i.setAction("SHOW_ERROR");
		i.putExtra("error", 3);
		getApplicationContext().sendBroadcast(i);
	}
	
	private void sdCardRemoved()
	{
		// Send an intent to bring up an error alert dialog
		Intent i = new Intent();
		i.setAction("SHOW_ERROR");
		i.putExtra("error", 4);
		getApplicationContext().sendBroadcast(i);
	}

	private String pathToFilename( String path )
	{
		// "/music/a.mp3" gives "a.mp3"; a path with no "/" comes back whole, since lastIndexOf
		// returns -1 and -1 + 1 is 0.
		return path.substring( path.lastIndexOf( "/" ) + 1 );
	}
	
	private boolean initializeIxdavanSDK(Context context)
	{
		// The callback is set before init so SDK callbacks reach this service; the method returns
		// true in every case.
		mIxdavanSDK.setSDKManagerCallback( this );
		
		mIxdavanSDK.installSDKSupportFiles(context);

		mIxdavanSDK.initSDK(mLocale);
		
		// Make sure Config has been set up
		IxdavanSDKRunner runner = IxdavanSDKRunner.getInstance( );
	
		if( !runner.isGNConfigured() )
		{
			runner.setupGNConfig(getApplicationContext(), IxdavanSDKRunner.DEFAULT);
		}
		
		return true;
	}
	
	private Long getLastScanTime()
	{
		SharedPreferences settings = getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);

		// Defaults to now when no time was saved.
		return settings.getLong("LastScanTime",System.currentTimeMillis());
	}

	public int moodIdL3toL2( int moodId )
	{ return mIxdavanSDK.moodIdL3toL2( moodId ); }
  
	public int moodIdL3toL1( int moodId )
	{ return mIxdavanSDK.moodIdL3toL1( moodId ); }

	public int gridToMoodId(int x, int y)
	{
		return mIxdavanSDK.gridToMoodID(x, y);
	}
  
	public int gridToMoodId(int x, int y, int moodDepth)
	{
		return mIxdavanSDK.gridToMoodID(x, y, moodDepth);
	}
  
	/**
	 * SDK grid coordinates start at 1; the Raw variants subtract one to give 0-based array cells,
	 * so an SDK x of 1 gives 0.
	 */
	public int moodIDToGridXRaw(int moodId)
	{ return mIxdavanSDK.moodIdToGridX(moodId) - 1; }
  
	public int moodIDToGridYRaw(int moodId)
	{ return mIxdavanSDK.moodIdToGridY(moodId) - 1; }
  
	public int moodIDToGridX(int moodId)
	{
		return mIxdavanSDK.moodIdToGridX(moodId);
	}
  
	public int moodIDToGridY(int moodId)
	{
		return mIxdavanSDK.moodIdToGridY(moodId);
	}

	public String moodIDToDisplayString( int moodID, int moodDepth )
	{
		return mIxdavanSDK.moodIDToDisplayString(moodID, moodDepth, mLocale);
	}

	public String tempoIDToDisplayString( int tempoID )
	{
		return mIxdavanSDK.tempoIDToDisplayString(tempoID, mLocale);
	}
  
	public String genreIDToDisplayString( int genreID )
	{
		return mIxdavanSDK.genreIDToDisplayString(genreID, mLocale);
	}

	public String originIDToDisplayString( int originID )
	{
		return mIxdavanSDK.originIDToDisplayString(originID, mLocale);
	}

	public String eraIDToDisplayString( int eraID )
	{
		return mIxdavanSDK.eraIDToDisplayString(eraID, mLocale);
	}

	public String artistTypeIDToDisplayString( int artistTypeID )
	{
		return mIxdavanSDK.artistTypeIDToDisplayString(artistTypeID, mLocale);
	}

	public int getTotalSongsForHeatmap( )
	{
		ContentResolver mCr = getContentResolver();
		// 1000 is kept if the count cannot be read; the value read, or 1000, also replaces
		// mHeatMapTotal.
		int totalCount = 1000;
		Cursor mCursor;
		
		Uri searchUri = MoodDatabase.Songs.CONTENT_COUNT_URI;
		
		mCursor = mCr.query(searchUri, null, null, null, null);
		mCursor.moveToFirst();
		
		try
		{
			totalCount = mCursor.getInt(0);
		}
		catch (Exception e)
		{
			OurLogger.verbose(TAG, "error getting cursor for total count.");
		}
		
		try
		{
			mCursor.close();
		}
		catch (Exception e) {}
		
		mHeatMapTotal = totalCount;
		
		return mHeatMapTotal;
	}
	
	public void populateDiscoverGrid(String[] moodIds)
	{
		// The total restarts at 0 and counts every non-zero id, including ids outside the grid; a
		// null entry counts as 0 and is logged, and a non-numeric one throws
		// NumberFormatException. Each id inside the grid sends its own DIS_UPDATE_GRID_COUNT
		// broadcast.
		mHeatMapTotal = 0;
		if (moodIds != null)
		{
			for (int i=0; i<moodIds.length; i++)
			{
				int moodId = 0;
				
				if (moodIds[i] != null)
				{
					moodId = Integer.parseInt(moodIds[i].trim());
				}
					
				Intent intent = new Intent();
				
				if (moodId != 0)
				{
					mHeatMapTotal++;
					intent.setAction("DIS_UPDATE_GRID_COUNT");
					
					int x = moodIDToGridXRaw( moodId );
					int y = moodIDToGridYRaw( moodId );
					
					// if (x value remains in range) and (y value remains in range)
					if ((x >= 0 && x < 10) && (y >= 0 && y<10))
					{
						intent.putExtra("GridX", x);
						intent.putExtra("GridY", y);
						
						intent.putExtra("grid_mode", MoodGridController.GRID_MODE_HEATMAP);
						getApplicationContext( ).sendBroadcast( intent );
					}
					else
					{
						OurLogger.error(TAG, "that moodId: " + moodId + " wasn't recognized by our map.");
					}
				}
				else
				{
					OurLogger.error(TAG, "there were problems with that moodId = " + moodId);
				}
			}
		}
	}
	
	/**
	 * Runs deleteMissingFilesFromDB off the main thread.
	 */
	public class DeleteMissingSongsTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			deleteMissingFilesFromDB();
			return null;
		}
	}
	
	/**
	 * Works in two passes: first it loads artwork already on disc into the RAM cache, then it
	 * requests the missing artwork one at a time, taking a coverArtSemaphore permit before each
	 * request.
	 */
	private class AlbumArtThread extends Thread
	{
		private String[] tags, albumIDs;
		/**
		 * volatile so a cancel from another thread is seen by the loop checks.
		 */
		private volatile boolean running;
		
		public AlbumArtThread( String[] tags, String[] albumIDs )
		{
			this.tags = tags;
			this.albumIDs = albumIDs;
			running = true;
		}
		
		@Override
		public void run()
		{
			try
			{
				// load artwork already in the disc cache into the RAM cache first
				for ( int i=0; i<tags.length; i++ )
				{
					if ( !running )
					{
						return;
					}
	
					if ( CoverArt.hasAlbumArtwork( albumIDs[i] ) )
					{
						OurLogger.info( TAG, "AlbumArtThread.run(): Already have album art for " + 
								albumIDs[i] + " in disc cache, loading into RAM cache." );
						CoverArt.getAlbumArtSmall( albumIDs[i] );
					}
				}
				
				// then request the missing artwork one at a time
				for ( int i=0; i<tags.length && running; i++ )
				{
					if ( !CoverArt.hasAlbumArtwork( albumIDs[i] ) )
					{
						OurLogger.info( TAG, "AlbumArtThread.run(): Fetching album art for " + tags[i] + 
								", about to acquire CoverArt semaphore" );
						// Blocks while another request holds the permit; an interrupt raises
						// InterruptedException, which the catch below only logs.
						coverArtSemaphore.acquire();
						
						// Checked again after waking because stopAlbumArtRetrieval may release a
						// permit just to wake a cancelled thread; the woken thread then leaves
						// without requesting.
						if ( !running )
						{
							return;
						}
						
						OurLogger.info( TAG, "AlbumArtThread.run(): acquired CoverArt semaphore" );
						
						requestCoverArt( tags[i] );
					}
				}
			}
			catch ( Exception e )
			{
				OurLogger.error( TAG, e.getMessage() );
			}
		}
		
		public void cancel()
		{
			running = false;
		}
	}
	
	/**
	 * Every scanner-finished broadcast starts a new profiling pass, whether or not the scan came
	 * from triggerMediaScan.
	 */
	public class ScanFinishedIntentReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			startProfiling();
		}
	}
	
	/**
	 * Starts at 10; replaced by getTotalSongsForHeatmap, populateDiscoverGrid and setHeatMapTotal,
	 * and incremented for each newly inserted row with a mood.
	 */
	private int mHeatMapTotal = 10;
	/**
	 * Last grid built by generateHeatMap or generateDiscoverHeatMap, indexed [x][y], 10 by 10.
	 */
	int[][] mHeatMap = new int[10][10];
	
	/**
	 * A new all-zero 10 by 10 grid on each call; mHeatMap is not touched.
	 */
	public int[][] getFreshHeatMap()
	{
		return new int[10][10];
	}
	
	public void addToHeatMap(int xCoords, int yCoords)
	{
	}

	/**
	 * Success path for one file. The counters rise even for a path not in fileList. For a queued
	 * path the front is dequeued and the next file sent before this result is stored, then the
	 * path is recorded as completed and saved, and the pass ends when the network is down or
	 * fileList is empty. The result is then read from the track bundle map and written under the
	 * service monitor, and progress and the artist line are updated.
	 */
	@Override
	public void callbackWithStringArray( String filepath, 
			int successOrFailCode,
			HashMap<String, Integer> cursorList )
	{
		OurLogger.info(TAG, "callbackWithStringArray(): error code: " + successOrFailCode + ", file:" + filepath);
		
		// Passing true shows the no-connection dialog, error 1, when the network is down; a down
		// network also keeps the next file from being sent.
		boolean hasNetworkConnection = checkForNetworkAvailability( true );
		
		NUM_FILES_ITR++;
		NUM_FILES_SUCCESS++;
		
		if ( fileList.contains( filepath ) )
		{
			int i = fileList.indexOf( filepath );
			synchronized (fileQueueLock)
			{
				// The path must match the queue front to be dequeued; a mismatch is only logged
				// and leaves the front in place.
				if ( ((String)mFileQueue.getFront()).equals( fileList.get( i ) ) )
				{
					mFileQueue.dequeue();
				}
				else
				{
					OurLogger.error(TAG, "Uh oh, we have problems.");
				}

				// continue with the next queued file
				if ( hasNetworkConnection && !mFileQueue.isEmpty() )
				{
					identifyFileAndAddToDB( (String) mFileQueue.getFront(), mFileQueue.getFrontCursor());
				}
			}
			
			fileList.remove( i );
			
			if (mCompletedScanList == null)
			{
				mCompletedScanList = new HashSet<String>();
			}
			
			synchronized (mCompletedScanList)
			{
				if (!mCompletedScanList.contains(filepath))
				{
					mCompletedScanList.add(filepath);
				}
			}
			
			backupFailureAndCompletionLists();
			
			if ((hasNetworkConnection == false) || (fileList.size() == 0))
			{
				mIsWorking = false;
				
				setProgress( -1 );
				setProgressString( "" );
				
				finishProfiling();
				analysisFinalCleanup();
			}
		}
		
		IxdavanTrackBundleMap bundleMap = IxdavanTrackBundleMap.getInstance();
		HashMap<String,IxdavanTrackBundle> resultsMap = bundleMap.getBundleMap();
		IxdavanTrackBundle trackBundle = null;
		
		if (resultsMap != null)
		{
			trackBundle = resultsMap.get(filepath);
			// The bundle for this path must be in the map.
			String[] results = trackBundle.getStringArrayBundle();
			
			CoverArtData cad = new CoverArtData();
			if (trackBundle.getArtData() != null)
			{
				cad.setData(trackBundle.getArtData());
			}
			// The bundle's reference to the image bytes is dropped once they are copied into cad.
			trackBundle.setArtData(null);
			
			// cursorList must contain the bundle's path; a missing entry unboxes null and throws.
			int cursorPosition = cursorList.get(trackBundle.getFilePath());
			
			synchronized (this)
			{
				addResultToDB(results, cad, cursorPosition);
			}
		}
		
		updateProgress( NUM_FILES_ITR, NUM_FILES_TO_DO, pathToFilename( filepath ) );
		
		if (trackBundle != null)
		{
			setArtistString(trackBundle.getArtistName()+ " - " + trackBundle.getTrackTitle());
		}
	}
  
	/**
	 * Writes each result that has a bundle and removes its path from fileList; unlike the
	 * single-file callback it neither advances the queue nor changes the counters, and
	 * errorResponses and noMatchList are not read.
	 */
	@Override
	public void callbackWithBundleList(ArrayList<String> resultFileList, HashMap<String,String> errorResponses, ArrayList<String> noMatchList)
	{
		OurLogger.info(TAG, "callbackWithBundleList()");
		
		for (String file : resultFileList)
		{
			IxdavanTrackBundleMap mapper = IxdavanTrackBundleMap.getInstance();
			HashMap<String,IxdavanTrackBundle> bundleMap = mapper.getBundleMap();
			
			if (bundleMap.containsKey(file))
			{
				synchronized (fileListLock)
				{
					fileList.remove(file);
				}
				
				IxdavanTrackBundle trackBundle = bundleMap.get(file);
				if (trackBundle.getArtData() == null)
				{
					CoverArtData cab = new CoverArtData();
					synchronized (this)
					{
						addResultToDB(trackBundle.getStringArrayBundle(), cab, 0);
					}
				}
				else
				{
					CoverArtData cab = new CoverArtData();
					cab.setData(trackBundle.getArtData());
					synchronized (this)
					{
						addResultToDB(bundleMap.get(file).getStringArrayBundle(), cab, 0);
					}
				}
			}
		}
	}
	
	@Override
	public void callbackWithFailure(String filename)
	{
		OurLogger.info(TAG, "callbackWithFailure(): " + filename);
		
		boolean hasNetworkConnection = checkForNetworkAvailability( true );
		
		// A null filename is ignored completely: no count and no dequeue.
		if (filename != null)
		{
			NUM_FILES_ITR++;
			NUM_FILES_FAILED++;
			if (fileList.contains(filename))
			{
				int i = fileList.indexOf( filename );
				synchronized (fileQueueLock)
				{
					if ( ((String)mFileQueue.getFront()).equals( fileList.get( i ) ) )
					{
						mFileQueue.dequeue();
					}
					else
					{
						OurLogger.error(TAG, "Uh oh, we have problems.");
					}
					
					// continue with the next queued file
					if ( hasNetworkConnection && !mFileQueue.isEmpty() )
					{
						identifyFileAndAddToDB( (String) mFileQueue.getFront(), mFileQueue.getFrontCursor());
					}
				}
				
				fileList.remove( i );
				
				// only record the failure when the network was available
				if (hasNetworkConnection)
				{
					// Failures are recorded only while the network is up, so a file that failed
					// for lack of network is tried again in a later pass.
					if ( mFailedFileList == null )
					{
						mFailedFileList = new HashSet<String>();
					}
					
					mFailedFileList.add( filename );
					
					// save immediately after failure
					backupFailureAndCompletionLists();
				}
				
				updateProgress( NUM_FILES_ITR, NUM_FILES_TO_DO, pathToFilename( filename ) );
				
				// With the network down and files left, the pass ends below and is marked
				// interrupted so wasScanInterrupted reports it.
				if ((hasNetworkConnection == false) && (fileList.size() > 0))
				{
					// there's still music to scan.
					mScanWasInterrupted = true;
				}
				
				if ((hasNetworkConnection == false) || (fileList.size() == 0))
				{
					OurLogger.error(TAG, "we have finished scanning.");
					
					mIsWorking = false;
					setProgress( -1 );
					setProgressString( "" );
					
					finishProfiling();
					analysisFinalCleanup();
				}
			}
		}
	}
  
	/**
	 * Selects all music on external storage.
	 * @return a cursor holding all songs on the device.
	 */
	public Cursor cursorListOfAllAudio()
	{
		// is_music != 0 keeps only files the media store flags as music; rows come in ascending
		// _ID order, and the joins in this class pair that _ID with android_media_id.
		String selection = "is_music != 0";
		
		String[] projection = new String[] {
				"_id",
				"artist",
				"album",
				"album_id",
				"title",
				"_data",
				"_display_name",
				"duration",
				"date_added"
		};
		
		ContentResolver mCr = getContentResolver();
		return mCr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "_ID ASC" );
	}
	
	// remove the song from the MoodID database
	public void pleasePruneSong(Song song)
	{
		// Matches song.getId() against the song table's own _id column.
		ContentResolver mCr = getContentResolver();	
		OurLogger.verbose(TAG, "pleasePruneSong(): deleting:" + String.valueOf(song.getId()));
		
		mCr.delete(MoodDatabase.Songs.CONTENT_URI, "_id=?", 
				new String[] {String.valueOf(song.getId())});
	}
	
	/**
	 * Selects the music on external storage; the time is currently not used as a filter.
	 * @return a cursor holding the selected songs.
	 */
	public Cursor cursorListOfNewAudioSince(Long time)
	{
		// Same selection, projection and order as cursorListOfAllAudio.
		String selection = "is_music != 0";
		
		String[] projection = new String[] {
				"_id",
				"artist",
				"album",
				"album_id",
				"title",
				"_data",
				"_display_name",
				"duration",
				"date_added"
		};
		
		ContentResolver mCr = getContentResolver();
		return mCr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "_ID ASC" );
	}

	/**
	 * profilingStarted is called when a pass triggers a scan or sends its first file, and when a
	 * listener is set mid-pass; profilingFinished comes from finishProfiling.
	 */
	public interface ProfilingListener
	{
		void profilingFinished();

		void profilingStarted();
	}

	/**
	 * moodid "" marks an unrecognised mood, moodMode is 0 for detailed and 1 for simplified, and
	 * hashMapLookup is the discover key. The clearGrid argument is not stored.
	 */
	private class GridInfo
	{
		String moodid = "";
		int moodMode;
		String moodName;
		String gnTagId;
		String hashMapLookup;

		public GridInfo()
		{
		}

		public GridInfo(String moodid, int moodMode, boolean clearGrid, String moodName, String gnTagId, String hashmapKey)
		{
			this.moodid = moodid;
			this.moodMode = moodMode;
			this.moodName = moodName;
			this.gnTagId = gnTagId;
			hashMapLookup = hashmapKey;
		}
	}

	/**
	 * onNewDiscoverListLoaded gets the bundle of ids and keys built in
	 * handleDiscoverClientCallbacksAndSendIntent; onNoDiscoverResults gets an empty bundle.
	 */
	public interface DiscoverListener
	{
		void onNewDiscoverListLoaded(Bundle b);

		void onNoDiscoverResults(Bundle b);
	}
}
