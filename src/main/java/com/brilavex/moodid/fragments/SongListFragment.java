/*
 * Shows one mood-based song list (library, discover or similar) and hands that list to the music
 * service for playback. onCreate reads the list type and query from the arguments, and
 * onCreateView builds the list view and a new adapter. onResume fetches both services from the
 * controller and calls initSongList. initSongList takes a cached list from the controller, starts
 * a background library query, or fires a discover query. Library results come back through the
 * Handler from LibraryPlaylistParser, and discover results come back through the DiscoverListener
 * callbacks on the UI thread. Services bound later arrive through setMoodService and
 * setMusicService, which run onServicesConnectedInit once both are present.
 */
package com.brilavex.moodid.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.discover.DiscoverClient;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.Song;
import com.brilavex.mediamodel.ThreeStateDataModels;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.controllers.MusicPlayerController;
import com.brilavex.moodid.controllers.PlaylistAdapter;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.OurLogger;

/**
 * Implements DiscoverListener so it can pass itself to fireDiscoverClient and receive the results
 * through onNewDiscoverListLoaded or onNoDiscoverResults.
 */
public class SongListFragment extends Fragment implements MoodMachineService.DiscoverListener {
	private static final String TAG = "SongListFragment";
	
	private SongListFragmentListener fragmentListener;
    /**
     * One-shot flag, set from the arguments or forced on when the music service is missing.
     * onResume applies it through setLoading and then resets it to false.
     */
    protected volatile boolean shouldShowLoadingAnim = false;
    
    /**
     * Taken from the application in the constructor, so the controller must exist before this
     * fragment is built. Every later method dereferences it without a null check.
     */
    protected MoodIDController moodIDController = null;
    protected MoodMachineService mMoodService = null;
    protected MusicMachineService mMusicService = null;
    
	protected ListView mSongList = null;
	protected TextView textView = null;
	protected View waitAnimation = null;
    
    protected String titleText = null;
    protected String subtitleText = null;
    
    /**
     * Created in onCreateView, so it is null before the view exists. The callbacks from the music
     * service check for that and log an error instead of dereferencing it.
     */
    private PlaylistAdapter mPlaylistAdapter = null;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     * LibraryPlaylistParser posts its UI work here so that the work runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Volatile because it is read and written from callbacks that can arrive on different paths.
     * showCurrentPlaylist reads it to leave the views alone while a load is in progress.
     */
    private volatile boolean isLoading;
          
	/**
	 * The list this fragment displays, which may or may not be the list the music service is
	 * playing. Callers compare the two by reference (==), never by content.
	 */
	private MoodPlaylist mMoodPlaylist;
	/**
	 * When true and no list is held yet, initSongList reuses the controller's stored list instead
	 * of running a new query.
	 */
	private boolean songlistIsCached = false;
	
	// 0: library, 1: discover, 2: similar
	private int songlistType;
	/**
	 * Picks the library branch (LIBRARY_TRACKS_BY_MOODID) or the discover branch in initSongList.
	 * For the library branch, queryArg must parse as an int mood id.
	 */
	private int queryType;
	private String queryArg;
	
	private boolean mIsTablet = false;
	
	/**
	 * The host activity must implement this interface, which onAttach enforces. The fragment
	 * reports onStart and onStop through it.
	 */
	public interface SongListFragmentListener {
		public void onSongListFragmentStarted(SongListFragment frag);
		public void onSongListFragmentStopped(SongListFragment frag);
	}
		
	public SongListFragment() {
		super();
		moodIDController = MoodIDApplication.getMoodIDController();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OurLogger.info(TAG, "onCreate");
		
		// Tablets are locked to landscape and phones to portrait, before any view is built.
		mIsTablet = getResources().getBoolean(R.bool.isTablet);
		if (mIsTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
				
		setHasOptionsMenu(true);
		
		// Without an arguments bundle, every field keeps its Java default, so songlistType and
		// queryType stay 0. With a bundle that lacks a key, getInt gives -1 instead.
		Bundle b = getArguments();
        if (b != null) {
        	shouldShowLoadingAnim = b.getBoolean("EXTRA_SHOW_WAIT_ANIMATION", false);
        	songlistType = b.getInt("SONGLIST_TYPE", -1);
        	queryType = b.getInt("SONGLIST_QUERY_TYPE", -1);
        	queryArg = b.getString("SONGLIST_QUERY_ARG");
        	songlistIsCached = b.getBoolean("SONGLIST_IS_CACHED", false);
        	
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		OurLogger.info(TAG, "onCreateView");
		
		View v = inflater.inflate(R.layout.songlist_fragment, container, false);
        mSongList = (ListView) v.findViewById(R.id.songlist);
        // The adapter is not attached to the list yet; setPlaylistAdapter attaches it once there
        // is data.
        mPlaylistAdapter = new PlaylistAdapter();
        // setDiscoverEnabled registers the list again later. onCreateContextMenu adds items only
        // while discover is enabled.
        registerForContextMenu(mSongList);
        
        waitAnimation = v.findViewById(R.id.wait_animation);
        textView = (TextView) v.findViewById(R.id.songlist_textview);
        
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		OurLogger.info(TAG, "onDestroyView");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OurLogger.info(TAG, "onActivityCreated");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		
		// Album art retrieval stops while paused. songsAdded starts it again through
		// startDownloadingAlbumArt.
		if (mMoodService != null) {
			mMoodService.stopAlbumArtRetrieval();
		}
	}
	
	@Override
	public void onResume() {
	    OurLogger.info(TAG, "onResume()");
		super.onResume();
		
        // Both services are fetched again on every resume and may still be null if they are not
        // bound yet.
        mMoodService = moodIDController.getMoodService();
        mMusicService = moodIDController.getMusicService();
		
		if (mMusicService != null) {
			mPlaylistAdapter.setMusicService(mMusicService);
			moodIDController.getMusicPlayerController().setMusicService(mMusicService);
		} else {
			shouldShowLoadingAnim = true;
		}
		
		setLoading(shouldShowLoadingAnim);
		// Reset right away so that a later resume does not show the animation again unless the
		// service is still missing.
		shouldShowLoadingAnim = false;
        
		initSongList();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (fragmentListener != null) {
			fragmentListener.onSongListFragmentStarted(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (fragmentListener != null) {
			fragmentListener.onSongListFragmentStopped(this);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Library lists (type 0) inflate their own menu resource, and every other type shares the
		// similar menu.
		if (moodIDController.isDiscoverEnabled()) {
	        MenuInflater inflater = getActivity().getMenuInflater();
			if (songlistType == 0) {
				inflater.inflate(R.menu.similar_menu_mylibrary, menu);
			} else {
				inflater.inflate(R.menu.similar_menu, menu);
			}
			
			AdapterView.AdapterContextMenuInfo avInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Object tag = null;
			PlaylistAdapter.ViewHolder holder = null;
			
			// The header uses the pressed row's ViewHolder tag. If no holder is found, it falls
			// back to the controller's now-playing artist and track, for example "Track - Artist".
			if (avInfo != null) {
				View itemView = avInfo.targetView;
				if (itemView != null) {
					tag = avInfo.targetView.getTag();
				}
			}
			
			if (tag != null && tag instanceof PlaylistAdapter.ViewHolder) {
				holder = (PlaylistAdapter.ViewHolder) tag;
			}
			
			if (holder != null) {
				String artist = holder.mArtistName.getText().toString();
				String track = holder.mSongTitle.getText().toString();
				menu.setHeaderTitle(track+" - "+artist);
				
			} else {
				String artist = moodIDController.getNowPlayingArtist();
				String track = moodIDController.getNowPlayingTrack();
				menu.setHeaderTitle(track+" - "+artist);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		PlaylistAdapter.ViewHolder vh = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			vh = (PlaylistAdapter.ViewHolder) info.targetView.getTag();
		}
		
		switch (item.getItemId()) {
		case R.id.menu_similar_similar:
			// While song details are visible, the now-playing song from the service is the seed.
			// Otherwise the pressed row's artist, title and gn id are the seed.
			if (moodIDController.isSongDetailsVisible()) {
				discoverSimilarForNowPlaying();
			} else if (vh != null) {
				String artistName = vh.mArtistName.getText().toString();
				String trackName = vh.mSongTitle.getText().toString();
				String gnId = vh.gnId;

				moodIDController.discoverSimilar(artistName, trackName, gnId);
			}
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}
	
    public int getSongListType() {
        return songlistType;
    }
    
	/**
	 * Turning loading on clears the title and hides the text and the list. Turning it off only
	 * hides the animation, so callers must show the list or the message themselves.
	 */
	public void setLoading(boolean loading) {
		OurLogger.info(TAG, "setLoading(): "+loading);
		
		isLoading = loading;
		
		if (isLoading) {
			setPlaylistTitle(null);
			showWaitAnimation(true);
			showTextView(false, -1);
			showSongList(false);
		} else {
			showWaitAnimation(false);
		}
	}
	
	/**
	 * The views are refreshed even when the music service is null. In that case the service is not
	 * touched and the loading state stays unchanged.
	 */
	public void setCurrentPlaylist(MoodPlaylist playlist) {
        if (mMusicService != null) {
            boolean playing = mMusicService.isPlaying();
            MoodPlaylist curPlayingList = mMusicService.getPlaylist();

            // With autostart on, the list replaces playback from index 0, unless the service is
            // already playing it or has it paused, as on a resume. Otherwise it is installed only
            // when the service has no list, keeping that list's own now-playing index.
            if (moodIDController.isAutostartPlaylist()
            		&& (playlist != curPlayingList || !(playing || mMusicService.isPaused()))) {
            	// Only a playing service is stopped and reset before the swap. A paused one just
            	// receives the new list.
            	if (playing) {
            		mMusicService.stop();
            		mMusicService.resetPlayer();
            	}
            	mMusicService.setPlaylist(playlist);
            	mMusicService.setNowPlayingIndex(0);
            	mMusicService.play();
            } else if (curPlayingList == null) {
            	// The service's list index and now-playing index are both set from the list's own
            	// index, so playback resumes where that list last was.
            	int index = playlist.getNowPlayingIndex();
        		mMusicService.setPlaylist(playlist, index);
        		mMusicService.setNowPlayingIndex(index);
            }
            
            // Loading ends here only when a music service exists.
            setLoading(false);
        }
            		
   		playlistChanged(mMusicService);
		showSongList(true);
   		// Starts album art retrieval for mMoodPlaylist, not for the playlist argument.
   		songsAdded();
	}
	
	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * An exception while reading the now-playing song is logged and swallowed. A null song starts
	 * no discovery.
	 */
	public void discoverSimilarForNowPlaying() {
        if (mMusicService != null) {
            Song s = null;
            try {
                s = mMusicService.getNowPlaying();
            } catch (Exception e) {
            	OurLogger.error(TAG, "Error getting now playing track from service." , e);
            }

            if (s != null) {
            	moodIDController.discoverSimilar(s.getArtist(), s.getTitle(), 
            					s.getGNId());
            }
        }
	}
   	
	/**
	 * mSongList must exist, which means onCreateView has already run. Data and adapter are
	 * replaced only when they differ by reference, so repeated calls do not reset the list's
	 * adapter.
	 */
	public void setPlaylistAdapter(PlaylistAdapter adapter) {
		OurLogger.info(TAG, "setPlaylistAdapter() song list: "+mSongList);
		setPlaylistTitle(mMoodPlaylist);
		
		if (adapter.getData() != mMoodPlaylist) {
			adapter.setData(mMoodPlaylist);
		}
		if (mSongList.getAdapter() != adapter) {
			adapter.setListView(mSongList);
			mSongList.setAdapter(adapter);
		}
		mSongList.refreshDrawableState();
	}
	
    /**
     * Exactly one source is used. The list is taken from the controller cache if possible,
     * otherwise from a library thread or a discover query when the mood service exists, and
     * otherwise an error is logged.
     */
    protected void initSongList() {
        if (mMoodPlaylist == null && songlistIsCached) {
            switch (queryType) {
	            // library playlist query
	            case DiscoverClient.LIBRARY_TRACKS_BY_MOODID:
	            	mMoodPlaylist = moodIDController.getCurLibraryPlaylist();
	                break;
	                
	            default:
	            	mMoodPlaylist = moodIDController.getCurDiscoverPlaylist();
	                break;
            }
        }

        if (mMoodPlaylist != null) {
            // Seeding the service first matters when autostart is on: the service then holds this
            // same list while idle, so setCurrentPlaylist restarts it from index 0.
            if (mMusicService != null && mMusicService.getPlaylist() == null) {
            	mMusicService.setPlaylist(mMoodPlaylist, mMoodPlaylist.getNowPlayingIndex());
            }
            setCurrentPlaylist(mMoodPlaylist);
			setPlaylistTitle(mMoodPlaylist);
			showCurrentPlaylist();
			refreshDrawableState();
        } else if (mMoodService != null) {
            if (queryType == DiscoverClient.LIBRARY_TRACKS_BY_MOODID) {
                // Integer.parseInt throws NumberFormatException when queryArg is null or not
                // numeric.
                int moodID = Integer.parseInt(queryArg);
                
            	// Both filter arguments are -1, so the thread skips its filter switch and loads
            	// only by mood id.
            	new LibraryPlaylistParser(moodID, -1, -1, mMoodService, handler).start();
            } else {
            	// Results come back through onNewDiscoverListLoaded or onNoDiscoverResults, which
            	// hand them to the UI thread.
            	mMoodService.fireDiscoverClient(queryType, queryArg, false, this);
    			showWaitAnimation(true);
            }
        } else {
        	OurLogger.error(TAG, "initSongList() mood service is null");
        }
        
    }
	
	/**
	 * Needs an attached activity, because it removes the filter dialog through getActivity().
	 * Player controls follow whether the service has songs. The list and message views change only
	 * when not loading.
	 */
	public void showCurrentPlaylist() {
		MusicPlayerController mpc = moodIDController.getMusicPlayerController();
		if (mMusicService != null && !mMusicService.isEmpty()) {
			if (!isLoading()) {
				showSongList(true);
				showTextView(false, -1);
				showWaitAnimation(false);
			}
			mpc.showPlayerControls(true);
		} else {
			if (!isLoading()) {
				showChooseAnotherMood();
			} 
			mpc.showPlayerControls(false);
		}
		
		Activity a = getActivity();
		a.removeDialog(MoodIDController.DIALOG_FILTER);
		
		setPlaylistAdapter(mPlaylistAdapter);
		mpc.nowPlayingChanged(mPlaylistAdapter);
	}
	
	/**
	 * Refreshes the rows so they can redraw for the new setting. Disabling does not unregister the
	 * context menu; onCreateContextMenu checks the flag instead.
	 */
	public void setDiscoverEnabled(boolean enabled) {
		if (mSongList != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) mSongList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (enabled) {
				registerForContextMenu(mSongList);
			} 
		}
	}

	/**
	 * Init is true only on the first non-null assignment. For example, if the music service
	 * arrives first, nothing happens until this call supplies the mood service, and then
	 * onServicesConnectedInit runs once.
	 */
	public void setMoodService(MoodMachineService moodService) {
		boolean init = (mMoodService == null);
		mMoodService = moodService;
			
		if (init && mMoodService != null && mMusicService != null) {
			onServicesConnectedInit();
		}
	}
	
	/**
	 * The adapter gets the service right away, even before the mood service exists. The init rule
	 * is the same as in setMoodService.
	 */
	public void setMusicService(MusicMachineService musicService) {
		boolean init = (mMusicService == null);
		mMusicService = musicService;
		
		if (mPlaylistAdapter != null) {
			mPlaylistAdapter.setMusicService(musicService);
		}
		
		if (init && mMusicService != null && mMoodService != null) {
			onServicesConnectedInit();
		}
	}
	
	/**
	 * With no list yet, a load starts. Otherwise the held list is reapplied and the view scrolls
	 * to its now-playing row, if it has one (index not -1).
	 */
	protected void onServicesConnectedInit() {
		if (mMoodPlaylist == null) {
			initSongList();
		} else {
			setCurrentPlaylist(mMoodPlaylist);
			if (mMoodPlaylist.getNowPlayingIndex() != -1) {
				smoothScrollToPosition(mMoodPlaylist.getNowPlayingIndex());
			}
		}
	}

	public void songsAdded() {
		if (mMoodPlaylist != null) {
			startDownloadingAlbumArt(mMoodPlaylist);
		}
	}

	public ListView getSongList() {
		return mSongList;
	}

	/**
	 * The album art lookup keys and gn ids are passed as two arrays taken from the same playlist.
	 * Nothing happens without the mood service.
	 */
	public void startDownloadingAlbumArt(MoodPlaylist list) {
		if(mMoodService != null) {
			String[] albumIDs = list.getAlbumArtLookupKeys();
			String[] gnIDs = list.getGNIds();
			mMoodService.grabAlbumArtForGNIds(gnIDs, albumIDs, mSongList);
		}
	}
	
	public void updatePlaylistTitle() {
		// Uses the current mood grid level so that the mood name is resolved at the same level the
		// grid shows.
		int moodGridLevel = moodIDController.getMoodGridController().getMoodGridLevel();
		OurLogger.info(TAG, "updatePlaylistTitle(): for state "+moodIDController.getGridModeName(songlistType));
		setPlaylistTitle(mMoodPlaylist, songlistType, moodGridLevel);
	}
	
	public void setPlaylistTitle(MoodPlaylist list) {
		int moodGridLevel = moodIDController.getMoodGridController().getMoodGridLevel();
		setPlaylistTitle(list, songlistType, moodGridLevel);
	}
	
	/**
	 * The mood id comes from the list, or from the discover model when the list is null. For
	 * example, a library list of 12 songs gets the mood name as its title and num_songs_fmt
	 * formatted with 12 as its subtitle. Without an activity, it returns before any title is set.
	 */
	public void setPlaylistTitle(MoodPlaylist list, int gridMode, int moodGridLevel) {	
		int moodid;
		String title = "", subtitle = "", moodName = "";
		
		if (list != null) {
			moodid = list.getMoodId();
		} else {
			moodid = ThreeStateDataModels.getInstance().getDiscoverMoodId();
		}

		// -2 and 0 both stand for "all moods"
		if (-2 == moodid || moodid == 0) {
			moodName = (getActivity() == null) ? "" : getActivity().getString(R.string.all_moods);
		} else if (MoodIDController.getInstance().getMoodService() != null) {
			moodName = MoodIDController.getInstance().getMoodService().moodIDToDisplayString(moodid, moodGridLevel);
		}
		
		// Only a non-blank resolved name is stored on the list, so an unresolved lookup keeps the
		// name the list already had.
		if (list != null) {
			if ((moodName != null) && (!moodName.trim().equals(""))) {
				list.setMoodName(moodName);
			}
		}
		
		// A null list counts as 0 songs and therefore uses the plural format.
		int numSongs = 0;
		if (list != null) {
			numSongs = list.getList().size();
		}

		String numSongsText;
		
		if (numSongs == 1) {
			if(getActivity() == null) {
				return;
			}
			numSongsText = String.format(getActivity().getString(R.string.one_song_fmt), numSongs);
		} else {
			if(getActivity() == null) {
				return;
			}
			numSongsText = String.format(getActivity().getString(R.string.num_songs_fmt), numSongs);
		}
		
		switch (songlistType) {
		case 0:
			title = moodName;
			subtitle = numSongsText;
			break;

		case 1:
			title = getActivity().getString(R.string.discover);
			subtitle = moodName;
			break;

		// The similar subtitle falls back to the shared artist-title string when the list is null
		// or has no artist and title.
		case 2:
			title = getActivity().getString(R.string.similar_to);
			
			if (list != null) {
				subtitle = list.getArtistAndTitle();
			} else {
				subtitle = ThreeStateDataModels.getInstance().getArtistTitleMash();
			}

			if (list != null && subtitle == null) {
				subtitle = ThreeStateDataModels.getInstance().getArtistTitleMash();
			}
			break;

		default:
			break;
		}

		setSongListTitle(title, subtitle, songlistType);
	}
	
	public void setSubtitleText(String subtitle) {
		subtitleText = subtitle;
	}
	
    /**
     * subtitleText changes only for a non-empty subtitle, so an empty one keeps the previous text.
     * On phones, the host must be an AppCompatActivity with a support action bar.
     */
    protected void setSongListTitle(String title, String subtitle, int gridMode) {
        titleText = title;
        if (subtitle != null && !TextUtils.isEmpty(subtitle)) {
            subtitleText = subtitle;
        }
        
        if (mIsTablet) {
        	if (getActivity() instanceof MoodIDActivity) {
        		((MoodIDActivity) getActivity()).setTitleForTablet(title, subtitle);
        	}
        } else {

	        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
	        actionBar.setTitle(title);
	        actionBar.setSubtitle(subtitle);
        }
    }	
    
	/**
	 * For a list type outside 0 to 2, id stays -1, so showTextView shows the view with its
	 * previous text unchanged.
	 */
	public void showChooseAnotherMood() {
		OurLogger.info(TAG, "showChooseAnotherMood()");
		showSongList(false);

		int id = -1;

		switch (songlistType) {
		case 0:
			id = R.string.choose_another_mood;
			break;
		case 1:
			id = R.string.choose_another_mood_disc;
			break;
		case 2:
			id = R.string.choose_another_song;
			break;
		default:
			break;
		}

		showTextView(true, id);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Fails fast if the host does not implement the listener, because onStart and onStop call
		// it.
		if (!(activity instanceof SongListFragmentListener)) {
			throw new ClassCastException(activity.toString() 
					+ " must implement SongListFragmentListener");
		}
		
		fragmentListener = (SongListFragmentListener) activity;
	}

	public void showSongList(boolean show) {
		OurLogger.info(TAG, "showSongList()");
		
		if (mSongList != null) {
			mSongList.setVisibility(show ? View.VISIBLE : View.GONE);
			mSongList.refreshDrawableState();
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread, but getActivity() must be
	 * non-null when it is called.
	 */
	public void showWaitAnimation(final boolean show) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				OurLogger.info(TAG, "showWaitAnimation(): "+show);
				if (waitAnimation != null) {
					waitAnimation.setVisibility(show ? View.VISIBLE : View.GONE);
					waitAnimation.refreshDrawableState();
				}
			}
		});
	}
	
	/**
	 * A textID of -1 means "keep the current text" and only changes visibility.
	 */
	public void showTextView(boolean show, int textID) {
		OurLogger.info(TAG, "showTextView()");
		if (textView != null) {
			if (textID != -1) {
				textView.setText(textID);
			}
			textView.setVisibility(show ? View.VISIBLE : View.GONE);
			textView.refreshDrawableState();
		}
	}
	
	/**
	 * Requires mSongList, so this is valid only after onCreateView.
	 */
	public void refreshSongList() {
		PlaylistAdapter adapter = (PlaylistAdapter) mSongList.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		mSongList.refreshDrawableState();
	}

	/**
	 * moodState is used only in the log message. The title is rebuilt from songlistType.
	 */
	public void onNewPlaylistLoaded(int moodState) {
		OurLogger.info(TAG, "onNewPlaylistLoaded() for state "+moodIDController.getGridModeName(moodState));
		showTextView(false, -1);
		showWaitAnimation(false);
		showSongList(true);
		
		mSongList.setClickable(true);
		mSongList.setEnabled(true);
		
		updatePlaylistTitle();
		refreshDrawableState();
	}
	
	public void nowPlayingChanged(MusicMachineService which) {
		if (mPlaylistAdapter != null) {
			mPlaylistAdapter.nowPlayingChanged();
			if (moodIDController.getMusicPlayerController() != null) {
				moodIDController.getMusicPlayerController().nowPlayingChanged(mPlaylistAdapter);
			}
		} else {
			OurLogger.error(TAG, "nowPlayingChanged(): PlaylistAdapter is NULL. Exiting.");
		}
	}
	
	public void playlistChanged(MusicMachineService which) {
		OurLogger.info(TAG, "playlistChanged()");
		showCurrentPlaylist();
	}
	
	/**
	 * Scrolling only happens when the shown list is the one playing (see smoothScrollToPosition).
	 * The adapter still gets the index, including -1.
	 */
	public void setNowPlayingIndex(MusicMachineService which, int index) {
		if(index != -1) {
			smoothScrollToPosition(index);
		}
		if (mPlaylistAdapter != null) {
			mPlaylistAdapter.setNowPlayingPosition(index);
		} else {
			OurLogger.error(TAG, "setNowPlayingIndex(): PlaylistAdapter is NULL. Exiting.");
		}
	}
	
	public void onNullPreview(MusicMachineService which, int index) {
		if (mPlaylistAdapter != null) {
			mPlaylistAdapter.onNullPreview(index);
		} else {
			OurLogger.error(TAG, "setNowPlayingIndex(): PlaylistAdapter is NULL. Exiting.");
		}
	}
	
	public void onPreviewDownloadStarted(MusicMachineService which, int index) {
		if (mPlaylistAdapter != null) {
			mPlaylistAdapter.onPreviewDownloadStarted(index);
		} else {
			OurLogger.error(TAG, "setNowPlayingIndex(): PlaylistAdapter is NULL. Exiting.");
		}
	}

	/**
	 * Scrolls only when this fragment shows the service's current list, so an index from another
	 * list is never applied to these rows.
	 */
	public void smoothScrollToPosition(int pos) {
        if ((mMoodPlaylist != null) 
                && (mMusicService != null)
                && (mMoodPlaylist == mMusicService.getPlaylist())
                && (pos != -1)) {
        	
        	mSongList.smoothScrollToPosition(pos);
        }
		
	}
	
	public void refreshDrawableState() {
		if (mSongList != null) {
			mSongList.refreshDrawableState();
		}
	}

	/**
	 * Converts a playlist position into a visible child index. For example, position 15 with first
	 * visible 12 and 6 children gives child 3. Position 10 gives -2, so that off-screen row is
	 * left alone.
	 */
	public void setAlbumArt(String gnid) {
		if(mSongList != null && mSongList.getAdapter() != null) {

			int pos = ((PlaylistAdapter)mSongList.getAdapter()).getPlaylistPositionByTrackId(gnid);
			OurLogger.info(TAG, "setAlbumArt() mMoodPlaylist position by trackId: "+pos);
			if(pos != -1) {
				int numChildren = mSongList.getChildCount();
				int firstChild = mSongList.getFirstVisiblePosition();

				pos -= firstChild;
				if(pos >= 0 && pos < numChildren) {
					View v = mSongList.getChildAt(pos);
					
					if(v != null) {
						ImageView iv = (ImageView) v.findViewById(R.id.songlist_thumbnail_image);
						Bitmap bm = CoverArt.getAlbumArtSmall(gnid);
						iv.setImageBitmap(bm);
					}
				}
			}
		}
	}
	
	/**
	 * Expects mMusicService to be non-null. Library lists toggle shuffle, on the service if the
	 * visible list is the one playing, otherwise on the list itself. Discover and similar lists
	 * repeat their query from the stored seed.
	 */
	public void remixCurrentPlaylist() {
		// query types: 1 = artist name, 3 = mood id, 4 = GN id
		int queryType = -1;
        MoodPlaylist playing = mMusicService.getPlaylist();
        boolean nowPlayingIsVisible = (mMoodPlaylist != null && mMoodPlaylist == playing);

        if (mMoodPlaylist != null) {
	        switch (songlistType) {
	        case 0:
	        	if (nowPlayingIsVisible) {
	        		mMusicService.toggleShuffled();
	        		refreshSongList();
	        	} else {
	        		mMoodPlaylist.toggleShuffled();
	        		playlistChanged(mMusicService);
	        		refreshSongList();
	        	}
				break;
				
	        case 1:
	            String moodId = ""+mMoodPlaylist.getMoodId();
	            String artistSeed = mMoodPlaylist.getArtistSeed();
	            String gnIDSeed = mMoodPlaylist.getGNIdSeed();
	            String query = moodId;
	            queryType = DiscoverClient.SIMILAR_BY_MOODID;

	            // The gn id seed wins over the artist seed, and the mood id is used only when
	            // neither seed exists.
	            if (gnIDSeed != null) {
	                query = gnIDSeed;
	                queryType = DiscoverClient.SIMILAR_BY_GNID;
	            } else if (artistSeed != null) {
	                query = artistSeed;
	                queryType = DiscoverClient.SIMILAR_BY_ARTIST_NAME;
	            }

				// Hides the list until the discover callback delivers the new list or reports no
				// results.
				setLoading(true);
				mMoodService.fireDiscoverClient(queryType, query, true, this);
				break;
				
	        case 2:
	            artistSeed = mMoodPlaylist.getArtistSeed();
	            gnIDSeed = mMoodPlaylist.getGNIdSeed();
	            query = null;

	            if (gnIDSeed != null) {
	                query = gnIDSeed;
	                queryType = DiscoverClient.SIMILAR_BY_GNID;
	            } else if (artistSeed != null) {
	                query = artistSeed;
	                queryType = DiscoverClient.SIMILAR_BY_ARTIST_NAME;
	            }

				setLoading(true);
				mMoodService.fireDiscoverClient(queryType, query, true, this);

				break;
	
	        default:
	        	break;
	        }
        }
	}
	
	
	@Override
	public void onNoDiscoverResults(final Bundle b) {
		Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					playlistNotGenerated();
				}
			});
		}
	}
	
	@Override
	public void onNewDiscoverListLoaded(final Bundle b) {
		Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					playlistGenerated(b);
				}
			});
		}
	}
	
    /**
     * Clears loading directly instead of through setLoading, so the title is left unchanged before
     * the "choose another" message appears.
     */
    public void playlistNotGenerated() {
        isLoading = false;
		showWaitAnimation(false);
		showSongList(false);
        showChooseAnotherMood();
    }

    /**
     * Needs both services and a bundle containing discoverIds. Library lists (type 0) ignore the
     * result. Discover and similar lists build a playlist from the hash keys and record its seed
     * by query type, so remixCurrentPlaylist can repeat the same query.
     */
    public void playlistGenerated(Bundle b) {
    	OurLogger.info(TAG, "onNewPlaylistLoaded()");
        setLoading(false);

		if (mMoodService != null && mMusicService != null
		        && b != null && b.containsKey("discoverIds")) {
            MoodPlaylist p;
            String[] listOfMoodIds = b.getStringArray("discoverIds");
        	String[] hashLookups = b.getStringArray("discoverHashKeys");
            String originalQuery = b.getString("originalDiscoveryQuery");
            int queryType = b.getInt("discoveryQueryType");
        	OurLogger.info(TAG, "onNewPlaylistLoaded(): originalQuery: "+originalQuery+", queryType: "+queryType);
            switch (songlistType) {
	            case 0:
	                break;
	            case 1:
            	case 2:
            	    if(hashLookups != null && listOfMoodIds != null) {
						p = mMoodService.createDiscoverPlaylist(hashLookups, songlistType);
						
						p.setMoodId(ThreeStateDataModels.getInstance().getDiscoverMoodId());
	                
	                    if(queryType == DiscoverClient.SIMILAR_BY_ARTIST_NAME) {
	                    	p.setArtistSeed(originalQuery);
	                    } else if (queryType == DiscoverClient.SIMILAR_BY_GNID) {
	                    	p.setGNIdSeed(originalQuery);
	                    }

	                    mMoodPlaylist = p;
	
	                    MoodPlaylist curPlayingList = mMusicService.getPlaylist();
	                    if (MoodIDApplication.getMoodIDController().isAutostartPlaylist()) {
	                    	boolean playing = mMusicService.isPlaying();
	                    	boolean paused = mMusicService.isPaused();
	                        // Unlike setCurrentPlaylist, autostart here stops a paused service as
	                        // well as a playing one before installing the new list.
	                        if (playing || paused) {
	                        	mMusicService.stop();
	                        	mMusicService.resetPlayer();
	                    	}
	                        mMusicService.setPlaylist(p);
	                    	mMusicService.setNowPlayingIndex(0);
	                    	mMusicService.play();
	                    } else if (curPlayingList == null) {
	                		mMusicService.setPlaylist(p, p.getNowPlayingIndex());
	                    }

	                    // Only discover lists update the grid and the controller's cached list.
	                    // initSongList can restore that cached list when songlistIsCached is set.
	                    if (songlistType == 1) {
	                        String[] newMoodID = {""+ThreeStateDataModels.getInstance().getDiscoverMoodId()};
	                        mMoodService.populateDiscoverGrid(newMoodID);
	                        moodIDController.setCurDiscoverPlaylist(p);
	                    }
	                    
	                	playlistChanged(mMusicService);
	            		refreshSongList();
	            		showSongList(true);
	            		songsAdded();
            	    } else {
            	    	// Missing hash keys or ids show the "choose another" message instead of an
            	    	// empty list.
            	    	showChooseAnotherMood();
            	    }
	                break;
	
	            default:
	            	break;
            }
        }
    }

    /**
     * Worker thread that builds a library mood playlist off the UI thread. Results reach the views
     * only through mHandler.
     */
    private class LibraryPlaylistParser extends Thread {
    	/**
    	 * A filterType from 0 to 5 picks the service query in run, and -1 for either filter value
    	 * skips that step.
    	 */
    	int moodId;
    	int filterType;
    	int filterId;
    	private MoodMachineService mMoodService;
    	private Handler mHandler;
    	
    	public LibraryPlaylistParser(int moodId, int filterType, int filterId,
    			MoodMachineService moodService, Handler h) {
    		super();
    		this.moodId = moodId;
    		this.filterType = filterType;
    		this.filterId = filterId;
    		mMoodService = moodService;
    		mHandler = h;
    	}
    	
    	@Override
		public void run() {
			MoodPlaylist newList = null;
			
			OurLogger.info("AlexDebugger", "LibraryPlaylistParser.run()");
			// Runs on the worker thread, so the service queries here stay off the UI thread.
			if ((filterType != -1) && (filterId != -1) && (mMoodService != null)) {
				switch (filterType) {
					case 1:
						newList = mMoodService.getMoodPlaylistByGenreId(filterId);
						break;
					case 2:
						newList = mMoodService.getMoodPlaylistByEraId(filterId);
						break;
					case 3:
						newList = mMoodService.getMoodPlaylistByOriginId(filterId);
						break;
					case 4:
						newList = mMoodService.getMoodPlaylistByArtistTypeId(filterId);
						break;
					case 5:
						newList = mMoodService.getMoodPlaylistByTempoId(filterId);
						break;
					case 0:
						newList = mMoodService.getMoodPlaylistByMoodId(filterId);
						break;
				}
	
			}
	
			final int moodIdFinal = this.moodId;
			// A mood id of -1 or a missing service skips both the grid title update and the
			// library query.
			if(this.moodId != -1 && mMoodService != null) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						moodIDController.changeGridTitleWithMoodID(moodIdFinal);
					}
				});	
				
				if(songlistType == 0) {
					
					// For library lists, this replaces any list from the filter step. For other
					// types, newList keeps the filter result, which is null when no filter was
					// given.
					newList = mMoodService.getMoodPlaylistByMoodId(moodIdFinal);
					mMoodPlaylist = newList;
					moodIDController.setCurLibraryPlaylist(newList);
					
					final MoodPlaylist libraryList = newList;
					
					// Title and service updates must run on the UI thread, so they go through
					// mHandler, which is there even when the fragment has already detached.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							setPlaylistTitle(libraryList);
							if (mMusicService != null && mMusicService.getPlaylist() == null) {
				        		mMusicService.setPlaylist(mMoodPlaylist, 
				        				mMoodPlaylist.getNowPlayingIndex());
				        	}
						}
					});	
				}
			}
			
			final MoodPlaylist loadedList = newList;	
			
			// postAtFrontOfQueue can run this before the two runnables posted above if they are
			// still queued. setCurrentPlaylist installs the list itself when the service has none.
			mHandler.postAtFrontOfQueue(new Runnable() {
				
				@Override
				public void run() {
					// Dropped when the fragment has detached meanwhile.
					if(getActivity() == null) {
						return;
					}
					// A null or empty result shows the message for library lists and the
					// no-results state for similar lists. Discover lists get no view change here.
					if(loadedList == null || loadedList.size() == 0) {
						if (SongListFragment.this.songlistType == 0) {
							showChooseAnotherMood();
						} else if (songlistType == 2) {
							playlistNotGenerated();
							setPlaylistTitle(null);
						}
					} else {
						setCurrentPlaylist(loadedList);
					}
				}
			});
			
		}
    }

	
}
