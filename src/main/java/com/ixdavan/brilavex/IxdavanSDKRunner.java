/*
 * Runs music recognition and metadata lookups through GNOperations and turns their results into
 * IxdavanTrackBundle objects. A lazily created singleton first builds two GNConfig objects in
 * setupGNConfig: one with cover art off for recognition and metadata, and one with cover art on
 * for artwork. Each lookup method then hands a new MoodIdResultReady listener and one of these
 * configs to a GNOperations call. The listener queues every result on one parser thread, where it
 * builds bundles, writes descriptor ids and texts into the shared IxdavanTrackBundleMap, saves
 * artwork, broadcasts an intent and reports through MoodIdResultCallback. On every normal path
 * each non-album result releases MoodMachineService.coverArtSemaphore once, while an album-ID
 * batch is reported in one list callback.
 */
package com.ixdavan.brilavex;

import android.content.Context;
import android.content.Intent;

import com.ixdavan.mmid.MobileSDK.GNAlbumIDFileError;
import com.ixdavan.mmid.MobileSDK.GNAlbumIDSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNAlbumIDSearchResult;
import com.ixdavan.mmid.MobileSDK.GNAlbumIdAttributes;
import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNDescriptor;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.moodid.Constants;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.models.IxdavanTrackBundleMap;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.utils.OurLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IxdavanSDKRunner {

	private final boolean DEBUG = false;
	private static final String TAG = "IxdavanSDKRunner";
	/**
	 * Main config, built with cover art off. The list, track-ID, single-file and batch lookups use
	 * it, and setPropertyOnGNConfig changes it.
	 */
	private GNConfig mConfig;
	/**
	 * Built from the same client id and language as the main config, but with content.coverArt set
	 * to 1 in the DEFAULT and EVERYTHING cases. Only doSDKGnIdLookupAndSaveCoverArt uses it.
	 */
	private GNConfig mCoverArtConfig;
	/**
	 * Holds the listener of the most recent request. Each lookup replaces it, and each request
	 * gets its own listener object.
	 */
	private MoodIdResultReady mResultReady;
	/**
	 * Stored by setupGNConfig and reused when a lookup has to run setup itself. It is also handed
	 * to every listener for resource strings and broadcasts.
	 */
	private Context context;
	/**
	 * Set once setup has built the main config. After that, setupGNConfig returns at once without
	 * rebuilding either config.
	 */
	private boolean gnConfigHasBeenInit = false;
	// every result is parsed on this one thread, in the order the results arrive
	private final ExecutorService mParser = Executors.newSingleThreadExecutor();

	/**
	 * Values for initType in setupGNConfig. Any other value, STRIPPED_DOWN included, reaches the
	 * default case, so both configs get only the language and debug properties.
	 */
	public static final int DEFAULT = 0;
	public static final int STRIPPED_DOWN = 1;
	public static final int EVERYTHING = 2;

	public boolean setupGNConfig(Context _context, int initType) {

		boolean gnOperationStatus = false;
		// Replaced on every call, even when the configs already exist, so later lookups that run
		// setup or create listeners use the latest context.
		this.context = _context;
		
		// Only the first successful call builds anything. Later calls return true with any
		// initType and leave both configs as they are.
		if (!gnConfigHasBeenInit) {
			// The client id is the id and tag joined by a hyphen, so id abc with tag x1 gives
			// abc-x1; both configs are created with it.
			String clientId = Constants.getGMClientId() + "-" + Constants.getGMClientTag();
			String language = MoodIDApplication.getLanguage();
			String gnLanguage = LocaleConversion
					.convertAndroidToIxdavanLocale(language);
			try {
				mConfig = GNConfig.init(clientId, context.getApplicationContext());
				mConfig.setProperty("content.lang", gnLanguage);
				mConfig.setProperty("debugEnabled", "0");
				
				// EVERYTHING and DEFAULT set the same properties with the same values here, and
				// both keep cover art off in this config.
				switch (initType) {

				// This will set up the GNConfig properties for EVERYTHING config
				case EVERYTHING: {
					mConfig.setProperty("content.era", "1");
					mConfig.setProperty("content.era.level", "EXTENDED");

					mConfig.setProperty("content.mood", "1");
					mConfig.setProperty("content.mood.level", "EXTENDED");

					mConfig.setProperty("content.origin", "1");
					mConfig.setProperty("content.origin.level", "EXTENDED");

					mConfig.setProperty("content.tempo", "1");
					mConfig.setProperty("content.tempo.level", "EXTENDED");
					
					mConfig.setProperty("content.genre.level", "EXTENDED");
					
					mConfig.setProperty("content.coverArt", "0");
					mConfig.setProperty("content.coverArt.genreCoverArt", "0");
					mConfig.setProperty("content.coverArt.sizePreference","MEDIUM");
					
					mConfig.setProperty("content.artistType", "1");
					mConfig.setProperty("content.artistType.level", "EXTENDED");
					
					mConfig.setProperty("content.musicId.queryPreference.singleBestMatch", "1");
					mConfig.setProperty("content.albumId.queryPreference.useFingerprint", "1");
					mConfig.setProperty("content.albumId.queryPreference.useTagData", "0");

					break;
				}
				// This will set up the GNConfig properties for DEFAULT config
				case DEFAULT: {
					mConfig.setProperty("content.era", "1");
					mConfig.setProperty("content.era.level", "EXTENDED");

					mConfig.setProperty("content.mood", "1");
					mConfig.setProperty("content.mood.level", "EXTENDED");

					mConfig.setProperty("content.origin", "1");
					mConfig.setProperty("content.origin.level", "EXTENDED");

					mConfig.setProperty("content.tempo", "1");
					mConfig.setProperty("content.tempo.level", "EXTENDED");
					
					mConfig.setProperty("content.genre.level", "EXTENDED");
					
					mConfig.setProperty("content.coverArt", "0");
					mConfig.setProperty("content.coverArt.genreCoverArt", "0");
					mConfig.setProperty("content.coverArt.sizePreference","MEDIUM");
					mConfig.setProperty("content.coverArt.sizePreference","MEDIUM");
					
					mConfig.setProperty("content.artistType", "1");
					mConfig.setProperty("content.artistType.level", "EXTENDED");
					
					mConfig.setProperty("content.musicId.queryPreference.singleBestMatch", "1");
					mConfig.setProperty("content.albumId.queryPreference.useFingerprint", "1");
					mConfig.setProperty("content.albumId.queryPreference.useTagData", "0");
					break;
				}
				default: {
					break;
				}
				}

				// Set before the cover-art config is built. If the second block throws, this call
				// returns false, but later calls see the flag and return true without building the
				// cover-art config again.
				gnConfigHasBeenInit = true;
			} catch (Exception e) {
				OurLogger.error(TAG, "error: " + e.getMessage());
				// The flag is still false here, so the next call retries. mConfig may already hold
				// the object created by init if a later property call threw.
				return gnOperationStatus;
			}

			try {
				// Mirrors the main config property for property, except that content.coverArt is 1
				// in both named cases.
				mCoverArtConfig = GNConfig.init(clientId, context.getApplicationContext());
				mCoverArtConfig.setProperty("content.lang", gnLanguage);
				mCoverArtConfig.setProperty("debugEnabled", "0");
				
				switch (initType) {

				// This will set up the GNConfig properties for EVERYTHING config
				case EVERYTHING: {
					mCoverArtConfig.setProperty("content.era", "1");
					mCoverArtConfig.setProperty("content.era.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.mood", "1");
					mCoverArtConfig.setProperty("content.mood.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.origin", "1");
					mCoverArtConfig.setProperty("content.origin.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.tempo", "1");
					mCoverArtConfig.setProperty("content.tempo.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.genre.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.coverArt", "1");
					mCoverArtConfig.setProperty("content.coverArt.genreCoverArt", "0");
					mCoverArtConfig.setProperty("content.coverArt.sizePreference","MEDIUM");
					
					mCoverArtConfig.setProperty("content.artistType", "1");
					mCoverArtConfig.setProperty("content.artistType.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.musicId.queryPreference.singleBestMatch", "1");
					mCoverArtConfig.setProperty("content.albumId.queryPreference.useFingerprint", "1");
					mCoverArtConfig.setProperty("content.albumId.queryPreference.useTagData", "0");

					break;
				}
				// This will set up the GNConfig properties for DEFAULT config
				case DEFAULT: {
					mCoverArtConfig.setProperty("content.era", "1");
					mCoverArtConfig.setProperty("content.era.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.mood", "1");
					mCoverArtConfig.setProperty("content.mood.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.origin", "1");
					mCoverArtConfig.setProperty("content.origin.level", "EXTENDED");

					mCoverArtConfig.setProperty("content.tempo", "1");
					mCoverArtConfig.setProperty("content.tempo.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.genre.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.coverArt", "1");
					mCoverArtConfig.setProperty("content.coverArt.genreCoverArt", "0");
					mCoverArtConfig.setProperty("content.coverArt.sizePreference","MEDIUM");
					
					mCoverArtConfig.setProperty("content.artistType", "1");
					mCoverArtConfig.setProperty("content.artistType.level", "EXTENDED");
					
					mCoverArtConfig.setProperty("content.musicId.queryPreference.singleBestMatch", "1");
					mCoverArtConfig.setProperty("content.albumId.queryPreference.useFingerprint", "1");
					mCoverArtConfig.setProperty("content.albumId.queryPreference.useTagData", "0");
					break;
				}
				default: {
					break;
				}
				}

				gnConfigHasBeenInit = true;
			} catch (Exception e) {
				OurLogger.error(TAG, "error: " + e.getMessage());
				return gnOperationStatus;
			}
		}
		// True when both blocks finished on this call, or when an earlier call had already set the
		// flag.
		gnOperationStatus = gnConfigHasBeenInit;
		return gnOperationStatus;
	}

	/**
	 * Reports the setup flag, which is set only after the main config has all its properties.
	 */
	public boolean hasConfigRan() {
		return gnConfigHasBeenInit;
	}

	private static IxdavanSDKRunner mInstance;

	public boolean isGNConfigured() {
		// True as soon as mConfig has been assigned, even if a property call in setup then threw
		// and left the flag false.
		return (mConfig != null);
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards. Setup runs on
	 * this instance, and lookups that find no config run it with the stored context.
	 */
	public static IxdavanSDKRunner getInstance() {
		if (mInstance == null) {
			mInstance = new IxdavanSDKRunner();
		}
		return mInstance;
	}

	private IxdavanSDKRunner() {

	}

	/**
	 * Properties can only be changed once setup has built the config. Before that this call does
	 * nothing.
	 */
	public void setPropertyOnGNConfig(String propConst, String setToValue) {
		if (gnConfigHasBeenInit) {
			// Only the main config changes; the cover-art config keeps the values set during
			// setup.
			mConfig.setProperty(propConst, setToValue);
		}
	}

	public void doSDKAlbumIdListLookup(ArrayList<GNAlbumIdAttributes> gnIdsList, MoodIdResultCallback callback){
		
		// Runs setup with the context stored by an earlier setup call, and does not check its
		// return value.
		if(mConfig == null) setupGNConfig(context, DEFAULT);
		
		// This constructor leaves filename, gnId and albumIdMode unset. With a non-null best
		// response, GNResultReady therefore builds no bundle and saves no art: it records the
		// error code, reports only a missing best response, and releases the cover-art semaphore.
		mResultReady = new MoodIdResultReady(context, callback, gnIdsList);

		GNOperations.albumIdList(mResultReady, mConfig, gnIdsList);

	}
	public void doSDKGnIdLookupAndSaveCoverArt(String gnId, int valueToReleaseSemaphore, MoodIdResultCallback callback) {
		// Checked against the cover-art config, which setup builds after the main one.
		if(mCoverArtConfig == null){
			setupGNConfig(context, DEFAULT);
		}
		// gnId is set, so GNResultReady takes the save-and-broadcast branch when the response
		// carries cover art. Every path of that branch releases the cover-art semaphore once.
		mResultReady = new MoodIdResultReady(gnId, valueToReleaseSemaphore, context, callback);
		GNOperations.fetchByAlbumId(mResultReady, mCoverArtConfig, gnId);
	}
	public void doSDKTrackIdLookupAndSaveResultToArray(String gnId, MoodIdResultCallback callback) {
		
		if(mConfig == null) setupGNConfig(context, DEFAULT);

		mResultReady = new MoodIdResultReady(context, callback, gnId);
		// Same gnId listener as the cover-art lookup, but with the main config. Art is saved only
		// if the response still carries cover art.
		GNOperations.fetchByAlbumId(mResultReady, mConfig, gnId);
	}

	/**
	 * This method will asynchronously perform the file lookup and save results
	 * to an array.
	 */
	public void doSDKFileLookupAndSaveResultToArray(String fileToRecognize, String[] metaDataResult, MoodIdResultCallback callback) {
		if (mConfig != null) {
			mResultReady = new MoodIdResultReady(fileToRecognize, context, callback);
			// The first test accepts a lower-case .wav, .mp3, .mp4 or .m4a ending on any name, and
			// .3gp only when the name does not start with "._".
			if(fileToRecognize.endsWith(".wav") || fileToRecognize.endsWith(".mp3")
					|| fileToRecognize.endsWith(".mp4") || fileToRecognize.endsWith(".m4a") 
					|| (fileToRecognize.endsWith(".3gp") && !fileToRecognize.startsWith("._"))){
				
				GNOperations.recognizeMIDFileFromFile(mResultReady, mConfig, fileToRecognize);
				
			} else if(fileToRecognize.endsWith(".WAV") || fileToRecognize.endsWith(".MP3")
					|| fileToRecognize.endsWith(".MP4") || fileToRecognize.endsWith(".3GP")
					|| !fileToRecognize.startsWith("._")){
				
				// The second test accepts the upper-case endings, and any name without the "._"
				// prefix whatever its ending, so a.flac is sent for recognition.
				GNOperations.recognizeMIDFileFromFile(mResultReady, mConfig, fileToRecognize);
				
			} else {
				// Reached only by a name with the "._" prefix and none of the accepted endings,
				// lower-case .3gp counting as none. ._a.3gp and ._a.flac end here, while ._a.mp3
				// passes the first test and ._a.MP3 passes the second.
				callback.trackBundleFailed(fileToRecognize);
			}

		} else {
			// do the setup first !
			setupGNConfig(this.context, DEFAULT);
			// After setup with the stored context, the same two extension tests decide between
			// recognition and trackBundleFailed.
			mResultReady = new MoodIdResultReady(fileToRecognize, context, callback);
			
			if(fileToRecognize.endsWith(".wav") || fileToRecognize.endsWith(".mp3")
					|| fileToRecognize.endsWith(".mp4") || fileToRecognize.endsWith(".m4a") 
					|| (fileToRecognize.endsWith(".3gp") && !fileToRecognize.startsWith("._"))){
				
				GNOperations.recognizeMIDFileFromFile(mResultReady, mConfig, fileToRecognize);
				
			} else if(fileToRecognize.endsWith(".WAV") || fileToRecognize.endsWith(".MP3")
					|| fileToRecognize.endsWith(".MP4") || fileToRecognize.endsWith(".3GP")
					|| !fileToRecognize.startsWith("._")){
				
				GNOperations.recognizeMIDFileFromFile(mResultReady, mConfig, fileToRecognize);
				
			} else {
				callback.trackBundleFailed(fileToRecognize);
			}
		}

	}
	
	/**
	 * The listener made here takes the album-ID branch: its results are collected into its own
	 * bundleList and reported once for the batch instead of one by one.
	 */
	public void doSDKAlbumIdFileLookupAndSaveResultToArray(ArrayList<String> filePathList, MoodIdResultCallback callback){
		// The listener is created even when setup has not succeeded; in that case no lookup starts
		// and the callback is never called.
		mResultReady = new MoodIdResultReady(filePathList, context, callback);
		if(gnConfigHasBeenInit){
			GNOperations.albumIdFile(mResultReady, mConfig, filePathList);
		}
	}
	
	private void addToEraMap(Integer eraId, String eraData){
		// Each helper forwards one descriptor id and its text to the shared map singleton. All of
		// these writes happen on the parser thread.
		IxdavanTrackBundleMap.getInstance().addToEraMap(eraId, eraData);
	}
	
	private void addToGenreMap(Integer genreId, String genreData){
		IxdavanTrackBundleMap.getInstance().addToGenreMap(genreId, genreData);
	}
	
	private void addToOriginMap(Integer originId, String originData) {
		IxdavanTrackBundleMap.getInstance().addToOriginMap(originId, originData);
	}
	
	private void addToArtistTypeMap(Integer artistTypeId, String artistTypeData){
		IxdavanTrackBundleMap.getInstance().addToArtistTypeMap(artistTypeId, artistTypeData);
	}
	
	private void addToTempoMap(Integer tempoId, String tempoData){
		IxdavanTrackBundleMap.getInstance().addToTempoMap(tempoId, tempoData);
	}
	
	/**
	 * One listener per request. The constructor used decides whether albumIdMode is set, and else
	 * which of filename and gnId is set, and that in turn picks the album-ID, single-file or
	 * cover-art path when results arrive. The error code stays -1 until a result is read.
	 */
	private class MoodIdResultReady implements GNSearchResultReady, GNOperationStatusChanged {
		private Context context;
		/**
		 * Best response of the last non-album result, read and used on the parser thread.
		 */
		private GNSearchResponse bestResponse;
		private String gnId;
		private String filename;
		private MoodIdResultCallback resultCallback;
		private int errorCode = -1;
		/**
		 * File ident to error message, filled from album-ID error responses.
		 */
		private HashMap<String, String> mErrorResponses = new HashMap<String, String>();
		/**
		 * File idents that album-ID recognition could not match.
		 */
		private ArrayList<String> mNoMatchList = new ArrayList<String>();
		/**
		 * Paths of bundles built in album-ID mode, reported together in one trackBundleListFilled
		 * call. The three collections are never cleared, so a second result on the same listener
		 * would be reported along with the first one's entries.
		 */
		private ArrayList<String> bundleList = new ArrayList<String>();
		private boolean albumIdMode = false;
		
		/**
		 * Sets gnId only; the track-ID lookup uses it.
		 */
		public MoodIdResultReady(Context context, MoodIdResultCallback callback, String theGnId) {
			this.context = context;
			this.resultCallback = callback;
			this.gnId = theGnId;
		}
		/**
		 * Keeps neither the list nor any id, so results take the non-album branch with no filename
		 * and no gnId.
		 */
		public MoodIdResultReady(Context context, MoodIdResultCallback callback, ArrayList<GNAlbumIdAttributes> gnIdsList){
			this.context = context;
			this.resultCallback = callback;
		}
		
	    /**
	     * Used by the cover-art lookup; it sets the same fields as the three-argument gnId
	     * constructor.
	     */
	    public MoodIdResultReady(String gnId, int valueToReleaseSemaphore, Context context, MoodIdResultCallback callback) {
	    	this.context = context;
	    	this.resultCallback = callback; 
	    	this.gnId = gnId;
	    }
		/**
		 * Sets filename only, so results take the single-file bundle path.
		 */
		public MoodIdResultReady(String fileToRecognize,
				Context context, MoodIdResultCallback callback) {
			this.filename = fileToRecognize;
			this.context = context;
			this.resultCallback = callback;
		}
		/**
		 * Sets albumIdMode, which sends every result to the batch branch; the path list itself is
		 * not stored.
		 */
		public MoodIdResultReady(ArrayList<String> filePathList, Context context, MoodIdResultCallback callback) {
			this.context = context;
			this.resultCallback = callback;
			this.albumIdMode = true;
		}
		
		/**
		 * Status updates are not acted on; all work starts from GNResultReady.
		 */
		@Override
		public void GNStatusChanged(GNStatus status) {			
		}

		/**
		 * Queues the parse and returns at once, for every result delivered to this listener.
		 */
		@Override
		public void GNResultReady(GNSearchResult result) {
			
			// Parsing runs on the runner's parser thread, so callbacks arrive off the SDK's thread.
			// Results are parsed one at a time, so the shared maps are never written at once.
			Runnable parseTask = new Runnable() {
				
				@Override
				public void run() {
					
					// A failure is reported here but does not stop the run. The code below still
					// reads the error code and best response, without reporting the file again.
					if(result.isFailure()){
						OurLogger.error(TAG, "GNResultReady(): Failed to fetch results.");
						// For gnId, list and album-ID listeners filename is null, so the callback
						// receives null here.
						resultCallback.trackBundleFailed(filename);
					} 
					
					// The non-album branch serves single-file, gnId and list listeners, which
					// differ only in which of filename and gnId is set.
					if(!albumIdMode){
						
						errorCode = result.getErrCode();
						bestResponse = result.getBestResponse();
						
						if (bestResponse != null) {
							// A filename takes precedence over gnId. Despite the log text, the
							// semaphore is released only after the bundle is built, at the end of
							// this branch.
							if (filename != null && filename.length() > 0) {
								OurLogger.error(TAG,"GNResultReady(): Has filename.  Creating track bundle.  Releasing CoverArt semaphore and exiting.");
								// createGNTrackBundleAndAddResults stores the bundle in the shared
								// map and calls trackBundleFilled with errorCode.
								IxdavanTrackBundle newBundle = new IxdavanTrackBundle(filename);
								createGNTrackBundleAndAddResults(bestResponse, newBundle);

							} else if (gnId != null && gnId.length() > 0 && bestResponse.getCoverArt() != null) {
								if (bestResponse.getAlbumId() == null) {
									//
									// do this to release semaphore
									//
									OurLogger.error(TAG,"GNResultReady(): fetched album art but albumID is null for " + bestResponse.getAlbumTitle() 
											+ ". Releasing CoverArt semaphore and exiting.");
									// Released here because the return skips the release at the
									// end of this branch, which keeps it to one release per
									// result.
									MoodMachineService.coverArtSemaphore.release();
									return;
								}

								// The lock is this Runnable, and each result gets its own
								// Runnable. Cover-art saves of different results are kept apart
								// by the single parser thread, not by this block.
								synchronized (this) {
									byte[] bytes = bestResponse.getCoverArt().getData();
									if (bytes != null && bytes.length > 0) {
										// The album id is cut at its first hyphen and the prefix
										// is parsed as a long, so 4521-7F gives 4521. An id
										// without a hyphen is parsed whole, and a non-numeric
										// prefix throws NumberFormatException.
										long albumId = Long.parseLong(bestResponse.getAlbumId().split("-")[0]);
										OurLogger.info(TAG,"GNResultReady(): received album art for album name: " + bestResponse.getAlbumTitle() 
												+ ", albumID: " + albumId + ", bytes: "+ bytes.length + ", trackID: "+ bestResponse.getTrackId());
										// Saves the artwork under that numeric id and the track
										// id, then links the artist and album title to the same
										// id.
										CoverArt.setAlbumArtwork(context, bytes,albumId, bestResponse.getTrackId());
										CoverArt.setAlbumIdForArtistAndAlbum(bestResponse.getArtist(),bestResponse.getAlbumTitle(), albumId);
										
										// Sent through the application context with the track id
										// and album title as extras. A failure to send is logged
										// and not rethrown.
										Intent intent = new Intent("NOTIFICATION_INTENT_DISCOVER_ALBUM");
										intent.putExtra("gnid",bestResponse.getTrackId());
										intent.putExtra("albumTitle",bestResponse.getAlbumTitle());
										try {
											context
													.getApplicationContext()
													.sendBroadcast(intent);
										} catch (Exception e) {
											OurLogger.error(TAG,"error: " + e.getMessage());
										}
									} else {
										OurLogger.error(TAG,"GNResultReady(): no album art returned for " + bestResponse.getAlbumTitle() + ". Exiting.");
									}
								}
							}
						} else if (!result.isFailure()) {
							// A missing best response without the failure flag is reported here,
							// because the failure report above has not run for it.
							OurLogger.error(TAG,"GNResultReady(): result best response == null");
							resultCallback.trackBundleFailed(filename);
						}
						
						OurLogger.info(TAG,"GNResultReady(): releasing CoverArt semaphore.");
						// Reached by every path of the non-album branch except the early return
						// above, which releases for itself.
						MoodMachineService.coverArtSemaphore.release();
						
					} else {
						// In album-ID mode, results of any other type are skipped without a
						// callback.
						if (result instanceof GNAlbumIDSearchResult) {
							if (result.isFailure()) {
								errorCode = result.getErrCode();
								// A failed album-ID result therefore reaches trackBundleFailed
								// twice: first with the null filename above, then with the literal
								// text failure.
								resultCallback.trackBundleFailed("failure");
							} else {
								GNAlbumIDSearchResult albumResult = (GNAlbumIDSearchResult) result;

								GNSearchResponse[] responses = albumResult.getResponses();
								if (albumResult.isFailure()) {
									// We'll return full errors for the UI
									for (GNAlbumIDFileError errorResponse : albumResult
											.getErrorResponses()) {
										// mErrorResponses, mNoMatchList and bundleList belong to
										// this listener, so each callback receives this batch
										// only.
										mErrorResponses.put(errorResponse.getFileIdent(),
												errorResponse.getErrMessage());
									}
									// Only the error map is passed; the bundle and no-match
									// arguments are null.
									resultCallback.trackBundleListFilled(null, mErrorResponses, null);

								} else { // Fetch results.
									//
									// if some failed and some could not be classified, collect the
									// successful ones as well as the no-match and error lists of the failures
									//
									if (albumResult.isAlbumIdPartialFailure()) {

										// Each response is cast to the album-ID response type to
										// get the file ident that names its bundle. In
										// albumIdMode, createGNTrackBundleAndAddResults only
										// stores the bundle and appends its path to bundleList.
										for (GNSearchResponse gnResult : responses) {
											IxdavanTrackBundle tempBundle = new IxdavanTrackBundle(((GNAlbumIDSearchResponse) gnResult).getFileIdent()); 
											createGNTrackBundleAndAddResults(gnResult,tempBundle);
										}
										
										for (String noMatchResponse : albumResult
												.getNoMatchResponses()) {
											mNoMatchList.add(noMatchResponse);
										}

										for (GNAlbumIDFileError errorResponse : albumResult
												.getErrorResponses()) {
											mErrorResponses.put(errorResponse.getFileIdent(),
													errorResponse.getErrMessage());
										}

										// One callback covers the whole batch, with successes,
										// errors and no-matches together.
										resultCallback.trackBundleListFilled(bundleList, mErrorResponses, mNoMatchList);

									} else if (albumResult
											.isAlbumIdNoMatchStatus()) {
										for (String noMatchResponse : albumResult.getNoMatchResponses()) {
											mNoMatchList.add(noMatchResponse);
										}
										// With only no-match results, the bundle and error
										// arguments are passed empty, as the callback reads them.
										resultCallback.trackBundleListFilled(bundleList, mErrorResponses, mNoMatchList);
										
									} else { // responses
										// Full match: every response becomes a stored bundle, and
										// its path goes into bundleList.
										for (GNSearchResponse gnResult : responses) {
											IxdavanTrackBundle tempBundle = new IxdavanTrackBundle(((GNAlbumIDSearchResponse) gnResult).getFileIdent()); 
											createGNTrackBundleAndAddResults(gnResult,tempBundle);
										}
										// The error and no-match arguments are this listener's
										// collections, empty unless an earlier result on it filled
										// them.
										resultCallback.trackBundleListFilled(bundleList, mErrorResponses, mNoMatchList);
									}
								}
							}
						}
					}
				}

			};
			
			mParser.execute(parseTask);
		}	
		
		public void addTrackBundleToHashMap(IxdavanTrackBundle bundle){
			// Keyed by the bundle's file path; in album-ID mode that path is the response's file
			// ident.
			IxdavanTrackBundleMap.getInstance().getBundleMap().put(bundle.getFilePath(), bundle);
		}
		
		/**
		 * Copies the response's fields into the bundle, with not-found resource strings where
		 * fields are missing. It records each descriptor id and its text in the shared maps, then
		 * stores and reports the bundle according to albumIdMode.
		 */
		public void createGNTrackBundleAndAddResults(GNSearchResponse bestResponse, IxdavanTrackBundle newBundle){
			if (bestResponse != null) {

				if (bestResponse.getTrackId() == null || bestResponse.getTrackId().length() <= 0) {
					OurLogger.info(TAG,"could not get track ID");
				} else {
					newBundle.setGNId(bestResponse.getTrackId());
				}

				// The title is read without a null check; an empty title falls back to the
				// not-found string.
				if (bestResponse.getTrackTitle().length() == 0) {
					newBundle.setTrackTitle(context.getResources().getString(R.string.track_not_found));
					OurLogger.info(TAG,"could not get track title");
				} else {
					newBundle.setTrackTitle(bestResponse.getTrackTitle());
				}

				// If both are empty, the bundle gets the not-found string. If both are set and
				// differ, the track artist wins, so album artist X with artist Y stores Y. If only
				// one is set, that one is stored. If they are equal, the album artist is stored,
				// which is the same text.
				if (bestResponse.getAlbumArtist().length() == 0 && bestResponse.getArtist().length() == 0) {
					newBundle.setArtistName(context.getResources().getString(R.string.artist_not_found));
					OurLogger.error(TAG,"could not find artist name");
				} else if (!bestResponse.getAlbumArtist().equals(bestResponse.getArtist())
						&& bestResponse.getAlbumArtist().length() != 0
						&& bestResponse.getArtist().length() != 0) {
					newBundle.setArtistName(bestResponse.getArtist());
					OurLogger.info(TAG,"got artist name: " + bestResponse.getArtist());
				} else if (bestResponse.getAlbumArtist().length() == 0
						&& bestResponse.getArtist().length() != 0) {

					newBundle.setArtistName(bestResponse.getArtist());
					OurLogger.info(TAG,"got artist name: "+ bestResponse.getArtist());
				} else if (bestResponse.getAlbumArtist().length() != 0
						&& bestResponse.getArtist().length() == 0) {
					newBundle.setArtistName(bestResponse.getAlbumArtist());
					OurLogger.info(TAG,"got artist name: "+ bestResponse.getAlbumArtist());
				} else { // bestResponse.getAlbumArtist().equals(bestResponse.getArtist())
					newBundle.setArtistName(bestResponse.getAlbumArtist());
					OurLogger.info(TAG,"got artist name: "+ bestResponse.getAlbumArtist());
				}

				// The album id is copied only when non-empty; otherwise the bundle keeps whatever
				// it already had.
				if(bestResponse.getAlbumId() != null && bestResponse.getAlbumId().length() != 0 ){
					newBundle.setAlbumID(bestResponse.getAlbumId());
					OurLogger.info(TAG, "Got album id: " + bestResponse.getAlbumId());
				}
				
				if (bestResponse.getAlbumTitle() == null || bestResponse.getAlbumTitle().length() == 0) {
					newBundle.setAlbumTitle(context.getResources().getString(R.string.album_not_found));
					OurLogger.info(TAG,"album title not found");

				} else {
					newBundle.setAlbumTitle(bestResponse.getAlbumTitle());
					OurLogger.info(TAG,"got album title: "+ bestResponse.getAlbumTitle());
				}

				// Only the first descriptor is used. Its id is trimmed and parsed as an int for
				// the map key, so a non-numeric id throws NumberFormatException; the bundle keeps
				// the untrimmed id string.
				if (bestResponse.getArtistType() == null || bestResponse.getArtistType().length == 0) {
					newBundle.setArtistType(context.getResources().getString(R.string.artist_type_not_found));

				} else { // bestResponse.getArtistType() != null
					GNDescriptor[] gnDesc = bestResponse.getArtistType();
					newBundle.setArtistType(gnDesc[0].getId());
					addToArtistTypeMap(Integer.parseInt(gnDesc[0].getId().trim()), gnDesc[0].getData());
				}

				// Same pattern as artist type: the first descriptor goes into the bundle, and its
				// numeric key and text go into the era map.
				if (bestResponse.getEra() == null|| bestResponse.getEra().length == 0) {
					newBundle.setEraId(context.getResources().getString(R.string.era_not_found));
				} else { // bestResponse.getEra() != null
					GNDescriptor[] gnDesc = bestResponse.getEra();
					newBundle.setEraId(gnDesc[0].getId());
					addToEraMap(Integer.parseInt(gnDesc[0].getId().trim()),gnDesc[0].getData());
				}

				// Test for whether both album and track genre exist;
				// if both exist compare the first nodes of the arrays
				if ((bestResponse.getAlbumGenre().length != 0 && bestResponse.getTrackGenre().length != 0)) {

					GNDescriptor[] gnDescTrack = bestResponse.getTrackGenre();
					GNDescriptor[] gnDescAlbum = bestResponse.getAlbumGenre();

					// Track and album genre may have the same top level or different ones,
					// and either may carry more levels than the other.
					if (!gnDescAlbum[0].getId().equals(gnDescTrack[0].getId())) {
						newBundle.setGenreId(gnDescTrack[0].getId());
						addToGenreMap(Integer.parseInt(gnDescTrack[0].getId().trim()), gnDescTrack[0].getData());
					} else {
						newBundle.setGenreId(gnDescAlbum[0].getId());
						addToGenreMap(Integer.parseInt(gnDescAlbum[0].getId().trim()), gnDescAlbum[0].getData());
					}

					// A complete three-level hierarchy takes priority, the track's when both have
					// one. If only the album has three levels, the album levels are used even when
					// the track's top genre differs. For example, album [10, 20, 30] with track
					// [11, 21] stores 10, 20 and 30.
					if (gnDescAlbum.length == 3 && gnDescTrack.length != 3) {

						// An empty album top id leaves the genre id as set above and L1 unset, but
						// L2 and L3 are still taken from the album.
						if(gnDescAlbum[0].getId().length() != 0){
							newBundle.setGenreId(gnDescAlbum[0].getId());
							newBundle.setGenreL1Id(gnDescAlbum[0].getId());
							addToGenreMap(Integer.parseInt(gnDescAlbum[0].getId().trim()), gnDescAlbum[0].getData());
						} 

						newBundle.setGenreL2Id(gnDescAlbum[1].getId());
						addToGenreMap(Integer.parseInt(gnDescAlbum[1].getId().trim()), gnDescAlbum[1].getData());

						newBundle.setGenreL3Id(gnDescAlbum[2].getId());
						addToGenreMap(Integer.parseInt(gnDescAlbum[2].getId().trim()), gnDescAlbum[2].getData());

					} else if (gnDescTrack.length == 3) {

						if(gnDescTrack[0].getId().length() != 0){
							newBundle.setGenreId(gnDescTrack[0].getId());
							newBundle.setGenreL1Id(gnDescTrack[0].getId());
							addToGenreMap(Integer.parseInt(gnDescTrack[0].getId().trim()), gnDescTrack[0].getData());
						} 

						newBundle.setGenreL2Id(gnDescTrack[1].getId());
						addToGenreMap(Integer.parseInt(gnDescTrack[1].getId().trim()),gnDescTrack[1].getData());

						newBundle.setGenreL3Id(gnDescTrack[2].getId());
						addToGenreMap(Integer.parseInt(gnDescTrack[2].getId().trim()),gnDescTrack[2].getData());

					} else {
							// Neither array has three levels. The track's top level is used, and
							// L2 and L3 become not found even when either array had a second
							// level: album [10, 20] with track [10] stores only 10 as L1.
							newBundle.setGenreId(gnDescTrack[0].getId());
							newBundle.setGenreL1Id(gnDescTrack[0].getId());
							addToGenreMap(Integer.parseInt(gnDescTrack[0].getId().trim()),gnDescTrack[0].getData());
							
							newBundle.setGenreL2Id(context.getResources().getString(R.string.genre_not_found));
							newBundle.setGenreL3Id(context.getResources().getString(R.string.genre_not_found));
					}

				} else if (bestResponse.getAlbumGenre().length == 0
						&& bestResponse.getTrackGenre().length != 0) {
					GNDescriptor[] gnDescTrack = bestResponse.getTrackGenre();

					// Track genre only. A full three-level hierarchy is copied level by level, and
					// each level goes into the genre map.
					if (gnDescTrack.length == 3) {

						if(gnDescTrack[0].getId().length() != 0){
							newBundle.setGenreId(gnDescTrack[0].getId());
							newBundle.setGenreL1Id(gnDescTrack[0].getId());
							addToGenreMap(Integer.parseInt(gnDescTrack[0].getId().trim()), gnDescTrack[0].getData());
						}

						newBundle.setGenreL2Id(gnDescTrack[1].getId());
						addToGenreMap(Integer.parseInt(gnDescTrack[1].getId().trim()),gnDescTrack[1].getData());

						newBundle.setGenreL3Id(gnDescTrack[2].getId());
						addToGenreMap(Integer.parseInt(gnDescTrack[2].getId().trim()),gnDescTrack[2].getData());

					} else { //gnDescTrack.length != 3
							// Any other length, such as [10] or [10, 20, 30, 40], uses at most the
							// first two entries. L2 is set only when a non-empty second id exists,
							// and L3 is left unset here, unlike in the album-only branch.
							newBundle.setGenreId(gnDescTrack[0].getId());
							newBundle.setGenreL1Id(gnDescTrack[0].getId());
							addToGenreMap(Integer.parseInt(gnDescTrack[0].getId()),gnDescTrack[0].getData());

							if (gnDescTrack.length > 1 && gnDescTrack[1].getId().length() != 0) {
								newBundle.setGenreL2Id(gnDescTrack[1].getId());
								addToGenreMap(Integer.parseInt(gnDescTrack[1].getId().trim()), gnDescTrack[1].getData());
							} else {
								OurLogger.info(TAG,"Only one level of genre returned.");
							}
					}

				} else if (bestResponse.getAlbumGenre().length != 0
						&& bestResponse.getTrackGenre().length == 0) {

					GNDescriptor[] gnDesc = bestResponse.getAlbumGenre();

					// Album genre only, with the same three-level rule as the track-only branch.
					if (gnDesc.length == 3) {
						
						if(gnDesc[0].getId().length() != 0){
							newBundle.setGenreId(gnDesc[0].getId());
							newBundle.setGenreL1Id(gnDesc[0].getId());
							addToGenreMap(Integer.parseInt(gnDesc[0].getId().trim()), gnDesc[0].getData());
						} 
						
						newBundle.setGenreL2Id(gnDesc[1].getId());
						addToGenreMap(Integer.parseInt(gnDesc[1].getId().trim()), gnDesc[1].getData());

						newBundle.setGenreL3Id(gnDesc[2].getId());
						addToGenreMap(Integer.parseInt(gnDesc[2].getId().trim()), gnDesc[2].getData());

					} else { // gnDesc.length != 3
							// Any other length works as in the track-only case, except that
							// without a usable second level both L2 and L3 get the not-found
							// string.
							newBundle.setGenreId(gnDesc[0].getId());
							newBundle.setGenreL1Id(gnDesc[0].getId());
							addToGenreMap(Integer.parseInt(gnDesc[0].getId().trim()), gnDesc[0].getData());

							if (gnDesc.length > 1 && gnDesc[1].getId().length() != 0) {
								newBundle.setGenreL2Id(gnDesc[1].getId());
								addToGenreMap(Integer.parseInt(gnDesc[1].getId().trim()),gnDesc[1].getData());

							} else {
								OurLogger.info(TAG,"Only one level of genre returned.");
								
								newBundle.setGenreL2Id(context.getResources().getString(R.string.genre_not_found));
								newBundle.setGenreL3Id(context.getResources().getString(R.string.genre_not_found));
							}
					}

				} else { // no album or track genre: can't get genre id, set to not found
						// No genre at all: all four fields get the not-found string, and nothing
						// is added to the genre map.
						newBundle.setGenreId(context.getResources().getString(R.string.genre_not_found));
						newBundle.setGenreL1Id(context.getResources().getString(R.string.genre_not_found));
						newBundle.setGenreL2Id(context.getResources().getString(R.string.genre_not_found));
						newBundle.setGenreL3Id(context.getResources().getString(R.string.genre_not_found));
				}

				// Mood descriptors are not added to any map. With exactly two descriptors the
				// second id is stored, otherwise the first: [5, 42] gives 42, [5] gives 5, and [5,
				// 42, 99] gives 5.
				if (bestResponse.getMood() == null || bestResponse.getMood().length == 0) {
					newBundle.setMoodId(context.getResources().getString(R.string.mood_not_found));
				} else { // bestResponse.getMood() != null
					GNDescriptor[] gnDesc = bestResponse.getMood();
					
					if(gnDesc.length == 2){
						newBundle.setMoodId(gnDesc[1].getId());
					} else {
						newBundle.setMoodId(gnDesc[0].getId());
					}
					
				}

				// Same first-descriptor pattern, writing to the origin map.
				if (bestResponse.getOrigin() == null|| bestResponse.getOrigin().length == 0) {
					newBundle.setOriginId(context.getResources().getString(R.string.origin_not_found));
				} else { // bestResponse.getOrigin() != null
					GNDescriptor[] gnDesc = bestResponse.getOrigin();
					newBundle.setOriginId(gnDesc[0].getId());
					addToOriginMap(Integer.parseInt(gnDesc[0].getId().trim()),gnDesc[0].getData());
				}

				// Same first-descriptor pattern, writing to the tempo map.
				if (bestResponse.getTempo() == null|| bestResponse.getTempo().length == 0) {
					newBundle.setTempoId(context.getResources().getString(R.string.tempo_not_found));
				} else { // bestResponse.getTempo() != null
					GNDescriptor[] gnDesc = bestResponse.getTempo();
					newBundle.setTempoId(gnDesc[0].getId());
					addToTempoMap(Integer.parseInt(gnDesc[0].getId().trim()),gnDesc[0].getData());
				}

				if (bestResponse.getCoverArt() != null) {
					// Raw art bytes are copied into the bundle only when the response carries
					// cover art.
					newBundle.setArtData(bestResponse.getCoverArt().getData());
				} 
				
				// Single-file path: the bundle is stored and reported at once with the result's
				// error code. Album-ID path: the bundle is stored and only its path is collected,
				// for the batch callback.
				if(!albumIdMode){
					addTrackBundleToHashMap(newBundle);
					resultCallback.trackBundleFilled(newBundle.getFilePath(), errorCode);
				} else {
					OurLogger.info(TAG, "Adding '"+newBundle.getArtistName() + "-" + newBundle.getTrackTitle() + "' for: " + newBundle.getFilePath());
					addTrackBundleToHashMap(newBundle);
					bundleList.add(newBundle.getFilePath());
				}
				
				
			} else {
				// With no response in non-album mode, a bundle is built or reused with every field
				// set to its not-found string and reported as failed without being stored. In
				// album-ID mode the given bundle is stored and listed as it is.
				OurLogger.error(TAG,"bestResponse was null.");
				if(!albumIdMode) {
					if(newBundle == null) {
						newBundle = new IxdavanTrackBundle(filename);
					}
					newBundle.setArtistName(context.getResources().getString(R.string.artist_not_found));
					newBundle.setAlbumTitle(context.getResources().getString(R.string.album_not_found));				
					newBundle.setArtistType(context.getResources().getString(R.string.artist_type_not_found));
					newBundle.setEraId(context.getResources().getString(R.string.era_not_found));
					newBundle.setGenreId(context.getResources().getString(R.string.genre_not_found));
					newBundle.setGenreL1Id(context.getResources().getString(R.string.genre_not_found));
					newBundle.setGenreL2Id(context.getResources().getString(R.string.genre_not_found));
					newBundle.setGenreL3Id(context.getResources().getString(R.string.genre_not_found));
					newBundle.setOriginId(context.getResources().getString(R.string.origin_not_found));
					newBundle.setMoodId(context.getResources().getString(R.string.mood_not_found));
					newBundle.setTempoId(context.getResources().getString(R.string.tempo_not_found));
					newBundle.setTrackTitle(context.getResources().getString(R.string.track_not_found));

					resultCallback.trackBundleFailed(newBundle.getFilePath());
				} else {
					addTrackBundleToHashMap(newBundle);
					bundleList.add(newBundle.getFilePath());
				}
			}
		}
	}
}
