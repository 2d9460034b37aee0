/*
 * Plays a MoodPlaylist through one MediaPlayer inside an Android Service that clients bind to
 * through LocalBinder and that starts itself while playing. Playlist type 0 loads local files by
 * file descriptor, while types 1 and 2 stream a preview URL that is first fetched asynchronously
 * with requestPreviewURL and delivered to SevenDigiURLCallback. setNowPlayingIndex resets the
 * player, sets its data source and calls prepareAsync; play() starts playback only once
 * MusicPlayerListener reports prepared, otherwise it sets a pending-play flag that onPrepared
 * honours. MusicPlayerListener also holds the playing, paused and prepared flags and handles audio
 * focus and completion. A status-bar notification broadcasts previous, next, play and pause
 * actions that NotificationReceiver turns back into calls on this service.
 */
package com.brilavex.moodid.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import com.brilavex.commerce.SevenDigital;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.Genre;
import com.brilavex.mediamodel.GenreFilter;
import com.brilavex.mediamodel.GenreList;
import com.brilavex.mediamodel.Song;
import com.brilavex.moodid.activities.SplashActivity;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.utils.OurLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 
 * Encapsulates a Player that plays music using a Playlist.  A Listener must be specified using 
 * setListener to update views or perform actions on certain player events (song change, song 
 * position change, etc.)
 *
 */

public class MusicMachineService extends Service {
	
	/**
	 * The single registered Listener is called back with this service after playlist, index,
	 * volume and playback-state changes, so implementations read the current state back through
	 * the service's getters.
	 */
	public interface Listener {

		/*
		 * Called when the entire playlist changes.
		 */
		public void playlistChanged(MusicMachineService mms);

		/*
		 * Called when the now playing index is changed from one index to another index, while the
		 * playlist is still the same.
		 */
		public void setNowPlayingIndex(MusicMachineService mms, int index);
		
		/*
		 * Called from the MusicService when the user changes the volume. (Use volume-related
		 * methods exposed by the MusicService. If your application requires manual changes to
		 * the volume, you should write your own logic to calculate and specify the change.)
		 */
		public void volumeChanged(MusicMachineService mms);
		
		/*
		 * Called when the now playing "instance" changes, but the entire playlist remains the same.
		 * Basically same as playlistChanged.
		 */
		public void nowPlayingChanged(MusicMachineService mms);
		
		/*
		 * Called when method state going from playing to paused or stopped to playing, etc. 
		 */
		public void playbackStateChanged(MusicMachineService mms);
		
		/*
		 * Called when preview download has started in order to notify UI that loader needs to be
		 * displayed.
		 */
		public void onPreviewDownloadStarted(MusicMachineService mms, int index);
		
		/*
		 * Called when preview download has returned a null preview in order to notify UI that
		 * loader needs to be removed.
		 */
		public void onNullPreview(MusicMachineService mms, int index);
	}
	
	private static final String TAG = "MusicMachineService";
	/**
	 * Milliseconds, compared with getCurrentPosition in jumpToPrevious: at 1200 ms a previous
	 * track is chosen, while at 40000 ms the current track is sought back to 0.
	 */
	private static final int MAX_REWIND_POSITION = 2500;
	/**
	 * Substring looked for in a local media URI when its file is missing; if present,
	 * setNowPlayingIndex retries with "/storage/" prepended to the path.
	 */
	public static final String sStorageFolder = "storage";
	
	private final IBinder mBinder = new LocalBinder();
	private AudioManager mAudioManager = null;
	
	private volatile Listener mListener = null;
	/**
	 * mPlayer and mPlayerListener are replaced together by initPlayer, including when resetPlayer
	 * falls back after a failed reset.
	 */
	private volatile MediaPlayer mPlayer = null;
	private volatile MusicPlayerListener mPlayerListener = null;
	private volatile MoodPlaylist mPlaylist;
	/**
	 * Cycled by toggleRepeated; at most one of the two flags is true at a time.
	 */
	private boolean mOneRepeated = false;
	private boolean mAllRepeated = false;
	
	/**
	 * Id shared by notify, cancel and startForeground, so each posting replaces the same
	 * status-bar entry.
	 */
	private static final int NOTIFICATION_ID_PLAYING = 1;
	private NotificationReceiver mNotificationReceiver = null;
	/**
	 * Static and created in onCreate; onDestroy nulls it, which makes hidePlayerNotification skip
	 * the cancel. setupNotification rebuilds its contentView and contentIntent, and
	 * onConfigurationChanged checks that both are non-null before refreshing.
	 */
	private static Notification mNotification = null;
	
	private SevenDigiURLCallback sevenDigiCallback;
	
	/**
	 * Set when the now-playing song has a preview URI ready; setNowPlayingIndex then loads that
	 * URI for types 1 and 2 instead of the media URI, and play() clears it after starting.
	 */
	private boolean SEVEN_DIGI_RETURNED = false;
	
	/**
	 * Allows one repeated preview request after a null result; playTrack clears it and
	 * postNullTrackId sets it.
	 */
	private boolean RETRY = false;
	/**
	 * Copied from playDiscoverTrack's argument so that the preview callback, which arrives later,
	 * knows whether to start playback even when nothing was playing.
	 */
	private boolean USER_CLICK_STARTS_PLAYBACK = false;
	
	/**
	 * Time in ms of the last handled completion; onCompletion drops any completion within 3000 ms
	 * of it.
	 */
	private long lastCompletion = 0;

	
	public MediaPlayer getPlayer()
	{
		return mPlayer;
	}
	
	public MoodPlaylist getPlaylist()
	{
		return mPlaylist;
	}
	
	/**
	 * In-process binder: a bound client casts the IBinder to LocalBinder and calls getService to
	 * reach this object directly.
	 */
	public class LocalBinder extends Binder
	{
		public MusicMachineService getService()
		{
			return MusicMachineService.this;
		}		
	}
	

	@Override
	public IBinder onBind(Intent intent)
	{
		// The same binder instance is returned to every client.
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before anything can call playDiscoverTrack, which passes this callback to the
		// preview request.
		sevenDigiCallback = new SevenDigiURLCallback(this);
		OurLogger.info(TAG, "Service Created");
		// initialize and prepare our MediaPlayer
		initPlayer();
		// The receiver is registered here and unregistered in onDestroy. Its PREV, NEXT, PLAY and
		// PAUSE action strings must match the ones setupNotification puts into its broadcast
		// intents.
		mNotificationReceiver = new NotificationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NOTIFICATION_INTENT_NEXT");
		intentFilter.addAction("NOTIFICATION_INTENT_PAUSE");
		intentFilter.addAction("NOTIFICATION_INTENT_PREV");
		intentFilter.addAction("NOTIFICATION_INTENT_PLAY");
		intentFilter.addAction("NOTIFICATION_INTENT_QUIT");
		registerReceiver(mNotificationReceiver, intentFilter);
		// Only the icon and time are set here; setupNotification fills the content view and tap
		// intent before every posting.
		mNotification = new Notification(R.drawable.icon_statusbar, null, System.currentTimeMillis());
	}
	
	@Override
	public void onDestroy()
	{
		OurLogger.info(TAG, "Service Destroyed");
		mNotification = null;
		// Focus is abandoned and the player reset before release; after mPlayer is nulled the
		// service must not be used again.
		mAudioManager.abandonAudioFocus(mPlayerListener);
		resetPlayer();
		mPlayer.release();
		mPlayer = null;
		unregisterReceiver(mNotificationReceiver);
		super.onDestroy();
	}
	
	/*
	 * Initializes the MediaPlayer and sets listeners and 
	 * WakeMode so the application will continue playing
	 * if the device locks.
	 */
	private void initPlayer()
	{
		// One MusicPlayerListener receives all five MediaPlayer callbacks and is also the focus
		// listener passed to requestAudioFocus and abandonAudioFocus. PARTIAL_WAKE_LOCK keeps the
		// CPU running while the player plays with the screen off.
		mPlayer = new MediaPlayer();
		mPlayerListener = new MusicPlayerListener();
		mPlayer.setOnCompletionListener(mPlayerListener);
		mPlayer.setOnErrorListener(mPlayerListener);
		mPlayer.setOnInfoListener(mPlayerListener);
		mPlayer.setOnPreparedListener(mPlayerListener);
		mPlayer.setOnSeekCompleteListener(mPlayerListener);
		mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	}
	
	
	private void updatePlayerNotification()
	{
		// Rebuilding before notify makes the buttons and track text match the current state.
		setupNotification();

		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID_PLAYING, mNotification);
	}
	
	
	public void hidePlayerNotification()
	{
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Nothing is cancelled once onDestroy has nulled the shared notification.
		if (nm != null)
		{
			if (mNotification != null)
				nm.cancel(NOTIFICATION_ID_PLAYING);
		}
	}
	
	public void runServiceInForeground()
	{
		// startForeground posts the notification under the same id and keeps the service in the
		// foreground until stopForeground.
		setupNotification();
		startForeground(NOTIFICATION_ID_PLAYING, mNotification);
	}
	
	/**
	 * Sets the listener, which is used to notify registered objects about 
	 * events that occur involving the player.
	 * @param listener any Listener
	 */
	public void setListener(Listener listener)
	{
		OurLogger.debug(TAG, "setListener(): this: " + this + ", listener: " + listener);
		mListener = listener;
		// A non-null listener means a UI is attached: stopForeground(true) drops the foreground
		// notification, and the cleared content fields make onConfigurationChanged skip refreshing
		// and make NotificationReceiver rebuild them on its next click.
		if (mListener != null)
		{
			stopForeground(true);
			
			// force static notification to null in order to force refresh of
			// playing notification next time it's created by this player
			mNotification.contentIntent = null;
			mNotification.contentView = null;
		}
	}
	
	public Listener getListener() { return mListener; }

	/**
	 * Moves the playlist to index, then resets the player, points it at the now-playing song and
	 * starts prepareAsync; it never starts playback itself, which happens later through play() or
	 * onPrepared. For types 1 and 2 the preview URI is used only when SEVEN_DIGI_RETURNED is set,
	 * otherwise the local media URI; type 0 always opens a local file. Any load failure resets the
	 * player, and the listener is notified of the index either way.
	 */
	public void setNowPlayingIndex(int index)
	{
		OurLogger.info(TAG, "setNowPlayingIndex(): " + index);
		
		OurLogger.debug("AdamDebugger", "=================================");
		OurLogger.debug("AdamDebugger", "MusicMachineService.setNowPlayingIndex()");

		// An empty or null playlist leaves the index untouched; getNowPlaying below then returns
		// whatever song, if any, the playlist already points at.
		if ((mPlaylist != null) && (mPlaylist.size() > 0))
		{
			OurLogger.debug("AdamDebugger", "uri of first track in playlist is " + mPlaylist.get(0).getMediaUri());
		
			OurLogger.info(TAG, "setNowPlayingIndex(): playlist size: " + mPlaylist.size() + ", setting index: " + index);
			mPlaylist.setNowPlayingIndex(index);
		} else {
			OurLogger.debug("AdamDebugger", (mPlaylist == null ? "current is null." : "current is empty."));
		}
		
		
		Song song = getNowPlaying();
		if (song != null)
		{
			FileInputStream fis = null;
			try
			{
				Uri uri = null;
				File file = null;
				// mPlaylist is non-null here, since getNowPlaying only returns a song from a
				// non-null playlist. Types other than 0, 1 and 2 load nothing.
				switch (mPlaylist.getPlaylistType())
				{
				case 1:
				case 2:
					if ((song.getDiscoverUri() != null) && (SEVEN_DIGI_RETURNED))
					{
						resetPlayer();
						uri = song.getDiscoverUri();
						// A preview URI is handed to the player together with a Context so it can
						// be streamed.
						mPlayer.setDataSource(this, uri);
						mPlayer.prepareAsync();
					}
					else if (song.getMediaUri() != null)
					{
						resetPlayer();
						uri = Uri.parse(song.getMediaUri());
						
						// setDataSource(FileDescriptor) lets the caller close the descriptor once
						// it returns, so the stream is closed right after prepareAsync; the
						// finally block closes it if an exception came first.
						fis = new FileInputStream(uri.getPath());
						FileDescriptor fd = fis.getFD();

						mPlayer.setDataSource(fd);
						mPlayer.prepareAsync();
						fis.close();
					}
					break;
				case 0:
					resetPlayer();
					uri = Uri.parse(song.getMediaUri());
					
					file = new File(uri.getPath());
					// A missing file is retried once with "/storage/" prepended, but only when the
					// media URI contains sStorageFolder; if the file still does not exist,
					// FileInputStream throws FileNotFoundException, an IOException, and the player
					// is reset.
					if (!file.exists())
					{
						// Append "/storage" to the file path
						String path = uri.getPath();
						if (song.getMediaUri().contains(sStorageFolder))
						{
							path = "/storage/" + uri.getPath();
						}
						file = new File(path);
					}
					
					fis = new FileInputStream(file);
					FileDescriptor fd = fis.getFD();

					mPlayer.setDataSource(fd);
					mPlayer.prepareAsync();
					fis.close();
					break;
				}
			}
			catch (IllegalArgumentException e)
			{
				// Each failure leaves the player reset rather than half-configured, so canPlay
				// stays false until a later load succeeds.
				e.printStackTrace();
				resetPlayer();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				resetPlayer();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				resetPlayer();
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						// do nothing intentionally
					}
				}
			}
		}
		OurLogger.debug(TAG, "setNowPlayingIndex(): this: " + this + ", listener: " + mListener);
		// Fires even when loading failed, so the UI still moves its selection to index.
		if (mListener != null)
		{
			mListener.setNowPlayingIndex(this, index);
			mListener.nowPlayingChanged(this);
		}
		
		OurLogger.debug("AdamDebugger", "=================================");
	}
	
	/**
	 * Gets the current Now Playing index if and only if the playlist is non-null
	 * @return the current Now Playing index, -1 otherwise
	 */
	public int getNowPlayingIndex() { return ((mPlaylist == null) ? -1 : mPlaylist.getNowPlayingIndex()); }
	/**
	 * Gets the song in the playlist at the current Now Playing index if and only 
	 * if the index is valid for the current playlist
	 * @return the currently playing song, null otherwise
	 */
	public Song getNowPlaying() { return (Song)getItem(getNowPlayingIndex()); }
	
	/**
	 * Remote songs (types 1 and 2) are playable unless their preview was marked null, or whenever
	 * a preview URI is already known; local songs need their file to exist. A null playlist or an
	 * out-of-range index gives false.
	 */
	protected boolean isPlayable(int index)
	{
		boolean playable = false;
		
		if ((mPlaylist != null) && 
			(index >= 0 && index < mPlaylist.size()))
		{
			Song s = mPlaylist.get(index);
			boolean local = mPlaylist.getPlaylistType() == 0;
			if ((!local && (!s.isDiscoverPreviewNull() || s.getDiscoverUri() != null)) ||
				(local && s.doesExist()))
			{
				playable = true;
			}
		}
		
		return playable;
	}
	
	/**
	 * With repeat-all there is always a previous track, even at index 0, unless the list is empty.
	 */
	public boolean hasPrevious() { return (isAllRepeated() || getNowPlayingIndex() > 0) && !isEmpty(); }
	
	/**
	 * Within the first MAX_REWIND_POSITION ms, and when hasPrevious allows it, walks backwards
	 * with wrap-around to the nearest playable track; otherwise it only seeks the current track to
	 * 0, as at index 0 without repeat-all.
	 */
	public void jumpToPrevious() {
		if (mPlaylist != null)
		{
			boolean hasPrevious = hasPrevious();
			if (getPosition() <= MAX_REWIND_POSITION && hasPrevious)
			{
				int type = mPlaylist.getPlaylistType();
				int playcount = mPlaylist.size();
				
				int startIndex = mPlaylist.indexOf(getNowPlaying());
				
				// Adding playcount keeps the modulo non-negative: at index 0 of 5 songs, (0 + 5 -
				// 1) % 5 gives 4. At index 2 with songs 1 and 0 unplayable, the walk tries 1, 0,
				// 4, 3 and stops on the first playable one, or back at 2.
				int loopIndex = (startIndex + playcount - 1) % playcount;
				if (isAllRepeated() || loopIndex <= startIndex)
				{
					// With no current track the walk comes round at the last index.
					startIndex = (startIndex + playcount) % playcount;
					while (false == isPlayable(loopIndex)) {
						
						if (loopIndex == startIndex) {
							break;
						}
						
						loopIndex = (loopIndex + playcount - 1) % playcount;
					}
					
					// A move happens when the walk stopped on another index, or when it came back
					// to the start and the start is playable; if no track is playable nothing
					// changes.
					if (!(loopIndex == startIndex) || isPlayable(loopIndex))
					{
						switch (type)
						{
						// setNowPlayingIndex resets the player, but the listener's reset keeps its
						// playing flag, so a track that was playing resumes: play() finds the
						// player unprepared and leaves the start to onPrepared.
						case 0:
							setNowPlayingIndex(loopIndex);
							if (mPlayerListener.isPlaying()) {
								play();
							}
							break;
						// Remote tracks go through playDiscoverTrack with startPlayback false,
						// which keeps playing only if something was playing already.
						case 1:
						case 2:
							playDiscoverTrack(loopIndex, false);
							break;
						}
					}
				}
			}
			else
			{
				setPosition(0);
			}
		}
	}

	/**
	 * With repeat-all any non-empty list has a next track; otherwise only when a later index
	 * exists, so at index -1 any non-empty list has one.
	 */
	public boolean hasNext() {
		boolean next = false;
		if (mPlaylist != null)
		{
			if (isAllRepeated() && !isEmpty()) {
				next = true;
			} else if (getNowPlayingIndex() + 1 < getPlaylistCount()) {
				next = true;
			}
		}
		return next;
	}
	
	/**
	 * Same walk as jumpToPrevious, moving forward: with 4 songs at index 3 under repeat-all,
	 * loopIndex is (3 + 4 + 1) % 4 = 0 and the walk tries 0, 1, 2 before stopping back at 3.
	 * Without repeat-all, hasNext is false at the last index, so nothing happens there.
	 */
	public void jumpToNext() {
		if (hasNext())
		{
			int type = mPlaylist.getPlaylistType();
			int playcount = mPlaylist.size();
			
			int startIndex = mPlaylist.indexOf(getNowPlaying());

			int loopIndex = (startIndex + playcount + 1) % playcount;
			if (isAllRepeated() || loopIndex >= startIndex)
			{
				// With no current track the walk comes round at the last index.
				startIndex = (startIndex + playcount) % playcount;
				while (false == isPlayable(loopIndex)) {
						
					if (loopIndex == startIndex) {
						break;
					}
					
					loopIndex = (loopIndex + playcount + 1) % playcount; 
				}
				
				if (!(loopIndex == startIndex) || isPlayable(loopIndex))
				{
					switch (type)
					{
					case 0:
						setNowPlayingIndex(loopIndex);
						if (mPlayerListener.isPlaying()) {
							play();
						}
						break;
					case 1:
					case 2:
						playDiscoverTrack(loopIndex, false);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Ignores an index outside the playlist. Local tracks are loaded and play() is called, which
	 * defers the start to onPrepared while the fresh player prepares. Discover tracks clear RETRY
	 * so one extra preview lookup is allowed, and are started with startPlayback true.
	 */
	public void playTrack(int index) {
		OurLogger.info(TAG, "playTrack(): " + index);
		OurLogger.debug("AdamDebugger", "MusicMachineService.playTrack()");

		int size = 0;

		if (mPlaylist != null) {
			OurLogger.debug("AdamDebugger", (mPlaylist.size() > 0 ? "current list is not empty, first song is: " + mPlaylist.get(0).getTitle() : "current list was empty."));
			size = mPlaylist.size();
		} else {
			OurLogger.debug("AdamDebugger", "current list was null.");
		}

		if (index >= 0 && index < size) {
			// Different actions are taken depending on the current playlist type
			switch (mPlaylist.getPlaylistType()) {
			case 0:
				if (index >= 0 && index < this.getCount())
				{
					setNowPlayingIndex(index);
					play();
				}
				break;
			case 1:
			case 2:
				OurLogger.debug("AdamDebugger", "Discover playback...");
				if (index >= 0 && index < this.getCount())
				{
					OurLogger.debug("AdamDebugger", "valid index + " + index + ", playback starting.");
					RETRY = false;
					playDiscoverTrack(index, true);
				}
				else
				{
					OurLogger.debug("AdamDebugger", "invalid index + " + index + ", no action taken.");
				}
				break;
			}
		}
	}
	
	
	// discover playlist logic
	
	private void playDiscoverTrack(int position, boolean startPlayback){
		// With no preview URI yet, requests one asynchronously and tells the listener to show a
		// loader; SevenDigiURLCallback later loads and starts it. Otherwise the known URI is
		// loaded at once and the player either starts, if prepared, or waits with the pending-play
		// flag for onPrepared.
		OurLogger.info(TAG, "playDiscoverTrack(): " + position);
	
		USER_CLICK_STARTS_PLAYBACK = startPlayback;
		
		if(this.getPlaylist() != null){
			MoodPlaylist playlist = this.getPlaylist();
			if ((playlist != null) && (playlist.get(position) != null))
			{
				Song currentSong = playlist.get(position);
				if (currentSong.getDiscoverUri() == null) {
					// The query is the artist and title joined by a space; the position comes back
					// with the callback so the result is applied to that index.
					SevenDigital.requestPreviewURL(sevenDigiCallback, currentSong.getArtist() + " " + currentSong.getTitle(), currentSong, position);
					
					if (mListener != null)
					{
						mListener.onPreviewDownloadStarted(this, position);
					}
				} else {
					getSharedPreferences("MoodIDPrefs", MODE_PRIVATE);
					if (isPlaying())
					{
						resetPlayer();
					}
					
					// Set before setNowPlayingIndex so the preview URI, not the media URI, is
					// loaded.
					SEVEN_DIGI_RETURNED = true;
					setNowPlayingIndex(position);
					
					// A user request forces playback; otherwise the earlier playing state decides,
					// so skipping tracks while paused stays paused.
					boolean isPlaying = (USER_CLICK_STARTS_PLAYBACK) ? true : mPlayerListener.isPlaying();
					if (isPlaying) {
						// The reset in setNowPlayingIndex has just cleared the prepared flag, so
						// normally the else branch runs and onPrepared starts playback.
						if (canPlay()) {
							mAudioManager.requestAudioFocus(mPlayerListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
							mPlayer.start();
							mPlayerListener.play();
							if (mListener != null)
							{
								mListener.playbackStateChanged(this);
							}
							updatePlayerNotification();
						} else {
							mPlayerListener.requestPlayOnAsyncPrepared();
						}
					}
				}
			}
			else
				OurLogger.debug(TAG, "playDiscoverTrack(): no valid playlist, or no valid item at index " + position);
		}
	}
	
	/**
	 * Needs a playlist that reports itself playable and a player whose onPrepared has fired since
	 * the last reset.
	 */
	public boolean canPlay()
	{
		return (mPlaylist != null) && (mPlaylist.isPlayable()) && (mPlayerListener.isPrepared());
	}
	
	/**
	 * The listener's reset clears paused, prepared and pending-play but leaves the playing flag.
	 * If reset throws, the old player is released and initPlayer builds a new player and listener,
	 * whose flags all start false.
	 */
	public void resetPlayer()
	{
		try
		{
			mPlayer.reset();
			mPlayerListener.reset();
		} catch (Exception e)
		{
			try
			{
				mPlayer.release();
			}
			catch (Exception ee) {
				// do nothing intentionally
			}
			OurLogger.info(TAG, "Failure resetting player. Creating new one");
			initPlayer();
		}
	}
	
	/**
	 * When prepared, starts the player, marks it playing, clears the playlist's saved pause state
	 * and refreshes the notification. When not, selects index 0 if nothing is selected, sets the
	 * pending-play flag so onPrepared calls back here, and for discover lists also fetches or
	 * loads the track through playDiscoverTrack.
	 */
	public void play() {
		OurLogger.info(TAG, "play()");
		if (canPlay()) {
			int index = getNowPlayingIndex();
			OurLogger.info(TAG, "play(): can play, index=" + index + ", attempting to play.");
			
			// set up the audio manager and tell media player to start
			switch (mPlaylist.getPlaylistType()) {
			case 0:
				mAudioManager.requestAudioFocus(mPlayerListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);					
				mPlayer.start();
				mPlayerListener.play();
				if (mListener != null)
				{
					mListener.playbackStateChanged(this);
				}
				break;
			case 1:
			case 2:
				
				// Either URI counts as ready, so a song loaded from its media URI can still start;
				// the flag is cleared again after starting.
				if ((getNowPlaying().getDiscoverUri() != null) || (getNowPlaying().getMediaUri() != null))
					SEVEN_DIGI_RETURNED = true;
				
				if (SEVEN_DIGI_RETURNED) {
					mAudioManager.requestAudioFocus(mPlayerListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);						
					mPlayer.start();
					mPlayerListener.play();
					if (mListener != null)
					{
						mListener.playbackStateChanged(this);
					}
					SEVEN_DIGI_RETURNED = false;
				}
				break;	
			}
			
			// Playback is live, so any saved pause position on the playlist no longer applies.
			unpauseCurrentPlaylist();
			
			updatePlayerNotification();
		} else if (mPlaylist != null) {
			int index = getNowPlayingIndex();
			OurLogger.info(TAG, "play(): can't play yet, index=" + index + ", " + "calling playDiscoverItemOnClick()");
			if (mPlaylist != null)
			{
				if (index == -1)
				{
					index = 0;
					setNowPlayingIndex(index);
				}
			}
			mPlayerListener.requestPlayOnAsyncPrepared();
			switch (mPlaylist.getPlaylistType()) {
			// the user's intent is to play a song when they try to play in a Discover list
			case 1:
			case 2:
				playDiscoverTrack(index, true);
				break;
			}
		}
	}
	public boolean isPlaying() { return mPlayerListener.isPlaying(); }
	public boolean isPaused() { return mPlayerListener.isPaused(); }
	public boolean isPrepared() { return mPlayerListener.isPrepared(); }
	/**
	 * isLoading is true while a play request waits for onPrepared or for regained audio focus.
	 */
	public boolean isLoading() { return mPlayerListener.isLoading(); }
	public void stop()
	{
		OurLogger.info(TAG, "stop()");
		// Acts only from playing or paused. The listener's stop leaves the foreground and calls
		// stopSelf; bound clients keep the service alive. A stopped MediaPlayer needs prepare
		// before start works again, so it is prepared synchronously and a failure resets the
		// player.
		if ((isPlaying()) || (mPlayerListener.isPaused()))
		{
			unpauseCurrentPlaylist();
			mPlayer.stop();
			mPlayerListener.stop();
			if (mListener != null)
			{
				mListener.playbackStateChanged(this);
			}
			mAudioManager.abandonAudioFocus(mPlayerListener);
			try
			{
				mPlayer.prepare();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				resetPlayer();
			}
		}
	}
	public void pause() {
		// pauseCurrentPlaylist must run first: it records the position only while isPlaying is
		// true, which mPlayerListener.pause then makes false.
		if ((isPlaying()) && (!mPlayerListener.isPaused()))
		{	
			pauseCurrentPlaylist();
			
			mPlayer.pause();
			mPlayerListener.pause();
			if (mListener != null)
			{
				mListener.playbackStateChanged(this);
			}
		}
	}
	
	public void unpauseCurrentPlaylist()
	{
		if (mPlaylist != null)
		{
			mPlaylist.setPaused(false);
			mPlaylist.setPausedSongTimeElapsed(0);
		}
	}
	
	/**
	 * Saves the current position in ms on the playlist, only while playing; setPlaylist uses it to
	 * remember where the outgoing playlist stopped.
	 */
	public void pauseCurrentPlaylist()
	{
		if((mPlaylist != null) && isPlaying())
		{
			int curPosition = getPosition();
			OurLogger.info(TAG, "pauseCurrentPlaylist(): pausing current song at: " + curPosition);
			mPlaylist.setPaused(true);
			mPlaylist.setPausedSongTimeElapsed(curPosition);
		}
	}
	
	public void incrementVolume()
	{
		// Moves the music stream one step and plays the system feedback sound; the listener then
		// reads the new level through getVolume.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
		if (mListener != null)
		{
			mListener.volumeChanged(this);
		}
	}
	
	public void decrementVolume()
	{
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
		if (mListener != null)
		{
			mListener.volumeChanged(this);
		}
	}
	
	public void setVolume(int volume)
	{
		// Volume is a stream index from 0 to getMaxVolume; flags 0 show no UI and play no sound,
		// and no listener callback fires here.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	public int getVolume()
	{
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getMaxVolume()
	{
		return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getPosition()
	{
		return mPlayer.getCurrentPosition();
	}
	public void setPosition(int seekTo)
	{
		try
		{
			// The result arrives asynchronously through onSeekComplete, which notifies the
			// listener; seeking in an invalid player state throws IllegalStateException and resets
			// the player.
			mPlayer.seekTo(seekTo);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			resetPlayer();
		}
	}
	/**
	 * 0 until onPrepared has fired, since the player has no valid duration before preparation.
	 */
	public int getDuration() { return (mPlayerListener.isPrepared()) ? mPlayer.getDuration() : 0; }
	
	public void setPlaylist(MoodPlaylist playlist)
	{
		setPlaylist(playlist, 0);
	}
	
	public void setPlaylist(MoodPlaylist playlist, int index)
	{
		// A null playlist or the current one is ignored. The outgoing playlist's position is saved
		// first; the player is not reloaded, so the new playlist plays only after
		// setNowPlayingIndex or playTrack.
		if ((playlist != null) && (playlist != mPlaylist))
		{
			OurLogger.info(TAG, "setPlaylist(): " + playlist.getName() + ", " + index);
			
			pauseCurrentPlaylist();
		
			mPlaylist = playlist;
			if (mListener != null)
			{
				mListener.playlistChanged(this);
			}
		}
	}  
	
	/**
	 * A null playlist counts as empty, so hasPrevious and hasNext report nothing.
	 */
	public boolean isEmpty() { return ((mPlaylist != null) ? mPlaylist.isEmpty() : true); }
	
	/*
	 * Returns the size of the current playlist.
	 */
	public int getPlaylistCount() { return ((mPlaylist != null) ? mPlaylist.size() : 0); }

	
	public int getCount() { return ((mPlaylist != null) ? mPlaylist.size() : 0); }
	
	/**
	 * Returns null for a null playlist, for -1 and for any position at or past the end.
	 */
	public Object getItem(int position)
	{
		Object item = null;
		if (mPlaylist == null)
		{
			OurLogger.info(TAG, "getItem(): playlist NULL");
		}
		else
		{
			OurLogger.info(TAG, "getItem(): size: " + mPlaylist.size() + ", pos: " + position);
			
			if ((mPlaylist != null) && (mPlaylist.size() > position) && (position != -1))
				item =  mPlaylist.get(position);
		}
		return item;
	}
	
	/**
	 * -1 only when there is no playlist; otherwise position must be valid for mPlaylist.get.
	 */
	public long getItemId(int position) { return ((mPlaylist != null) ? mPlaylist.get(position).getId() : -1); }
	
	/**
	 * Cycles off, repeat-all, then repeat-one when repeatOne is true or off when false, then off
	 * again. Starting off and passing true each time gives all, one, off.
	 */
	public void toggleRepeated(boolean repeatOne)
	{
		if (mAllRepeated)
		{
			mAllRepeated = false;
			mOneRepeated = repeatOne;
		}
		else if (mOneRepeated)
		{
			mAllRepeated = false;
			mOneRepeated = false;
		}
		else
		{
			mAllRepeated = true;
			mOneRepeated = false;
		}
	}
	
	public boolean isAllRepeated() { return mAllRepeated; }
	public boolean isOneRepeated() { return mOneRepeated; }
	
	public boolean toggleShuffled()
	{
		boolean result = false;
		
		if (mPlaylist != null)
		{
			boolean enable = (mPlaylist.isShuffled()) ? false : true;
			updateShuffleAndFilter(enable, mPlaylist.getFilter());
			// The returned state is read back from the playlist after the change.
			result = mPlaylist.isShuffled();
		}
		
		return result;
	}
	
	public boolean isShuffled() { return (mPlaylist != null) ? mPlaylist.isShuffled() : false; }
	
	public GenreList getGenreList() { return ((mPlaylist != null) ? mPlaylist.getGenreList() : null); }
	public int getGenreCount(Genre genre) { return ((mPlaylist != null) ? mPlaylist.getGenreCount(genre) : 0); }
	
	public void setFilter(GenreFilter filter)
	{
		if (mPlaylist != null)
		{
			// Keeps the current shuffle state and swaps only the filter.
			updateShuffleAndFilter(mPlaylist.isShuffled(), filter);
		}
	}
	
	public GenreFilter getFilter() { return ((mPlaylist != null) ? mPlaylist.getFilter() : null); }
	
	private void updateShuffleAndFilter(boolean shuffle, GenreFilter filter)
	{
		
		// After shuffling or filtering, a playlist that lost its now-playing index gets the
		// earlier index back, clamped to the last item, which also reloads the player; otherwise
		// the listener is only told the song's new index. Index 7 before a filter that leaves 5
		// songs becomes 4.
		int selectedIndex = getNowPlayingIndex();
		boolean changeIndex = false;

		if (mPlaylist != null)
		{
			// Shuffle is toggled and the filter is replaced only when they differ from the arguments.
			if (shuffle != mPlaylist.isShuffled())
				mPlaylist.toggleShuffled();
			// Reference comparison: an equal but distinct filter object is still applied.
			if (filter != mPlaylist.getFilter())
				mPlaylist.setFilter(filter);

			int index = mPlaylist.getNowPlayingIndex();
			if (index == -1)
			{
				if (selectedIndex < getCount())
					setNowPlayingIndex(selectedIndex);
				else
					setNowPlayingIndex(getCount() - 1);
			}
			else
				changeIndex = true;
			
			if (mListener != null)
			{
				mListener.playlistChanged(this);
				if (changeIndex)
					mListener.setNowPlayingIndex(this, index);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (mNotification != null)
		{
			// Only a notification that still has content is reposted, so one cleared by
			// setListener stays cleared.
			if ((mNotification.contentIntent != null) && (mNotification.contentView != null))
			{
				updatePlayerNotification();
			}
		}
	}
	
	@TargetApi(11)
	private void setupNotification()
	{
		// Rebuilds the whole layout each time: cover art, title and artist of the now-playing
		// song, or a default image with empty text, plus four broadcast buttons and a tap intent.
		mNotification.contentIntent = null;
		mNotification.contentView = null;

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		Bitmap thumb;
		
		if(this.getNowPlaying() != null){
			Song playingSong = this.getNowPlaying();
			thumb = CoverArt.getAlbumArtSmall(playingSong.getAlbumArtLookupKey());
			contentView.setImageViewBitmap(R.id.notification_thumbnail, thumb);
			contentView.setTextViewText(R.id.notification_title, getNowPlaying().getTitle());
			contentView.setTextViewText(R.id.notification_text, getNowPlaying().getArtist());
		}
		else{
			Bitmap bm = ((BitmapDrawable)getResources().getDrawable(R.drawable.default_albumart_small)).getBitmap();
			contentView.setImageViewBitmap(R.id.notification_thumbnail, bm);
			contentView.setTextViewText(R.id.notification_title, "");
			contentView.setTextViewText(R.id.notification_text, "");
		}
		
		PendingIntent pendingIntent;
		Intent backIntent;
		Intent notificationIntent;
		// All broadcast PendingIntents use request code 0; their actions differ, so they stay
		// distinct, and FLAG_CANCEL_CURRENT replaces any earlier one with the same action on each
		// rebuild.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		
		// "Back" button on the notification
		backIntent = new Intent("NOTIFICATION_INTENT_PREV");
		pendingIntent = PendingIntent.getBroadcast(this, 0, backIntent, flags);
		contentView.setOnClickPendingIntent(R.id.notification_previous, pendingIntent);
		
		// "Next" button on the notification
		notificationIntent = new Intent("NOTIFICATION_INTENT_NEXT");
		pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, flags);
		contentView.setOnClickPendingIntent(R.id.notification_next, pendingIntent);

		// "Play" button on the notification
		notificationIntent = new Intent("NOTIFICATION_INTENT_PLAY");
		pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, flags);
		contentView.setOnClickPendingIntent(R.id.notification_play, pendingIntent);
		
		// Exactly one of play and pause ends up visible, chosen by isPlaying.
		if(isPlaying()){
			contentView.setViewVisibility(R.id.notification_play, View.GONE);
			contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
		}
		
		// "Pause" button on the notification
		notificationIntent = new Intent("NOTIFICATION_INTENT_PAUSE");
		pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, flags);
		contentView.setOnClickPendingIntent(R.id.notification_pause, pendingIntent);
		
		if(!isPlaying()){
			contentView.setViewVisibility(R.id.notification_pause, View.GONE);
			contentView.setViewVisibility(R.id.notification_play, View.VISIBLE);
		}
		
		mNotification.contentView = contentView;

		// Tapping the notification opens SplashActivity as a launcher intent
		Intent resultIntent = new Intent(this, SplashActivity.class);
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mNotification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
	}
	
	/**
	 * Keeps the service's playback flags: mPlaying from play until pause or stop, mPaused after
	 * pause, mPrepared from onPrepared until reset, and mPlayRequestedOnAsyncPrepared while a
	 * start is pending. It also handles every MediaPlayer and audio-focus callback.
	 */
	private class MusicPlayerListener implements OnAudioFocusChangeListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPreparedListener, OnSeekCompleteListener
	{
		private boolean mPlaying = false;
		private boolean mPaused = false;
		private boolean mPrepared = false;
		/**
		 * Set by requestPlayOnAsyncPrepared and on focus loss; onPrepared and focus gain call
		 * play() while it is set, and play() clears it.
		 */
		private boolean mPlayRequestedOnAsyncPrepared = false;
		
		
		public void onAudioFocusChange(int focusChange) {
			OurLogger.info(TAG, "MediaPlayer onAudioFocusChange(): " + focusChange);
			// Every loss, including a duckable one, pauses and marks a pending play so the next
			// gain resumes; a gain does nothing unless such a request is pending.
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				if (mPlayRequestedOnAsyncPrepared)
					MusicMachineService.this.play();
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// pause playback
				if (MusicMachineService.this.isPlaying()) {
					MusicMachineService.this.pause();
					mPlayRequestedOnAsyncPrepared = true;
					hidePlayerNotification();
				}
				break;
			}
		}

		public void onCompletion(MediaPlayer mp) {
			OurLogger.info(TAG, "MediaPlayer onCompletion()");
			
			// ignore completions fired within 3 seconds of the previous one
			long now = System.currentTimeMillis();
			if (now > lastCompletion + 3000)
			{
				lastCompletion = now;
				
				if (mPlayRequestedOnAsyncPrepared)
				{
					OurLogger.info(TAG, "MediaPlayer onCompletion(): play on async prepared was requested, so do nothing while we wait for async prepared notification to begin playing next track");
				}
				else
				{
					if (isOneRepeated() && isPlaying()) {
						MusicMachineService.this.play();
					} else if (hasNext() && isPlaying()) {
						OurLogger.info(TAG, "MediaPlayer onCompletion(): is playing, so starting next track.");
						jumpToNext();
					} else {
						MusicMachineService.this.stop();
					}
				}
			}
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			OurLogger.error(TAG, "MediaPlayer onError(): " + what + " " + extra);
			// Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion.
			return false;
		}

		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			OurLogger.info(TAG, "MediaPlayer onInfo(): " + what + " " + extra);
			// Returning false: info events are only logged.
			return false;
		}

        public void onPrepared(MediaPlayer mp) {
			OurLogger.info(TAG, "MediaPlayer onPrepared()");
            // With a pending play request, play() starts the now-prepared player and the listener
            // then hears of the new song; otherwise the listener is only told the state changed.
            mPrepared = true;
            if (mPlayRequestedOnAsyncPrepared) {
            	MusicMachineService.this.play();
            	if (mListener != null)
            	{
            		mListener.nowPlayingChanged(MusicMachineService.this);
            	}
            } else {
	            if (mListener != null)
	            {
	            	mListener.playbackStateChanged(MusicMachineService.this);
	            }
            }
        }

		public void onSeekComplete(MediaPlayer mp) {
			OurLogger.info(TAG, "MediaPlayer onSeekComplete()");
			if (mListener != null)
			{
				// Reports any seek, including setPosition(0) from jumpToPrevious.
				mListener.playbackStateChanged(MusicMachineService.this);
			}
		}
				
		public void play()
		{
			OurLogger.info(TAG, "MediaPlayer play()");
			// startService runs only on a change into playing, so the service stays started, and
			// alive without bound clients, until stop calls stopSelf.
			if (!mPlaying)
			{
				Intent startServiceIntent = new Intent(MusicMachineService.this, MusicMachineService.class);
				startService(startServiceIntent);
			}
			mPlaying = true;
			mPlayRequestedOnAsyncPrepared = false;
			mPaused = false;
		}
		
		public void pause()
		{
			OurLogger.info(TAG, "MediaPlayer pause()");
			mPlaying = false;
			mPaused = true;
			if (mListener != null)
			{
				mListener.nowPlayingChanged(MusicMachineService.this);
			}
			else {
				OurLogger.error(TAG, "error in pause! listener is null.");
			}
			
		}
		
		public void stop()
		{
			OurLogger.info(TAG, "MediaPlayer stop()");
        	// stopForeground(true) removes the foreground notification and stopSelf ends the
        	// started state that play() began.
        	MusicMachineService.this.stopForeground(true);
        	MusicMachineService.this.stopSelf();
			mPlaying = false;
			mPaused= false;
			if (mListener != null)
			{
				mListener.nowPlayingChanged(MusicMachineService.this);
			}
			else {
				OurLogger.error(TAG, "error in stop! listener is null.");
			}
		}
		
		public void requestPlayOnAsyncPrepared()
		{
			OurLogger.info(TAG, "MediaPlayer requestPlayOnAsyncPrepared()");
			mPlayRequestedOnAsyncPrepared = true;
		}
		
		public boolean isPlaying() { return mPlaying; }
		public boolean isPaused() { return mPaused; }
		public boolean isPrepared() { return mPrepared; }
		public boolean isLoading() { return mPlayRequestedOnAsyncPrepared; }
		
		public void reset() {
			OurLogger.info(TAG, "MediaPlayer reset listener");
			// mPlaying is left unchanged; jumpToNext, jumpToPrevious and playDiscoverTrack read it
			// after a track change to decide whether to keep playing.
			mPaused = false;
			mPrepared = false;
			mPlayRequestedOnAsyncPrepared = false;
		}
		
	}
	
	private class SevenDigiURLCallback implements SevenDigital.UrlForPreviewListener{
		/**
		 * Weakly holds the service, which postUrlForPreview passes to playbackStateChanged.
		 */
		private WeakReference<Context> refToContext;
		
		public SevenDigiURLCallback(Context context) {
			refToContext = new WeakReference<Context>(context);
		}
		
		@Override
		public void postUrlForPreview(String URL, Song playingSong, int position) {
			// Stores the URL as both the preview URI and the media URI of the song. For a real
			// index it saves the outgoing position, sets SEVEN_DIGI_RETURNED so setNowPlayingIndex
			// loads the preview, and starts at once when prepared or defers to onPrepared, as
			// playDiscoverTrack does.
			int currentSongIndex = position;
			
			OurLogger.debug("AdamDebugger", "========================");
			OurLogger.debug("AdamDebugger", "MusicMachineService.SevenDigiURLCallback.postURLForPreview()");
			OurLogger.info("AdamDebugger", "index: " + position + ", song: " + playingSong.getTitle() + ", url: " + URL);
			playingSong.setDiscoverUri(Uri.parse(URL));
			playingSong.setMediaUri(URL);
			if (currentSongIndex != -1)
			{
				pauseCurrentPlaylist();
				
				SEVEN_DIGI_RETURNED = true;
				setNowPlayingIndex(currentSongIndex);

				// Same rule as playDiscoverTrack: a user click forces playback; otherwise it plays
				// only if something was playing.
				boolean isPlaying = (USER_CLICK_STARTS_PLAYBACK) ? true : mPlayerListener.isPlaying();
				if (isPlaying) {
					if (canPlay())
					{
						mAudioManager.requestAudioFocus(mPlayerListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						mPlayer.start();
						mPlayerListener.play();
						if (mListener != null)
						{
							OurLogger.debug("AdamDebugger", "playerListener is not null. Changing playback state.");
							mListener.playbackStateChanged((MusicMachineService)refToContext.get());
						}
						else
							OurLogger.debug("AdamDebugger", "playerListener is null.");
					}
					else
					{
						OurLogger.debug("AdamDebugger", "can't play yet. Play when player is done preparing");
						mPlayerListener.requestPlayOnAsyncPrepared();
					}
				}
			}
		}

		@Override
		public void postNullTrackId(Song nullSong, int songPosition) {
			OurLogger.info(TAG, "postNullTrackId()" + " index: " + songPosition + ", song: " + nullSong.getTitle() + ", now playing: " + getNowPlayingIndex());
			// The first null result triggers one new lookup through playDiscoverTrack, since the
			// song still has no preview URI; a second marks the preview null, which makes
			// isPlayable skip the song, and asks the listener to remove the loader.
			if (!RETRY)
			{
				RETRY = true;
				playDiscoverTrack(songPosition, USER_CLICK_STARTS_PLAYBACK);
			}
			else
			{
				nullSong.setDiscoverPreviewNull(true);
				if (mListener != null)
				{
					mListener.onNullPreview(MusicMachineService.this, songPosition);
				}
			}
		}
	}

	/**
	 * Receives the notification buttons' broadcasts registered in onCreate and forwards each to
	 * the matching service call.
	 */
	private class NotificationReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// The filter from onCreate admits only these five actions, so getAction is one of
			// them.
			if(intent.getAction().equals("NOTIFICATION_INTENT_PREV")){
				MusicMachineService.this.jumpToPrevious();
			}
			else if(intent.getAction().equals("NOTIFICATION_INTENT_NEXT")){
				MusicMachineService.this.jumpToNext();
			}
			else if(intent.getAction().equals("NOTIFICATION_INTENT_PLAY")){
				MusicMachineService.this.play();
				
				// Flips the buttons at once, without waiting for a rebuild. A contentView that
				// setListener cleared is set up again first.
				if (mNotification.contentView == null)
					setupNotification();
				RemoteViews rv = mNotification.contentView;
				rv.setViewVisibility(R.id.notification_pause, View.VISIBLE);
				rv.setViewVisibility(R.id.notification_play, View.GONE);
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(NOTIFICATION_ID_PLAYING, mNotification);
			}
			else if(intent.getAction().equals("NOTIFICATION_INTENT_PAUSE")){
				MusicMachineService.this.pause();
				
				if (mNotification.contentView == null)
					setupNotification();
				RemoteViews rv = mNotification.contentView;
				rv.setViewVisibility(R.id.notification_play, View.VISIBLE);
				rv.setViewVisibility(R.id.notification_pause, View.GONE);
        		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        		nm.notify(NOTIFICATION_ID_PLAYING, mNotification);
			}
			else if(intent.getAction().equals("NOTIFICATION_INTENT_QUIT")){
				// QUIT stops playback, which also calls stopSelf when playing or paused, and then
				// cancels the notification.
				MusicMachineService.this.stop();
				MusicMachineService.this.hidePlayerNotification();
			}
		}
		
	}
	
}
