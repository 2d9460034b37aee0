/*
 * Binds a MoodPlaylist to a ListView of song rows and keeps each row's look in step with the music
 * service's playback state. getView inflates or reuses a row, caches its child views in a
 * ViewHolder stored as the view's tag, and fills in song text and album art. It then applies
 * colors and the playing, loading or unplayable indicators through setRowColors and
 * manageRowState. Playback callbacks such as setNowPlayingPosition, onNullPreview,
 * onPreviewDownloadStarted and nowPlayingChanged map a playlist index to an on-screen child and
 * update it on the UI thread. Row taps reach onCustomClick, which hands the playlist to the
 * service or toggles play/pause. mPreviousPlayingPosition is shared by getView and manageRowState
 * so the old highlight can be cleared, and missing album art is decoded off the UI thread by a
 * queue that runs one decoder at a time.
 */
package com.brilavex.moodid.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.CoverArt;
import com.brilavex.mediamodel.Song;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.models.MoodPlaylist;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.OurLogger;
import com.brilavex.views.AnimationFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

//
// Customized adapter for MoodPlaylist based on BaseAdapter class
//
public class PlaylistAdapter extends BaseAdapter implements OnCustomClickListener {
	
	private static final String TAG = "PlaylistAdapter";
	
	// row colors, loaded lazily from resources
	private int[] alternatingRowColors = null;
	/**
	 * Static, so the highlight colors are shared by all adapter instances; they are loaded
	 * together with alternatingRowColors the first time setRowColors runs on an instance whose
	 * array is still null.
	 */
	private static int nowPlayingRowColorPlaying = 0;
	private static int nowPlayingRowColorPaused = 0;
	
	// for tracking changes in which row is playing, so we can change row background
	private int mPreviousPlayingPosition = -1;
	
	/**
	 * Holds a row's child views and song identifiers and is stored as the row's tag, so refresh
	 * code reaches them through getTag() without findViewById; position is set only when the row
	 * is first inflated and is not updated when the row is reused.
	 */
	public class ViewHolder {
		public String lookupKey;
		/**
		 * Filled from the song's GN id, falling back to its content id when that is null, and
		 * passed on to the similar-songs menu.
		 */
		public String gnId;
		public TextView mSongTitle;
		public TextView mArtistName;
		public TextView mAlbumName;
		public ImageView mAlbumThumbnail;
		public ImageView similar;
		public FrameLayout albumLayout;
		public View row;
		public int position;
		public ImageView loadingAnim;
		public ImageView unplayableTrack;	
	}
	
	/**
	 * One queue per adapter, so album art decodes requested by every row run strictly one after
	 * another.
	 */
	protected BitmapDecoderQueue bitmapDecoderQueue = new BitmapDecoderQueue();
	
	/**
	 * Set by setListView and cleared by reset; while null, the methods that look rows up by
	 * playlist index return without doing anything.
	 */
	private ListView mAssociatedView;
	
	/**
	 * Compared by reference with the service's playlist to decide whether this list is the one
	 * being played.
	 */
	MoodPlaylist mMoodPlaylist;
	private MusicMachineService mMusicService = null;
	
	public PlaylistAdapter() {
	}
	
	//public reference to playlist data
	public void setData(MoodPlaylist playlist) {
		// notifyDataSetChanged makes the list call getCount and getView again for the new
		// playlist.
		mMoodPlaylist = playlist;
		this.notifyDataSetChanged();
	}
	
	public MoodPlaylist getData() {
		return mMoodPlaylist;
	}
	
	public void reset() {
		this.mAssociatedView = null;
	}
	
	//hook controller up to listview
	public void setListView(AbsListView view) {
		// The cast means only a ListView may be passed; any other AbsListView subclass throws
		// ClassCastException here.
		this.mAssociatedView = (ListView) view;
		// The scroll and item-click listeners have empty bodies; row taps are handled by the
		// CustomClickListener set on each row in getView, and only the long-click listener acts,
		// opening the similar-songs menu.
		mAssociatedView.setOnScrollListener(new SongListOnScrollListener());
		mAssociatedView.setOnItemClickListener(new SongListItemClickListener());
		mAssociatedView.setOnItemLongClickListener(new SongListItemLongClickListener());
	}
	
	public void setMusicService(MusicMachineService musicService) {
		this.mMusicService = musicService;
	}

	/**
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	public boolean areAllItemsEnabled() {
		return true; // default is true = all enabled, overriding to be explicit here
	}

	/**
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	public boolean isEnabled(int position) {
		// Every row gets the playlist-wide playable flag; per-song playability is handled instead
		// through each row's clickability in getView.
		return mMoodPlaylist.isPlayable();
	}
	
	
	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		// Zero rows while no playlist is set.
		return mMoodPlaylist != null ? mMoodPlaylist.size() : 0;
	}
	
	public int getPlaylistPositionByTrackId(String gnID) {
		// -1 means not found: it is returned for a null or empty id or when no playlist is set,
		// and otherwise the playlist's own lookup decides.
		int pos = -1;
		if (gnID == null || gnID.equals("") || mMoodPlaylist == null)
			return pos;
		pos = mMoodPlaylist.getPositionByTrackId(gnID);
		return pos;
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Out-of-range positions and a missing playlist give null instead of throwing.
		return mMoodPlaylist != null && position >= 0 && position < mMoodPlaylist.size() ? mMoodPlaylist.get(position) : null;
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// The id is the position itself, so ids change whenever songs move within the playlist.
		return position;
	}
	
	/**
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	public int getItemViewType(int position) {
        // A single row type, matching the count of 1 from getViewTypeCount.
        return 0;
	}
	
	/**
	 * Called when the song at the given index has no preview; refreshes its row.
	 */
	public void onNullPreview(final int index) {
		if (mMusicService == null || mMoodPlaylist == null || mAssociatedView == null) {
			OurLogger.info(TAG, "onNullPreview(): music service, playlist or list view is NULL, early exit.");
			return;
		}
		// Acts only when this adapter's playlist is the very object the service is playing.
		if (mMusicService.getPlaylist() == mMoodPlaylist) {
			final Song s = mMoodPlaylist.get(index);
			if (s != null) {
				OurLogger.info(TAG, "onNullPreview() song: " + s.getTitle() + ", index: " + index);
				// getChildAt counts only attached children, so the playlist index is shifted by
				// the first visible position; index 12 with first visible 10 gives child 2, and an
				// off-screen row gives null and is skipped.
				final View v = mAssociatedView.getChildAt(index
						- mAssociatedView.getFirstVisiblePosition());
				if (v != null && mAssociatedView.getContext() != null) {
					((Activity) mAssociatedView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							// Passing -1 as the now-playing position draws the row as not playing,
							// with alternating colors and the unplayable icon if the song can no
							// longer play.
							manageRowState(v, index, -1);
						}});
				}
			}
		}	
	}
	
	/**
	 * Works like onNullPreview, but shows the row's loading animation when a preview download
	 * begins.
	 */
	public void onPreviewDownloadStarted(final int index) {
		if (mMusicService == null || mMoodPlaylist == null || mAssociatedView == null) {
			OurLogger.info(TAG, "onPreviewDownloadStarted(): music service, playlist or list view is NULL, early exit.");
			return;
		}
		if (mMusicService.getPlaylist() == mMoodPlaylist) {
			final Song s = mMoodPlaylist.get(index);
			if (s != null) {
				OurLogger.info(TAG, "onPreviewDownloadStarted() song: " + s.getTitle() + ", index: " + index);
				// Same index shift as in onNullPreview: playlist index minus first visible
				// position.
				final View v = mAssociatedView.getChildAt(index
						- mAssociatedView.getFirstVisiblePosition());
				if (v != null && mAssociatedView.getContext() != null) {
					((Activity) mAssociatedView.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							startLoadingAnim(v, index);
						}});
				}
			}
		}
	}

	/**
	 * Row click event
	 */
	public void onCustomClick(final View view, final int position) {
		OurLogger.info(TAG, "onCustomClick() view=" +view.toString()+ ", pos="+position);
		if (mMoodPlaylist == null || mMusicService == null)
			return;
		MoodIDApplication.getMoodIDController()
				.getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE);
		final Song s = mMoodPlaylist.get(position);
		
		OurLogger.debug("AdamDebugger", "onCustomClick()");
		if (s != null)
			OurLogger.info("AdamDebugger","song mediaUri = " + (s.getMediaUri() == null ? "uri is null." : s.getMediaUri()));
		
		// Type 0 is treated as the user's own library throughout this class; there a missing file
		// is reported instead of being played.
		final int songlistType = mMoodPlaylist.getPlaylistType();
		// a library song that is not playable is missing
		if (songlistType == 0 && isPlayable(s) == false) {
			// show dialog saying the track is missing.
			MoodIDApplication.getMoodIDController().showTrackMissingErrorDialog();
		}
		else {
			// When the service holds a different playlist or none, this playlist replaces it
			// starting at the tapped position.
			if (mMusicService.getPlaylist() != mMoodPlaylist) {
				mMusicService.setPlaylist(mMoodPlaylist, position);
				mMusicService.playTrack(position);
			}
			else {
				// Same playlist: tapping the current row toggles play and pause, and tapping any
				// other row jumps to that track.
				int nowPlayingPos = mMusicService.getNowPlayingIndex();
				// check if it's the now playing row
				// if it is, then toggle play/pause, otherwise play new row
				if (position == nowPlayingPos) {
					if (mMusicService.isPaused()) {
						mMusicService.play();
					}
					else if (mMusicService.isPlaying()) {
						mMusicService.pause();
					}
					// Repaints the rows so the highlight switches between the playing and paused
					// colors.
					manageRowState();
				}
				else
					mMusicService.playTrack(position);
			}
		}
	}
	
	protected void showSimilarContextMenu(ViewHolder vh) {
		if (vh != null) {
			// Artist, album and title are read from the row's text views, so the menu gets what
			// the row currently shows; a null holder does nothing.
			final String artist = vh.mArtistName.getText().toString().trim();
			final String album = vh.mAlbumName.getText().toString().trim();
			final String track = vh.mSongTitle.getText().toString().trim();
			final String gnId = vh.gnId;
			final int songlistType = this.mMoodPlaylist.getPlaylistType();
			MoodIDApplication.getMoodIDController().showSimilarContextMenu(artist, album, track, gnId, songlistType);
		}
	}
	
	/**
	 * Find out if this song is playable. For library songs, looks at doesExist().
	 * For discover songs, looks at if there is a preview/download URL.
	 */
	protected boolean isPlayable(Song s) {
		// A song is playable only if all three hold: in a non-library playlist it has a discover
		// preview or a discover URI, in a library playlist it exists, and the whole playlist is
		// playable; a discover song with neither preview nor URI fails even in a playable
		// playlist.
		boolean isMyLibrary = (mMoodPlaylist.getPlaylistType() == 0) ? true : false;
		return (((isMyLibrary || s.isDiscoverPreviewNull() == false
				|| (s.getDiscoverUri() != null)) == true) && ((isMyLibrary == false || s.doesExist()) == true)
				&& mMoodPlaylist.isPlayable() == true);
	}
	
	/**
	 * Refreshes the now playing row and the previously playing row.
	 */
	public void manageRowState() {
		// Stays -1 when the service plays another playlist, so no row here is highlighted and the
		// previously highlighted row is cleared.
		int nowPlayingPosition = -1;
		if (mMusicService != null && mMusicService.getPlaylist() == mMoodPlaylist)
			nowPlayingPosition = mMusicService.getNowPlayingIndex();
		manageRowState(nowPlayingPosition);
	}
	
	/**
	 * Refreshes the rows at the given playing position and the previously playing position, on the UI thread.
	 */
	public void manageRowState(final int playingPosition) {
		if (mAssociatedView != null && mAssociatedView.getContext() != null) {
			((Activity) mAssociatedView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					// Visible positions are read inside the runnable, at the time the refresh
					// actually runs on the UI thread.
					int topPosition = mAssociatedView.getFirstVisiblePosition();
					int lastPosition = mAssociatedView.getLastVisiblePosition();
					// A negative last position, as when no children are laid out, is replaced by a
					// large bound so the range check does not reject every row; getChildAt then
					// returns null for missing children, which the row method ignores.
					if (lastPosition < 0)
						lastPosition = 9999999;
					if (playingPosition >= topPosition && playingPosition <= lastPosition)	{
						// The cast expects the root of each row layout to be a RelativeLayout.
						RelativeLayout playing = (RelativeLayout) mAssociatedView.getChildAt(playingPosition - topPosition);
						manageRowState(playing, playingPosition, playingPosition);
					}
					// The old row is repainted only when it is visible and differs from the new
					// one, which removes its highlight.
					if (mPreviousPlayingPosition >= topPosition && mPreviousPlayingPosition <= lastPosition
							&& mPreviousPlayingPosition != playingPosition) {
						RelativeLayout going = (RelativeLayout)mAssociatedView.getChildAt(mPreviousPlayingPosition - topPosition);
						manageRowState(going, mPreviousPlayingPosition, playingPosition);
					}
					// Recorded even when neither row is visible, so the next call knows which row
					// to clear.
					mPreviousPlayingPosition = playingPosition;
				}});
		}
	}

	/**
	 * Start the loading animation on the specified view.
	 */
	public void startLoadingAnim(View rowView, int index) {
		if (mMoodPlaylist == null)
			return;
		final int songlistType = mMoodPlaylist.getPlaylistType();
		boolean isMyLibrary = (songlistType == 0) ? true : false;
		// Library playlists never show the loading animation, and nothing happens without a row, a
		// service or a loaded service playlist.
		if (isMyLibrary || rowView == null || mMusicService == null || mMusicService.getPlaylist() == null)
			return;
		Song s = null;
		// A bad index is logged and leaves the row unchanged.
		try {
			s = mMoodPlaylist.get(index);
		} catch (Exception e) {
			OurLogger.error(TAG, "Error getting visible song.", e);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if (s == null || holder == null) {
			return;
		}
		holder.loadingAnim.setVisibility(View.VISIBLE);
		holder.loadingAnim.bringToFront();
		// The loading view's drawable must be an AnimationDrawable for this cast.
		AnimationDrawable frameAnimation = (AnimationDrawable) holder.loadingAnim.getDrawable();
		// Attaching the ImageView as callback lets each frame change redraw that view;
		// setVisible(true, true) restarts the animation from its first frame.
		frameAnimation.setCallback(holder.loadingAnim);
		frameAnimation.setVisible(true, true);		
	}
	
	/**
	 * Updates one row's colors and icons; the now-playing row shows the unplayable icon or, for a
	 * discover song still loading, the animation, while every other row stops the animation and
	 * shows the unplayable icon only when its song cannot play.
	 */
	public void manageRowState(View rowView, int index, final int nowPlaying) {
		if (mMoodPlaylist == null)
			return;
		final int songlistType = mMoodPlaylist.getPlaylistType();
		boolean isMyLibrary = (songlistType == 0) ? true : false;
		// early exit
		if (rowView == null || mMusicService == null || mMusicService.getPlaylist() == null)
			return;
		boolean isPlayingOffscreen = false;
		// Compared by identity; when the service plays another playlist, no row here counts as
		// playing.
		if (mMoodPlaylist != mMusicService.getPlaylist())
			isPlayingOffscreen = true;
		mMusicService.isPlaying();
		mMusicService.isPaused();
		// Service loading counts only for non-library playlists; the song's own preview-loading
		// flag is added below.
		boolean isLoading = (mMusicService.isLoading() && !isMyLibrary) ? true : false;
		int nowPlayingPos = isPlayingOffscreen ? -1 : nowPlaying;
		Song s = null;
		// A bad index is logged and leaves the row unchanged.
		try {
			s = mMoodPlaylist.get(index);
		} catch (Exception e) {
			OurLogger.error(TAG, "Error getting visible song.", e);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if (s == null || holder == null) {
			return;
		}
		isLoading = isLoading || s.isDiscoverPreviewLoading();		
		if (index == nowPlayingPos)	{
			if (isPlayable(s) == false) {
				// Passing -1 gives the unavailable alternating colors instead of the highlight.
				setRowColors(rowView, index, -1);
				// song is not/no longer playable.
				// show the unplayable icon and stop the loading animation
				AnimationDrawable frameAnimation = (AnimationDrawable) holder.loadingAnim.getDrawable();
				frameAnimation.stop();
				holder.loadingAnim.setVisibility(View.GONE);
				holder.unplayableTrack.setVisibility(View.VISIBLE);
				holder.unplayableTrack.bringToFront();
			}
			else {
				setRowColors(rowView, index, nowPlayingPos);
				holder.unplayableTrack.setVisibility(View.GONE);
				holder.loadingAnim.setVisibility(View.GONE); // start with it off, then turn on when loading (in next if statement)
				// The animation is shown only for the now-playing row of a non-library playlist
				// that the service is playing and that is still loading.
				if (isMyLibrary == false && (isPlayingOffscreen == false) && isLoading) {
					holder.loadingAnim.setVisibility(View.VISIBLE);
					holder.loadingAnim.bringToFront();
					AnimationDrawable frameAnimation = (AnimationDrawable) holder.loadingAnim.getDrawable();
					frameAnimation.setCallback(holder.loadingAnim);
					frameAnimation.setVisible(true, true);
				}
			}
		}
		else {
			setRowColors(rowView, index, nowPlayingPos);
			if (isPlayable(s) == false) {
			holder.unplayableTrack.setVisibility(View.VISIBLE);
			holder.unplayableTrack.bringToFront();
			}
			else {
				// INVISIBLE hides the icon but keeps its layout space, unlike GONE.
				holder.unplayableTrack.setVisibility(View.INVISIBLE);	
			}
			// Any animation left on a recycled row is stopped and hidden.
			AnimationDrawable frameAnimation = (AnimationDrawable) holder.loadingAnim.getDrawable();
			frameAnimation.stop();
			holder.loadingAnim.setVisibility(View.GONE);
		}
		return;
	}
	
	private void setRowColors(View row, final int position, final int nowPlayingPos) {
		Resources res = row.getContext().getResources();

		// Entries 0 and 1 are the normal alternating colors and entries 2 and 3 are the
		// unavailable ones; the layout arithmetic below depends on this order.
		if (alternatingRowColors == null) {
			alternatingRowColors = new int[4];
			int colorPos = 0;
			alternatingRowColors[colorPos++] = res.getColor(R.color.songlist_row0_color);
			alternatingRowColors[colorPos++] = res.getColor(R.color.songlist_row1_color);
			alternatingRowColors[colorPos++] = res.getColor(R.color.songlist_row0_unavailable_color);
			alternatingRowColors[colorPos++] = res.getColor(R.color.songlist_row1_unavailable_color);
			nowPlayingRowColorPlaying = res.getColor(R.color.songlist_nowplaying_color);
			nowPlayingRowColorPaused = res.getColor(R.color.songlist_nowplaying_color_paused);	
		}

		ViewHolder holder = (ViewHolder) row.getTag();
		// The now-playing row uses the playing color only while the service reports playing;
		// paused, loading or no service gives the paused color.
		if (position == nowPlayingPos) {
			// set row background to highlight color
			if (mMusicService != null && mMusicService.isPlaying() == true)
				row.setBackgroundColor(nowPlayingRowColorPlaying);
			else
				row.setBackgroundColor(nowPlayingRowColorPaused);
			holder.similar.setImageResource(R.drawable.btn_similar_down);
			holder.mSongTitle.setTextColor(res.getColor(R.color.playlist_track_name));
			holder.mArtistName.setTextColor(res.getColor(R.color.playlist_track_name));
			holder.mAlbumName.setTextColor(res.getColor(R.color.playlist_track_name));
		}
		else{
			// Even positions take entry 0 and odd positions entry 1; an unplayable song shifts by
			// 2 into the unavailable pair, so position 5 unplayable gives 5 % 2 = 1, plus 2, entry
			// 3.
			int colorPos = position % (alternatingRowColors.length/2);
			//change colorPos depending on isPlayable, in this case, use the last couple of colors
			// in list
			boolean isPlayable = isPlayable(mMoodPlaylist.get(position));
			if (isPlayable == false)
				colorPos = colorPos + (alternatingRowColors.length/2);
			row.setBackgroundColor(alternatingRowColors[colorPos]);
			holder.similar.setImageResource(R.drawable.btn_similar);
			// set the text colors according to whether the song is playable
			if (isPlayable) {
				holder.mSongTitle.setTextColor(res.getColor(R.color.playlist_track_name));
				holder.mArtistName.setTextColor(res.getColor(R.color.songlist_artist_color));
				holder.mAlbumName.setTextColor(res.getColor(R.color.songlist_album_color));				
			}
			else {
				holder.mSongTitle.setTextColor(res.getColor(R.color.songlist_unavailable_color));
				holder.mArtistName.setTextColor(res.getColor(R.color.songlist_unavailable_color));
				holder.mAlbumName.setTextColor(res.getColor(R.color.songlist_unavailable_color));
			}
		}
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// check if the use is currently playing, and what position
		int nowPlayingPositionGlobal = -1;
		// A row is highlighted only when this playlist is the service's; the result is also stored
		// as mPreviousPlayingPosition so a later manageRowState clears the correct row.
		if (mMusicService != null && mMusicService.getPlaylist() == mMoodPlaylist) {
			nowPlayingPositionGlobal = mMusicService.getNowPlayingIndex();
		}
		// always store most global version
		mPreviousPlayingPosition = nowPlayingPositionGlobal;

		ViewHolder holder;
		// With no recycled row a new one is inflated and its holder built once; reused rows
		// already carry their holder in the tag.
		if (convertView == null) {
			// row is NULL - inflate the layout from xml
			convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.song_list_item, null);
			convertView.setLongClickable(true);

			holder = new ViewHolder();
			holder.row = convertView;
			holder.position = position;
			holder.mSongTitle = (TextView) convertView.findViewById(R.id.songlist_song_title);
			holder.mArtistName = (TextView) convertView.findViewById(R.id.songlist_artist_name);
			holder.mAlbumName = (TextView) convertView.findViewById(R.id.songlist_album_name);
			holder.mAlbumThumbnail = (ImageView) convertView.findViewById(R.id.songlist_thumbnail_image);
			holder.similar = (ImageView) convertView.findViewById(R.id.similar_button);
			holder.loadingAnim = (ImageView) convertView.findViewById(R.id.loading_anim);
			holder.unplayableTrack = (ImageView) convertView.findViewById(R.id.unplayable_icon);
			holder.albumLayout = (FrameLayout) convertView.findViewById(R.id.album_layout);
			// only show discover icon if it makes sense, and it being enabled means this account has discover.
			MoodIDController controller = MoodIDApplication.getMoodIDController();
			// The similar button is shown only when profiling is off and discover is enabled; the
			// same check is repeated below on every bind, so reused rows follow the current
			// setting too.
			if (MoodIDController.isProfiling() == false && controller.isDiscoverEnabled()) {
				holder.similar.setVisibility(View.VISIBLE);
				holder.similar.setEnabled(true);
			}
			else {
				holder.similar.setVisibility(View.GONE);
				holder.similar.setEnabled(false);
			}
			
			// The listener holds the holder weakly; a cleared reference reaches
			// showSimilarContextMenu as null, which does nothing.
			WeakReference<ViewHolder> ref = new WeakReference<ViewHolder>(holder);
			holder.similar.setOnClickListener(new SimilarButtonOnClickListener(ref));
			//save the holder reference in the row instance
			//this will let us quickly access the views to do things like highlighting now-playing song, etc.
			convertView.setTag(holder);
		} else {
			// row not NULL, so just get holder instance from it
			holder = (ViewHolder) convertView.getTag();
		}
		MoodPlaylist playlist = mMoodPlaylist;
		Song s = null;
		// Any failure while binding song data is logged, and the row still gets its click and
		// color setup, with s possibly left null.
		try {
			if (playlist.get(position) != null) {
				s = playlist.get(position);
				holder.mSongTitle.setText(s.getTitle());
				// set default secondary information according to source
				holder.mArtistName.setText(s.getArtist());
				holder.mAlbumName.setText(s.getAlbum());
				try {
					// Try to skip the blocking call by running async.
					Bitmap albumArt = CoverArt.getAlbumArtSmall(s.getAlbumArtLookupKey(), true);
					holder.mAlbumThumbnail.setImageBitmap(albumArt);
					// if no art was returned, then set queued task to try and get it asynchronously
					if (albumArt == CoverArt.DEFAULT_SMALL_IMAGE) {
						// A reference comparison with the default image detects that no art was
						// available yet; the queued decoder keeps only weak references to the row
						// and song.
						BitmapDecoder bd = new BitmapDecoder(convertView, s);
						bitmapDecoderQueue.add(bd);
					}
				} catch (Exception e) {
					OurLogger.error(TAG, "PlaylistAdapter.getView(): failure to create/enqueue BitmapDecoder", e);
				}
				holder.gnId = s.getGNId();
				if (holder.gnId == null)
					holder.gnId = s.getContentId();
				holder.lookupKey = s.getAlbumArtLookupKey();
				// only show discover icon if it makes sense, and it being enabled means this account has discover.
					MoodIDController controller = MoodIDApplication.getMoodIDController();
				if (MoodIDController.isProfiling() == false && controller.isDiscoverEnabled()) {
					holder.similar.setVisibility(View.VISIBLE);
					holder.similar.setEnabled(true);
				}
				else {
					holder.similar.setVisibility(View.GONE);
					holder.similar.setEnabled(false);
				}
			}
		} catch (Exception e) {
			OurLogger.error(TAG, "failed to set song info", e);
		}

		// Only rows whose song passes isPlayable get a click listener; for others it is removed,
		// because a reused row may still carry the listener from an earlier song.
		boolean clickable = s != null && isPlayable(s);
		convertView.setClickable(clickable);
		if (clickable) {
			convertView.setOnClickListener(new CustomClickListener(this, position));
		}
		else {
			convertView.setOnClickListener(null);
		}
		// manageRowState sets the colors again together with the indicators for the now-playing
		// row.
		setRowColors(convertView, position, nowPlayingPositionGlobal);
		manageRowState(convertView, position, nowPlayingPositionGlobal);
		return convertView;
	}

	/**
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	public int getViewTypeCount() {
        return 1; // 1 view row for now
	}

	/**
	 * @see android.widget.ListAdapter#hasStableIds()
	 */
	public boolean hasStableIds() {
		// Ids are plain positions, which do not follow a song when the playlist changes.
		return false;
	}

	/**
	 * @see android.widget.ListAdapter#isEmpty()
	 */
	public boolean isEmpty() {
		// Reports the service's state rather than the row count, and is true when no service is
		// set.
		return mMusicService != null ? mMusicService.isEmpty() : true;
	}

	public void setNowPlayingPosition(final int newPosition) {
		if (mMusicService == null || mMoodPlaylist == null) {
			OurLogger.info(TAG, "setNowPlayingPosition: music service is NULL, early exit.");
			return;
		}
		if (mMusicService.getPlaylist() == mMoodPlaylist) {
			// Skips repeated notifications for the same position, so the album art flips once per
			// track change.
			if (newPosition != mPreviousPlayingPosition) {
				// Both calls post to the UI thread, so the flip runs before the rows are
				// recolored.
				flipNowPlayingAlbumArt(newPosition);
				manageRowState(newPosition);
			}
		} else {
			OurLogger.info(TAG, "Offscreen playlist is active.");
		}
	}

	/**
	 * Flips the album art of the row at the given playlist position if it is currently visible,
	 * using the same visible-range check as manageRowState.
	 */
	public void flipNowPlayingAlbumArt(final int position) {
		if (mAssociatedView != null && mAssociatedView.getContext() != null) {
			((Activity) mAssociatedView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
				int topPosition = mAssociatedView.getFirstVisiblePosition();
				int lastPosition = mAssociatedView.getLastVisiblePosition();
				if (lastPosition < 0)
					lastPosition = 9999999;
				if (position >= topPosition && position <=lastPosition) {
					RelativeLayout playing = (RelativeLayout)mAssociatedView.getChildAt(position - topPosition);
					if (playing != null) {
						ViewHolder vh = (ViewHolder) playing.getTag();
						if (vh != null)
							AnimationFactory.flipView(vh.albumLayout, AnimationFactory.FlipDirection.LEFT_RIGHT);
					}
				}}});
		}
	}
	
	/**
	 * Repaints the playing and previously playing rows from the service's current index.
	 */
	public void nowPlayingChanged() {
		manageRowState();
	}
	
	private class SongListOnScrollListener implements AbsListView.OnScrollListener {

		public void onScroll(final AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount) {
		}

		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		}

	}
	
	private class SongListItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

	}
	
	private class SongListItemLongClickListener implements AdapterView.OnItemLongClickListener {

		/**
		 * Returning true consumes the long press, so no click follows it.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			ViewHolder vh = (ViewHolder)view.getTag();
			showSimilarContextMenu(vh);
			return true;
		}
		
	}
	
	/**
	 * Opens the similar-songs menu for the holder of the row whose button was tapped.
	 */
	private class SimilarButtonOnClickListener implements android.view.View.OnClickListener {

		private WeakReference<ViewHolder> refToHolder;
		
		public SimilarButtonOnClickListener(WeakReference<ViewHolder> refToHolder) {
			this.refToHolder = refToHolder;
		}
		
		public void onClick(View view) {
			ViewHolder vh = refToHolder.get();
			showSimilarContextMenu(vh);
		}
		
	}
	
	// runs album art decoders one at a time
	private class BitmapDecoderQueue {
		/**
		 * The head of the list is the decoder that is running or next to run; decoderDone removes
		 * it.
		 */
		protected List<BitmapDecoder> queue = new ArrayList<BitmapDecoder>();
		/**
		 * True while a decoder is executing; add starts one only when this is false.
		 */
		protected volatile boolean decoding = false;	
		
		/**
		 * Synchronized with decoderDone so adds and completions do not interleave on the list.
		 */
		public synchronized void add(BitmapDecoder decoder) {
			decoder.setQueue(this);
			queue.add(decoder);
			if (decoding == false) {
				startNextDecoder();
			}
		}
		
		/**
		 * Called from the decoder's completion or cancellation; clears the flag, drops the
		 * finished decoder and starts the next one.
		 */
		public synchronized void decoderDone(BitmapDecoder decoder) {
			decoding = false;
			queue.remove(decoder);
			startNextDecoder();
		}
		
		/**
		 * Called only from add and decoderDone, which already hold the queue's lock.
		 */
		protected void startNextDecoder() {
			try {
				// An empty queue leaves decoding false, so the next add starts its decoder right
				// away.
				if (queue.size() > 0) {
					BitmapDecoder bd = queue.get(0);
					if (bd.getStatus() == AsyncTask.Status.RUNNING)
						bd.get();
					bd.execute();
					decoding = true;
				}
			}catch (Exception e) {
				OurLogger.error(TAG, "BitmapDecoder.startNextDecoder(): failure", e);
			}
		}
		
	}

	/**
	 * Fetches small album art for one song on a worker thread and puts it in the row only if that
	 * row still shows the song.
	 */
	private class BitmapDecoder extends AsyncTask<Void, Void, Bitmap>
	{
		private BitmapDecoderQueue decoderQueue = null;
		/**
		 * Weak references keep a pending task from holding a recycled row or a song in memory.
		 */
		private WeakReference<View> convertViewReference;
		private WeakReference<Song> songReference;

		/**
		 * Set by the queue in add, before the task is executed.
		 */
		public void setQueue(BitmapDecoderQueue queue) {
			decoderQueue = queue;
		}

		public BitmapDecoder(View convertView, Song song)
		{
			convertViewReference = new WeakReference<View>(convertView);
			songReference = new WeakReference<Song>(song);
		}

		@Override
		protected Bitmap doInBackground(Void... unused)
		{
			Bitmap result = null;
			try {
				if (songReference != null) {
					Song s = songReference.get();
					if (s != null) {
						// Runs on a worker thread, so this lookup may block; a failure is logged
						// and gives a null result.
						result = CoverArt.getAlbumArtSmall(s.getAlbumArtLookupKey());
					}
				}
			}
			catch (Exception e) {
				OurLogger.error(TAG,"BitmapDecoder.doInBackground(): failure to get album art: " +e);
			}
			return(result);
		}
		
		@Override
		protected void onCancelled(Bitmap result) {
			// Cancellation still reports to the queue, so the following decoder starts.
			if (decoderQueue != null)
				decoderQueue.decoderDone(this);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (isCancelled()) {
				result = null;
			}
			// replace bitmap in row
			if (convertViewReference != null) {
				View convertView = convertViewReference.get();
				if (convertView != null) {
					// Rows are recycled, so the row's title text is compared with the song's
					// title; if the row now shows another song, the fetched art is dropped.
					TextView title = (TextView)convertView.findViewById(R.id.songlist_song_title);
					if (songReference != null) {
						Song s = songReference.get();
						if (s != null) {
							String songTitle = s.getTitle();
							String textTitle = title.getText().toString();
							// only update the row if it still shows the same song
							if (songTitle != null && textTitle != null && songTitle.equals(textTitle)) {
								ImageView image = (ImageView)convertView.findViewById(R.id.songlist_thumbnail_image);
								// A null result from a failed lookup clears the thumbnail.
								image.setImageBitmap(result);
							}
						}
					}				
				}
			}
			// Always reported, so the queue advances even when the row is gone.
			if (decoderQueue != null)
				decoderQueue.decoderDone(this);
		}
	}
}
