/*
 * Keeps an Android player screen in step with a MusicMachineService: it shows or hides the
 * controls, play and pause buttons, seek and volume bars, album art and a song-details panel, all
 * found by id through findViewById. The service comes in through setMusicService, and callbacks
 * such as nowPlayingChanged, playbackStateChanged, volumeChanged and playbackPositionChanged
 * refresh the views, mostly by posting work to the UI thread. While music plays, two Handler tasks
 * repeat to move the seek bar and update the time-remaining label. The lifecycle decides how the
 * UI is built: onCreate may enter a flip-screenshot state, and onResume either leaves it after a
 * delay or calls initPlayerUI at once. Nearly every method first checks isActive, which onDestroy
 * clears along with the activity and fragment references.
 */
package com.brilavex.moodid.controllers;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.GNMetadataLocalizer;
import com.brilavex.mediamodel.Song;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.OurLogger;

/**
 * One instance listens to both the volume seek bar and the playback seek bar, and
 * onProgressChanged tells them apart by comparing the SeekBar object against each id's view.
 */
public class MusicPlayerController extends MoodIDBaseController implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Stays null until setMusicService is called; a null or empty service leads
	 * playbackStateChanged and initPlayerUI to show disabled or hidden controls.
	 */
	private MusicMachineService musicService = null; // music service to use for currently playing media
	/**
	 * Set from outside through setShowPlayerScreenshotOnTransition; onCreate keeps it only when
	 * the service has audio, and onResume always resets it to false. While it is true,
	 * showPlayerControls does nothing.
	 */
	private boolean isShowPlayerScreenshotOnTransition = false; // determines if we should show a screenshot of the player instead of the player's UI
	/**
	 * False only while the user is dragging a seek bar, so playbackPositionChanged and
	 * onProgressChanged don't fight the drag; onStopTrackingTouch sets it back and applies the
	 * final value once.
	 */
	private boolean isTrackingSeekBarChanges = true;
	
	private static final String TAG = "MusicPlayerController";

	public MusicPlayerController(MoodIDController moodIDController) {
		super(moodIDController);
	}
	
	/*
	 * Activity lifecycle methods
	 */
	public void onCreate() {
		// The screenshot state is kept only if it was requested and there is audio to show;
		// otherwise the flag is cleared so that onResume builds the real UI instead of waiting.
		if (isActive) {
			boolean isMusicServiceAvailable = (musicService != null && !musicService.isEmpty());
			if (isShowPlayerScreenshotOnTransition && isMusicServiceAvailable) {
				showPlayerScreenshot();
			}
			else {
				isShowPlayerScreenshotOnTransition = false;
			}
		}
    }
	
	public void onStart() {
    }

	public void onStop() {
    }

	/**
	 * Clearing the references makes the isActive checks in pending callbacks stop before they
	 * touch the activity; the repeating timer updates are removed and start again on resume.
	 */
	public void onDestroy() {
		stopTimerUpdates();
		if (isActive) {
			isActive = false;
			activity = null;
			fragment = null;
		}
    }

	public void onPause() {
    }

	public void onResume() {
		// The flag is cleared before hidePlayerScreenshot runs because showPlayerControls returns
		// early while it is true, and the delayed initPlayerUI would otherwise leave the controls
		// untouched.
		if (isShowPlayerScreenshotOnTransition) {
			isShowPlayerScreenshotOnTransition = false;
			hidePlayerScreenshot();
        }
		else {
			initPlayerUI();
		}
	}
	
	/*
	 * Initialization methods
	 */
	protected void initPlayerUI() {
		// Order matters: the flip state ends, the controls are shown only when there is audio,
		// playbackStateChanged syncs the buttons, starts the timers and refreshes volume, and
		// hideSongDetails resets the panel and the small album art. Uses activity directly, so it
		// must run only while the controller is active.
		moodIDController.setFlipTransitioning(false);
		boolean isAudioAvailable = (musicService != null && !musicService.isEmpty());
		showPlayerControls(isAudioAvailable);
		playbackStateChanged();
		hideSongDetails();
		
		// let the system know that we intend for the user to control the volume
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Only marks the flip transition on moodIDController; the flag set earlier keeps
	 * showPlayerControls idle until onResume clears it.
	 */
	protected void showPlayerScreenshot() {
		OurLogger.info(TAG, "showPlayerScreenshot(): showing screenshot");
		moodIDController.setFlipTransitioning(true);
	}
	
	/**
	 * The 800 ms wait runs on a new thread so the UI thread is not blocked; after it, initPlayerUI
	 * is posted back to the UI thread.
	 */
	protected void hidePlayerScreenshot() {
		if (isActive) {
			new Thread() {
				public void run() {
					try {
						// If the sleep is interrupted, the error is logged and the UI is still
						// restored, only sooner.
						Thread.sleep(800);
					}
					catch (Exception ex) {
						OurLogger.error(TAG, "Error trying to thread sleep.", ex);
					}
					// The controller may have been destroyed during the sleep, so activity is read
					// once and checked here, and isActive again on the UI thread before it is used.
					final Activity act = activity;
					if (isActive && act != null) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								if (isActive) {
									OurLogger.info(TAG, "hidePlayerScreenshot(): showing player");
									moodIDController.setFlipTransitioning(false);
									initPlayerUI();
								}
							}
						});
					}
				}
			}.start();
		}
	}
	
	public void setShowPlayerScreenshotOnTransition(boolean value) {
		isShowPlayerScreenshotOnTransition = value;
	}
	
	/**
	 * Picks the tablet or phone controls container by device type; a missing container is skipped,
	 * but the paused-time update below still runs.
	 */
	public void showPlayerControls(boolean showControls) {
		if (isActive && !isShowPlayerScreenshotOnTransition) {
			View playerControls = null;
			if (getIsTablet()) {
				playerControls = findViewById(R.id.tablet_player_controls);
			}
			else {
				playerControls = findViewById(R.id.player_controls);
			}
			if (playerControls != null) {
				if (showControls) {
					playerControls.setVisibility(View.VISIBLE);
				}
				else {
					playerControls.setVisibility(View.GONE);
				}
					
			}
			
			// if we are showing music controls and the music is currently paused,
			// update the song's time elapsed shown to the user
			if (showControls && musicService != null && musicService.isPaused()) {
				// While paused, the label and seek bar come from the playlist's saved elapsed
				// time. For example, with a duration of 200000 ms and 50000 ms elapsed, 150000 ms
				// remain and the label reads "-2:30".
				MoodPlaylist playlist = musicService.getPlaylist();
				if (playlist != null) {
					int pausedSongTimeElapsed = playlist.getPausedSongTimeElapsed();
					int duration = musicService.getDuration();
					String timeRemaining = "-" + milliSecondsToMinutesAndSeconds(duration - pausedSongTimeElapsed, duration);
					((TextView)findViewById(R.id.time_remaining)).setText(timeRemaining);
					((SeekBar)findViewById(R.id.player_seek_bar)).setMax(duration);
					((SeekBar)findViewById(R.id.player_seek_bar)).setProgress(pausedSongTimeElapsed);
				}
			}
		}
	}
	
	public void setMusicService(MusicMachineService service) {
		musicService = service;
	}
	
	/**
	 * Returns true only when the key was handled here. Back is taken only to close a visible
	 * details panel; otherwise it returns false so the activity handles it. The volume keys go to
	 * the service instead of the system whenever a service exists.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean processed = false;
		
		if (isActive) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					View songDetailsView = findViewById(R.id.song_details);
					if (songDetailsView != null) {
						int visibility = songDetailsView.getVisibility();
						if (visibility == View.VISIBLE) {
							toggleSongDetails();
							processed = true;
						}
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (musicService != null) {
						musicService.incrementVolume();
						processed = true;
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (musicService != null) {
						musicService.decrementVolume();
						processed = true;
					}
					break;
			}
		}
		
		return processed;
    }
	
	/*
	 * Methods for handling UI click listeners
	 */
	public void setOnClickListeners() {
		if (isActive) {
			ImageButton backButton = (ImageButton) findViewById(R.id.player_back_button);
			if (backButton != null) {
				backButton.setOnClickListener(new PlayerBackListener());
			}
			
			ImageButton nextButton = (ImageButton) findViewById(R.id.player_forward_button);
			if (nextButton != null) {
				nextButton.setOnClickListener(new PlayerNextListener());
			}
			
			ImageButton playButton = (ImageButton) findViewById(R.id.player_play_button);
			if (playButton != null) {
				playButton.setOnClickListener(new PlayerPlayListener());
			}
			
			ImageButton pauseButton = (ImageButton) findViewById(R.id.player_pause_button);
			if (pauseButton != null) {
				pauseButton.setOnClickListener(new PlayerPauseListener());
			}
			
			ImageButton showVolumeButton = (ImageButton) findViewById(R.id.player_show_volume);
			if (showVolumeButton != null) {
				showVolumeButton.setOnClickListener(new PlayerShowVolumeListener());
			}
			
			ImageButton hideVolumeButton = (ImageButton) findViewById(R.id.player_hide_volume);
			if (hideVolumeButton != null) {
				hideVolumeButton.setOnClickListener(new PlayerShowVolumeListener());
			}
			
			ImageButton albumArtButton = (ImageButton) findViewById(R.id.player_album_art);
			if (albumArtButton != null) {
				albumArtButton.setOnClickListener(new PlayerAlbumArtListener());
			}
			
			ImageView largeAlbumArtButton = (ImageView) findViewById(R.id.album_art_large);
			if (largeAlbumArtButton != null) {
				largeAlbumArtButton.setOnClickListener(new DetailsAlbumArtListener());
			}
			
			View extendedSongDetails = findViewById(R.id.extended_song_details);
			if (extendedSongDetails != null) {
				extendedSongDetails.setOnClickListener(new DetailsAlbumArtListener());
			}
			
			SeekBar volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
			if (volumeSeekBar != null) {
				volumeSeekBar.setOnSeekBarChangeListener(this);
			}
			
			SeekBar playerSeekBar = (SeekBar) findViewById(R.id.player_seek_bar);
			if (playerSeekBar != null) {
				playerSeekBar.setOnSeekBarChangeListener(this);
			}
			
			ImageView detailsSimilarButton = (ImageView)findViewById(R.id.details_similar_button);
			if (detailsSimilarButton != null) {
				detailsSimilarButton.setOnClickListener(new SimilarButtonListener());
			}
			
			ImageView returnButton = (ImageView)findViewById(R.id.return_to_now_playing);
			if (returnButton != null) {
				returnButton.setOnClickListener(new ReturnToPlaylistListener());
			}
		}
	}
	
	/**
	 * Only changes the similar button's visibility; updateSongDetails sets it again from
	 * moodIDController whenever the details refresh.
	 */
	public void setDiscoverEnabled(boolean isDiscoverEnabled) {
		if (isActive) {
			ImageView similarButton = (ImageView)findViewById(R.id.details_similar_button);
			if (similarButton != null) {
				similarButton.setVisibility(isDiscoverEnabled ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * Acts only on user changes made while no drag is in progress. During a drag the flag is
	 * false, so the seek or volume change is applied once, through onStopTrackingTouch.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		if (isActive) {
			if (fromTouch && isTrackingSeekBarChanges) {
				if (seekBar == (SeekBar) findViewById(R.id.volume_seek_bar)) {
					musicService.setVolume(progress);
				}
				
				if (seekBar == (SeekBar) findViewById(R.id.player_seek_bar)) {
					int duration = musicService.getDuration();
					// Reaching or passing the end pauses playback before the position is set, so
					// the seek does not run past the track.
					if (progress >= duration) {
						musicService.pause();
					}
					
					musicService.setPosition(progress);
					
					// An unknown duration of zero or less leaves the label alone instead of
					// formatting a meaningless remaining time.
					if (duration > 0) {
						String timeRemaining = "-" + milliSecondsToMinutesAndSeconds(duration - progress, duration);
						((TextView)findViewById(R.id.time_remaining)).setText(timeRemaining);
					}
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops both the timed seek-bar updates and the per-step seeking for as long as the finger
		// is down.
		isTrackingSeekBarChanges = false;
	}
	
	public void onStopTrackingTouch(SeekBar seekBar) {
		isTrackingSeekBarChanges = true;
		// Replays the final progress as a user change now that tracking is back on, which sets the
		// volume or seek position exactly once.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
	}
	
	/**
	 * Shows the controls, moves the adapter's highlight to the service's now-playing index, then
	 * refreshes details, album art and the button state, in that order.
	 */
	public void nowPlayingChanged(PlaylistAdapter adapter) {
		if (isActive) {
			if (musicService != null) {
				showPlayerControls(true);
				adapter.setNowPlayingPosition(musicService.getNowPlayingIndex());
				try { musicService.getNowPlaying(); } catch (Exception ex) {}
				updateSongDetails();
				updateAlbumArt();
				playbackStateChanged();
			}
		}
	}

	/**
	 * Runs the button updates on the UI thread, using the Activity taken from a found button's
	 * context; if the button is not in the layout, nothing is posted but the volume bar is still
	 * refreshed.
	 */
	public void playbackStateChanged() {
		if (isActive) {
			if (musicService != null && !musicService.isEmpty()) {
				ImageButton button = (ImageButton)findViewById(R.id.player_pause_button);
				if (button != null) {
					((Activity)button.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							
							// Playability of the whole playlist decides whether play, back and
							// next can be used; an unplayable list is also dimmed to alpha 0.2.
							final boolean isPlayablePlaylist = musicService.getPlaylist().isPlayable();
	
							if (musicService.isPlaying()) {
								((ImageButton)findViewById(R.id.player_pause_button)).setVisibility(View.VISIBLE);
								((ImageButton)findViewById(R.id.player_play_button)).setVisibility(View.GONE);
								// Starts both timer tasks; when not playing, updateSongTime stops
								// on its own, while progressUpdaterTask keeps going as long as the
								// service reports paused.
								resumeTimerUpdates();
							}
							else {
								((ImageButton)findViewById(R.id.player_play_button)).setVisibility(View.VISIBLE);
								((ImageButton)findViewById(R.id.player_pause_button)).setVisibility(View.GONE);
								// The play button is only usable when the playlist is playable.
								((ImageButton)findViewById(R.id.player_play_button)).setEnabled(isPlayablePlaylist);
								((ImageButton)findViewById(R.id.player_play_button)).setClickable(isPlayablePlaylist);
								((ImageButton)findViewById(R.id.player_play_button)).setAlpha(isPlayablePlaylist ? 1.0f : 0.2f);
							}
	
							// The back button follows the playlist's playability.
							if (musicService.hasPrevious()) {
								((ImageButton)findViewById(R.id.player_back_button)).setEnabled(isPlayablePlaylist);
							} else {
								((ImageButton)findViewById(R.id.player_back_button)).setEnabled(isPlayablePlaylist);
							}
							((ImageButton)findViewById(R.id.player_back_button)).setClickable(isPlayablePlaylist);
							((ImageButton)findViewById(R.id.player_back_button)).setAlpha(isPlayablePlaylist ? 1.0f : 0.2f);
	
							// The next button is enabled only when there is a next song and the playlist is playable.
							if (musicService.hasNext()) {
								((ImageButton)findViewById(R.id.player_forward_button)).setEnabled(isPlayablePlaylist);
								((ImageButton)findViewById(R.id.player_forward_button)).setClickable(isPlayablePlaylist);
							} else {
								((ImageButton)findViewById(R.id.player_forward_button)).setEnabled(false);
								((ImageButton)findViewById(R.id.player_forward_button)).setClickable(false);
							}
							((ImageButton)findViewById(R.id.player_forward_button)).setAlpha(isPlayablePlaylist ? 1.0f : 0.2f);
	
							// Set the max value of our music progress bar, or a placeholder time when the duration is unknown
							int milliseconds = musicService.getDuration();
							// With an unknown duration, the seek bar's max and enabled state are
							// left as they were and the label shows a placeholder.
							if (milliseconds > 0) {
								((SeekBar)findViewById(R.id.player_seek_bar)).setEnabled(true);
								((SeekBar)findViewById(R.id.player_seek_bar)).setMax(milliseconds);
							}
							else {
								((TextView)findViewById(R.id.time_remaining)).setText("-:--"); 
							}
						}
					});
				}
			}
			else {
				// With no service or an empty one, play, back, next and the seek bar are all
				// disabled and only the play button is shown.
				ImageButton button = (ImageButton)findViewById(R.id.player_play_button);
				if (button != null) {
					((Activity)button.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							((ImageButton)findViewById(R.id.player_play_button)).setVisibility(View.VISIBLE);
							((ImageButton)findViewById(R.id.player_pause_button)).setVisibility(View.GONE);
	
							((ImageButton)findViewById(R.id.player_play_button)).setEnabled(false);
							((ImageButton)findViewById(R.id.player_back_button)).setEnabled(false);
							((ImageButton)findViewById(R.id.player_forward_button)).setEnabled(false);
							((SeekBar)findViewById(R.id.player_seek_bar)).setEnabled(false);
						}
					});
				}
			}
			
			// Runs in both branches, so every playback state change also syncs the volume bar.
			volumeChanged();
		}
	}
	
	/**
	 * The volume bar's max and position are read from the service each time, so the bar follows
	 * volume changes made by keys or elsewhere.
	 */
	public void volumeChanged() {
		if (isActive && musicService != null) {
			SeekBar volumeBar = ((SeekBar)findViewById(R.id.volume_seek_bar));
			if (volumeBar != null) {
				((Activity)volumeBar.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						((SeekBar)findViewById(R.id.volume_seek_bar)).setMax(musicService.getMaxVolume());
						((SeekBar)findViewById(R.id.volume_seek_bar)).setProgress(musicService.getVolume());
					}
				});
			}
		}
	}

	/**
	 * Called every 200 ms by progressUpdaterTask; it reads position and duration from the
	 * musicService field and skips the update while a seek bar is being dragged.
	 */
	public void playbackPositionChanged(MusicMachineService service) {
		if (isActive && isTrackingSeekBarChanges) {
			int position = musicService.getPosition();
			int duration = musicService.getDuration();
			
			if (duration > 0) {
				String timeRemaining = "-" + milliSecondsToMinutesAndSeconds(duration - position, duration);
				((TextView)findViewById(R.id.time_remaining)).setText(timeRemaining);
			}
			
			((SeekBar)findViewById(R.id.player_seek_bar)).setVisibility(View.VISIBLE);
			((SeekBar)findViewById(R.id.player_seek_bar)).setProgress(position);
		}
	}
	
	/**
	 * Called once a second by updateSongTime; it updates only the label and, unlike
	 * playbackPositionChanged, is not paused by a drag.
	 */
	public void updateTime(MusicMachineService service) {
		if (isActive) {
			int position = musicService.getPosition();
			int duration = musicService.getDuration();
			
			if (duration > 0) {
				String timeRemaining = "-" + milliSecondsToMinutesAndSeconds(duration - position, duration);
				((TextView)findViewById(R.id.time_remaining)).setText(timeRemaining);
			}
		}
	}
	
	/**
	 * Removes any pending posts of both tasks; called first in onDestroy so no task fires after
	 * the views are gone.
	 */
	public void stopTimerUpdates() {
		if (handler != null) {
	        handler.removeCallbacks(progressUpdaterTask);
	        handler.removeCallbacks(updateSongTime);
	    }
	}

	/**
	 * Pending posts are removed before new ones are made, so repeated calls from
	 * playbackStateChanged never start a second chain of either task.
	 */
	public void resumeTimerUpdates() {
		if (handler != null) {
			handler.removeCallbacks(progressUpdaterTask);
			handler.removeCallbacks(updateSongTime);
			handler.post(progressUpdaterTask);
			handler.post(updateSongTime);
		}
	}
	
	/**
	 * Only GONE counts as hidden; a VISIBLE or INVISIBLE bar is hidden.
	 */
	public void toggleVolumeBar() {
		View volumeBarView = findViewById(R.id.volume_bar);
		if (volumeBarView != null) {
			if (volumeBarView.getVisibility() == View.GONE) {
				showVolumeBar();
			}
			else {
				hideVolumeBar();
			}
		}
	}
	
	/**
	 * Does nothing unless all three views exist, so the bar and its two toggle buttons never get
	 * out of step.
	 */
	public void showVolumeBar() {
		View volumeBarView = findViewById(R.id.volume_bar);
		View showVolumeButton = findViewById(R.id.player_show_volume);
		View hideVolumeButton = findViewById(R.id.player_hide_volume);
		if (volumeBarView != null && showVolumeButton != null && hideVolumeButton != null) {
			volumeBarView.setVisibility(View.VISIBLE);
			showVolumeButton.setVisibility(View.GONE);
			hideVolumeButton.setVisibility(View.VISIBLE);
		}
	}

	public void hideVolumeBar() {
		View volumeBarView = findViewById(R.id.volume_bar);
		View showVolumeButton = findViewById(R.id.player_show_volume);
		View hideVolumeButton = findViewById(R.id.player_hide_volume);
		if (volumeBarView != null && showVolumeButton != null && hideVolumeButton != null) {
			volumeBarView.setVisibility(View.GONE);
			showVolumeButton.setVisibility(View.VISIBLE);
			hideVolumeButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Like toggleVolumeBar, only a GONE panel is shown; any other state hides it.
	 */
	public void toggleSongDetails() {
		View songDetailsView = findViewById(R.id.song_details);
		if (songDetailsView != null) {
			if (songDetailsView.getVisibility() == View.GONE) {
				showSongDetails();
			}
			else {
				hideSongDetails();
			}
		}
	}
	
	public void toggleExtendedSongDetails() {
		View extendedSongDetails = findViewById(R.id.extended_song_details);
		if (extendedSongDetails != null) {
			int visibility = extendedSongDetails.getVisibility();
			if (visibility == View.GONE) {
				extendedSongDetails.setVisibility(View.VISIBLE);
			}
			else {
				extendedSongDetails.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when inactive or when the layout has no details panel.
	 */
	public boolean isSongDetailsVisible() {
		boolean isVisible = false;
		if (isActive) {
			View songDetailsView = findViewById(R.id.song_details);
			if (songDetailsView != null) {
				isVisible = (songDetailsView.getVisibility() == View.VISIBLE);
			}
		}
		return isVisible;
	}
	
	public void hideSongDetails() {
		View songDetailsView = findViewById(R.id.song_details);
		if (songDetailsView != null) {
			songDetailsView.setVisibility(View.GONE);
			// The small album art depends on whether the panel is visible, so it is refreshed
			// after hiding.
			updateAlbumArt();
		}
	}

	public void showSongDetails() {
		View songDetailsView = findViewById(R.id.song_details);
		View extendedSongDetails = findViewById(R.id.extended_song_details);
		if (songDetailsView != null) {
			// The details are filled and the volume bar and extended section closed before the
			// panel becomes visible; updateAlbumArt then reads the visible state and loads the
			// large art.
			updateSongDetails();
			hideVolumeBar();
			if (extendedSongDetails != null) {
				extendedSongDetails.setVisibility(View.GONE);
			}
			songDetailsView.setVisibility(View.VISIBLE);
			updateAlbumArt();
		}
	}

	/**
	 * The panel's visibility is read before posting. With the panel open, the small button shows
	 * the queue icon and the large art is set; with it closed, the small cover for the song is
	 * loaded. With no song, a background image is shown.
	 */
	public void updateAlbumArt() {
		if (isActive && musicService != null) {
			View songDetailsView = findViewById(R.id.song_details);
			final boolean detailsVisible = (songDetailsView != null && songDetailsView.getVisibility() == View.VISIBLE);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Song nowPlaying = null;
					try { nowPlaying = musicService.getNowPlaying(); } catch (Exception ex) {}
					if (nowPlaying != null) {
						ImageView albumArt = (ImageView)findViewById(R.id.player_album_art);
						if (albumArt != null) {
							if (detailsVisible) {
								albumArt.setImageResource(R.drawable.btn_queue);
							}
							else {
								albumArt.setImageBitmap(CoverArt.getAlbumArtSmall(nowPlaying.getAlbumArtLookupKey()));
							}
						}
						
						if (detailsVisible) {
							setLargeAlbumArt(nowPlaying);
						}
					}
					else {
						((ImageView)findViewById(R.id.player_album_art)).setImageResource(R.drawable.play_controls_album_art_bg);
					}
				}
			});
		}
	}
	
	/**
	 * Does nothing here; it is protected so a subclass can draw the large cover.
	 */
	protected void setLargeAlbumArt(Song nowPlaying) {
	}
	
	// Shows the metadata (song title, artist, etc.) for the now playing song
	// in all the proper UI fields.
	protected void updateSongDetails() {
		if (isActive && musicService != null) {
			View songDetailsView = findViewById(R.id.song_details);
			if (songDetailsView != null) {
				// Kept final so the UI-thread runnable below can read the playlist's mood and
				// type.
				final MoodPlaylist playing = musicService.getPlaylist();
				if (playing != null) {
					playing.getPlaylistType();
				}
				Song nowPlaying = null;
				try { nowPlaying = musicService.getNowPlaying(); } catch (Exception ex) {}
				if (nowPlaying != null) {
					// A final copy is needed because the inner Runnable cannot capture the
					// non-final nowPlaying.
					final Song runnableSong = nowPlaying;
					TextView view = (TextView)findViewById(R.id.track_name);
					((Activity)view.getContext()).runOnUiThread(new Runnable() {
						
						public void run() { 
							final String language = MoodIDApplication.getLanguage();
							final String title = runnableSong.getTitle();
							final String artist = runnableSong.getArtist();
							final String album = runnableSong.getAlbum();
							final String mood = runnableSong.getMood();
							final String playlistMood = playing.getMoodName();
							final String tempo = runnableSong.getTempo();
							final String genre = runnableSong.getGenreName();
							final String origin = runnableSong.getOrigin();
							final String era = runnableSong.getEra();
							final String type = runnableSong.getArtistType();
							OurLogger.info(TAG, "title: " + title + "\nartist: " + artist + "\nalbum: " + album + "\nmood: " + mood
									+ "\nplaylistMood: " + playlistMood + "\ntempo: " + tempo + "\ngenre: " + genre + "\norigin: " + origin
									+ "\nera: " + era + "\ntype: " + type + "\n");
							TextView titleView = (TextView)findViewById(R.id.track_name);
							if (titleView != null) {
								titleView.setText(title);
							}
							TextView artistView = (TextView)findViewById(R.id.artist_name);
							if (artistView != null) {
								artistView.setText(artist);
							}
							TextView albumView = (TextView)findViewById(R.id.album_name);
							if (albumView != null) {
								albumView.setText(album);
							}
							
							TextView detailAlbumView = (TextView)findViewById(R.id.details_album);
							if (detailAlbumView != null) {
								detailAlbumView.setText(album);
							}

							// set mood label
							TextView moodView = (TextView)findViewById(R.id.details_mood);
							if (moodView != null) {
								// For playlist type 2, the song's own mood is shown; otherwise the
								// playlist mood is used, falling back to the action bar subtitle
								// when it is null, empty or the text "null".
								if (playing.getPlaylistType() == 2) {
									moodView.setText(mood);
								} else {
									String moodString = playlistMood;
									if (playlistMood == null || playlistMood.equalsIgnoreCase("") || playlistMood.equalsIgnoreCase("null")) {
										moodString = (String) activity.getSupportActionBar().getSubtitle();
									}
									moodView.setText(moodString);
								}
							}
							
							TextView tempoView = (TextView)findViewById(R.id.details_tempo);
							if (tempoView != null) {
								try {
									// A tempo equal to the not-found string is shown as it is;
									// anything else is parsed as an integer and localized, so
									// "0120" is looked up as "120". A value that does not parse is
									// caught and shown raw.
									String tempoText = musicService.getString(R.string.tempo_not_found);
									if (tempoText != null && !tempo.equals(tempoText)) {
										tempoText = GNMetadataLocalizer.getTempo("" + Integer.parseInt(tempo), language);										
									} else {
										tempoText = tempo;
									}
									tempoView.setText(tempoText);
								} catch (Exception ex) {
									OurLogger.error(TAG, "Error localizing tempo.", ex);
									tempoView.setText(tempo);
								}
							}
							
							TextView genreView = (TextView)findViewById(R.id.details_genre);
							if (genreView != null) {
								try {
									// Genre follows the same rule as tempo: the not-found text is
									// shown raw, otherwise the numeric value is localized, and on
									// any error the raw value is shown.
									String genreText = musicService.getString(R.string.genre_not_found);
									if (genreText != null && !genre.equals(genreText)) {
										genreText = GNMetadataLocalizer.getGenre("" + Integer.parseInt(genre), language);
									} else {
										genreText = genre;
									}
									genreView.setText(genreText);
								} catch (Exception ex) {
									OurLogger.error(TAG, "Error localizing genre.", ex);
									genreView.setText(genre);
								}
							}
							
							TextView originView = (TextView)findViewById(R.id.details_origin);
							if (originView != null) {
								try {
									// Origin follows the same pattern, falling back to the raw
									// string if parsing or localizing throws.
									String originText = musicService.getString(R.string.origin_not_found);
									if (originText != null && !origin.equals(originText)) {
										originText = GNMetadataLocalizer.getOrigin("" + Integer.parseInt(origin), language);
									} else {
										originText = origin;
									}
									originView.setText(originText);
								} catch (Exception ex) {
									OurLogger.error(TAG, "Localization error.", ex);
									originView.setText(origin);
								}
							}
							
							TextView eraView = (TextView)findViewById(R.id.details_era);
							if (eraView != null) {
								try {
									String eraText = musicService.getString(R.string.era_not_found);
									// four-digit years are shown as they are
									if (eraText == null || eraText.equals(era) || (era.length() == 4 && (era.startsWith("1") || era.startsWith("2")))) {
										eraView.setText(era);
									}
									else {
										// Values that are not four-digit years, such as "42", are
										// parsed and localized through getEra; "1985" would have
										// been shown as is above.
										eraView.setText(GNMetadataLocalizer.getEra("" + Integer.parseInt(era), language));
									}
								} catch (Exception ex) {
									OurLogger.error(TAG, "Error localizing era", ex);
									eraView.setText(era);
								}
							}
							
							TextView typeView = (TextView)findViewById(R.id.details_type);
							if (typeView != null) {
								try {
									// Artist type works like the other fields: not-found text is
									// shown raw, other values are parsed and localized, and errors
									// fall back to the raw value.
									String typeText = musicService.getString(R.string.artist_type_not_found);
									if (typeText != null && !type.equals(typeText)) {
										typeText = GNMetadataLocalizer.getArtistType("" + Integer.parseInt(type), language);										
									} else {
										typeText = type;
									}
									typeView.setText(typeText);
								} catch (Exception ex) {
									OurLogger.error(TAG, "Error localizing artist type.", ex);
									typeView.setText(type);
								}
							}
						}
					});
				}
				else { // no song playing: clear the time remaining
					TextView view = (TextView) findViewById(R.id.time_remaining);
					((Activity)view.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							((TextView)findViewById(R.id.time_remaining)).setText("");
						}
					});
				}
				
				// The similar button's visibility is refreshed each time the details refresh,
				// whether or not a song is playing.
				ImageView similarButton = (ImageView)findViewById(R.id.details_similar_button);
				if (similarButton != null) {
					((Activity)similarButton.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							boolean isDiscoverEnabled = moodIDController.isDiscoverEnabled();
							((ImageView)findViewById(R.id.details_similar_button)).setVisibility(isDiscoverEnabled ? View.VISIBLE : View.GONE);
						}
					});
				}
			}
		}
	}

	// Format time in [h:]m:ss format to display playtime information
	private String milliSecondsToMinutesAndSeconds(int milliseconds, int totalDuration) {
		String hours = "";
		String minutes = "";
		String seconds = "";
		boolean showHours = false;
		boolean showHoursAsTwoDigit = false;
		boolean showMinutesAsTwoDigit = false;
		int thisHours = 0;
		int thisMinutes = 0;
		int thisSeconds = 0;
		
		// When the remaining time equals the total, nothing has played yet, so the widths come
		// from the value itself. Otherwise they follow the total duration so the label keeps its
		// width as time runs down.
		if (milliseconds != totalDuration) {
			int durationHours = totalDuration / (1000 * 60 * 60);
			int durationMinutes = (totalDuration - (1000 * 60 * 60 * durationHours)) / (1000 * 60);
			if (durationHours > 0) {
				showHours = true;
				// If the track is an hour or longer, every label shows hours and two-digit
				// minutes. For example, with a total of 3900000 ms and 600000 ms remaining, the
				// label is "0:10:00".
				showMinutesAsTwoDigit = true;
			}
			if (durationHours > 9) {
				showHoursAsTwoDigit = true;
			}
			// A track of ten minutes or more pads the minutes: with 720000 ms total and 300000 ms
			// remaining, the label is "05:00" instead of "5:00".
			if (durationMinutes > 9) {
				showMinutesAsTwoDigit = true;
			}
		}
		
		// format milliseconds to minutes and seconds
		thisHours = milliseconds / (1000 * 60 * 60);
		thisMinutes = (milliseconds - (1000 * 60 * 60 * thisHours)) / (1000 * 60);
		thisSeconds = (milliseconds - (1000 * 60 * 60 * thisHours)
				- (1000 * 60 * thisMinutes)) / 1000;
		
		// A remaining time of an hour or more forces the hour field even when the duration check
		// was skipped.
		if (thisHours > 0) {
			showHours = true;
			showMinutesAsTwoDigit = true;
		}
		
		if (showHours) {
			if (showHoursAsTwoDigit) {
				hours = String.format("%02d", thisHours) + ":";
			}
			else {
				hours = thisHours + ":";
			}
		}
		
		if (showMinutesAsTwoDigit) {
			minutes = String.format("%02d", thisMinutes) + ":";
		}
		else {
			minutes = thisMinutes + ":";
		}
		
		seconds = String.format("%02d", thisSeconds);
		
		return hours + minutes + seconds;
	}

	/**
	 * Previous-song handling is left to moodIDController, not the service.
	 */
	protected class PlayerBackListener implements View.OnClickListener {
		public void onClick(View view) {
			moodIDController.playPreviousSong();
		}
	}
	
	protected class PlayerNextListener implements View.OnClickListener {
		public void onClick(View view) {
			moodIDController.playNextSong();
		}
	}
	
	/**
	 * Does nothing when no service is set; the resulting button state arrives later through
	 * playbackStateChanged.
	 */
	protected class PlayerPlayListener implements View.OnClickListener {
		public void onClick(View view) {
			if (musicService != null) {
				musicService.play();
			}
		}
	}
	
	protected class PlayerPauseListener implements View.OnClickListener {
		public void onClick(View view) {
			if (musicService != null) {
				musicService.pause();
			}
		}
	}
	
	protected class PlayerSongDetailsListener implements View.OnClickListener {
		public void onClick(View view) {
			toggleExtendedSongDetails();
		}
	}
	
	protected class PlayerAlbumArtListener implements View.OnClickListener {
		public void onClick(View view) {
			toggleSongDetails();
		}
	}
	
	/**
	 * Attached to both the large album art and the extended details section, so a tap on either
	 * one toggles the extended section.
	 */
	protected class DetailsAlbumArtListener implements View.OnClickListener {
		public void onClick(View view) {
			toggleExtendedSongDetails();
		}
	}
	
	protected class PlayerShowVolumeListener implements View.OnClickListener {
		public void onClick(View view) {
			toggleVolumeBar();
		}
	}
	
	protected class ReturnToPlaylistListener implements View.OnClickListener {
		public void onClick(View view) {
			moodIDController.returnToNowPlayingPlaylist();
		}
	}
	
	private class SimilarButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			moodIDController.showSimilarContextMenuForNowPlaying();
		}
	}
	
	/**
	 * Handler() binds to the looper of the thread that constructs the controller; both timer tasks
	 * run there.
	 */
	private Handler handler = new Handler();

	// This runs at 1 second intervals to update the time remaining while the song plays.
	private Runnable updateSongTime = new Runnable() {
		
		public void run() {
			// Reposts itself only while playing, so the chain ends once playback pauses or stops,
			// and resumeTimerUpdates starts it again.
			if (musicService.isPlaying()) {
				updateTime(musicService);
				handler.postDelayed(this, 1000);
			}
		}
	};

	// This runs at 200 millisecond intervals to update the progress of the song's playback.
	private Runnable progressUpdaterTask = new Runnable() {
		
		public void run() {
			// Keeps repeating while paused, so seeks made during a pause still reach the seek bar;
			// it stops once the service is neither playing nor paused.
			if (musicService.isPlaying() || musicService.isPaused()) {
				playbackPositionChanged(musicService);
				handler.postDelayed(this, 200);
			}
		}
	};
}
