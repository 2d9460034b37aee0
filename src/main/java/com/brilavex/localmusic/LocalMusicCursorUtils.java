package com.brilavex.localmusic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.provider.MediaStore;

import com.brilavex.moodid.Constants;
import com.brilavex.utils.OurLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class returns cursors for the local music library, such as cursors on
 * all local music, all songs on an album, all songs by an artist, etc.
 * 
 */
public class LocalMusicCursorUtils {

	private static final String TAG = "LocalMusicCursorUtils";
	private static final boolean DEBUG = false;

	//Drive keys
	private static final int EXTERNAL_STORAGE = 0;
	private static final int INTERNAL_STORAGE = 1;

	//Comparator for directory names, ignoring case
	public static final Comparator<String> mNameComparator =
		new Comparator<String>(){
		public int compare(String s1, String s2){
			return s1.compareToIgnoreCase(s2);
		}
	};

	//Comparator for filenames in a directory 
	public static final Comparator<File> mFileNameComparator =
		new Comparator<File>(){
		public int compare(File f1, File f2){
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	private Context mContext;

	/**
	 * Construct a LocalMusicCursorUtils.
	 * 
	 * @param context
	 */
	public LocalMusicCursorUtils(Context context) {
		mContext = context;
	}

	/**
	 * Get a cursor to the album represented by this albumId. This does not
	 * filter the album by any flag, such as 'is_music' or 'is_ringtone'.
	 * 
	 * @param albumId this is the AlbumID from MediaStore.Audio.Albums._ID.
	 * @return
	 */
	public Cursor getAlbumFromAlbumId( final long albumId ) {

		ContentResolver res = this.mContext.getContentResolver();

		Cursor retCursor;

		// Use internal storage when external storage is not mounted.
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			retCursor = res
			.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					Constants.getAlbumProjection(), "_id = "
					+ albumId, null,
					"album_key ASC");

		} else {
			retCursor = res
			.query(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI,
					Constants.getAlbumProjection(), "_id = "
					+ albumId, null,
					"album_key ASC");

		}

		return retCursor;

	}

	/**
	 * Get the albums on the given artist. This does not filter the album by any
	 * flag, such as 'is_music'.
	 * 
	 * @param artistId
	 * @return
	 */
	public Cursor getAlbumListFromArtistId( long artistId ) {

		Cursor retCursor;
		ContentResolver res = this.mContext.getContentResolver();

		// get the album cursor, newest albums first
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			retCursor = res
			.query(MediaStore.Audio.Artists.Albums.getContentUri(
					"external", artistId), Constants
					.getAlbumProjection(), null, null, "maxyear DESC");
		} else {

			retCursor = res
			.query(MediaStore.Audio.Artists.Albums.getContentUri(
					"internal", artistId), Constants
					.getAlbumProjection(), null, null, "maxyear DESC");

		}

		return retCursor;

	}

	/**
	 * Get the list of all albums. The playlistId is not used for filtering.
	 * 
	 * @param playlistId
	 * @param useArtistYearSort if true sorts the resulting albums first by artist name and then by date descending
	 * @return
	 */
	public Cursor getAlbumListFromPlaylist(int playlistId, boolean useArtistYearSort) {

		Cursor retCursor;

		ContentResolver res = this.mContext.getContentResolver();
		String storageType;
		final String[] CURSOR_PROJECTION = Constants.getAlbumProjection();
		String sortOrder;

		// The sort order does not depend on storage; only the content URI does.
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			storageType = "external";
			if ( useArtistYearSort ) {
				sortOrder = "artist COLLATE NOCASE ASC, maxyear DESC";
			}else{
				sortOrder = "album_key ASC";
			}

		} else {

			storageType = "internal";
			if ( useArtistYearSort ) {
				sortOrder = "artist COLLATE NOCASE ASC, maxyear DESC";
			}else{
				sortOrder = "album_key ASC";
			}

		}

		if ( storageType.equals("external") ) {
			retCursor = res
			.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					CURSOR_PROJECTION, null, null,
					sortOrder);
		} else {
			retCursor = res
			.query(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI,
					CURSOR_PROJECTION, null, null,
					sortOrder);
		}

		return retCursor;

	}

	/**
	 * Return all artists. The playlistId is not used for filtering.
	 * 
	 * @param playlistId
	 * @return
	 */
	public Cursor getArtistListFromPlaylist(int playlistId) {

		Cursor retCursor;

		ContentResolver res = this.mContext.getContentResolver();
		String storageType;
		final String[] CURSOR_PROJECTION = Constants.getArtistProjection();
		String sortOrder = "artist_key ASC";

		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			storageType = "external";

		} else {

			storageType = "internal";

		}

		if ( storageType.equals("external") ) {
			retCursor = res.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
					CURSOR_PROJECTION, null,
					null, sortOrder);
		} else {
			retCursor = res.query(MediaStore.Audio.Artists.INTERNAL_CONTENT_URI,
					CURSOR_PROJECTION, null, null, sortOrder);
		}

		return retCursor;
	}

	/**
	 * Return all genres, sorted alphabetically by name. Returns null if the
	 * query fails.
	 * 
	 * @return
	 */
	public Cursor getGenres() {

		// Stays null when the query throws SQLiteException.
		Cursor retCursor = null;

		try {

			// Sort by name alphabetically.
			final String sortOrder =
				"name COLLATE NOCASE ASC";

			if ( Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED )
					|| Environment.getExternalStorageState().contains(
							Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
						Constants.getGenreProjection(), null,
						null, sortOrder );
			} else {

				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Genres.INTERNAL_CONTENT_URI,
						Constants.getGenreProjection(), null,
						null, sortOrder );

			}

		} catch ( SQLiteException e ) {
			OurLogger.error(TAG, "error: " + e.getMessage());
		}

		return retCursor;

	}

	public Cursor getPlaylists() {

		Cursor retCursor = null;

		try {

			if ( Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED )
					|| Environment.getExternalStorageState().contains(
							Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						Constants.getPlaylistProjection(), null,
						null, "name COLLATE NOCASE ASC" );
			} else {

				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI,
						Constants.getPlaylistProjection(), null,
						null, "name COLLATE NOCASE ASC" );

			}

		} catch ( SQLiteException e ) {
			OurLogger.error(TAG, "error: " + e.getMessage());
		}

		return retCursor;

	}

	/**
	 * Returns a Cursor on all songs in the selected directories, sorted by
	 * song title in alphabetical order.
	 * 
	 * @return
	 */
	public Cursor getAllSongsListOrderedBySongTitle() {

		return this.getSongListOrderedBySongTitle(null);

	}

	/**
	 * Returns a Cursor on songs in the selected directories, sorted by song
	 * title in alphabetical order. The selection argument is combined with
	 * the directory criteria.
	 * 
	 * @return
	 */
	public Cursor getSongListOrderedBySongTitle(String selection) {

		Cursor retCursor;

		// Use internal storage when external storage is not mounted.
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			String dirSelection = this.getFolderSqlStatement(EXTERNAL_STORAGE);
			// With no folder list the caller's selection is used alone, so a missing directories
			// file shows every song.
			if (dirSelection != null) {
				if (selection != null) {
					retCursor = mContext.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							Constants.getSongProjection(), selection + " AND ("
									+ dirSelection + ")", null,
									"title_key ASC");
				} else {
					retCursor = mContext.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							Constants.getSongProjection(), dirSelection, null,
							"title_key ASC");
				}
			} else {
				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						Constants.getSongProjection(), selection, null,
						"title_key ASC");
			}
		} else {

			String dirSelection = this.getFolderSqlStatement(INTERNAL_STORAGE);
			if (dirSelection != null) {
				if (selection != null) {
					retCursor = mContext.getContentResolver().query(
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							Constants.getSongProjection(), selection + " AND ("
									+ dirSelection + ")", null,
									"title_key ASC");
				} else {
					retCursor = mContext.getContentResolver().query(
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							Constants.getSongProjection(), dirSelection, null,
							"title_key ASC");
				}
			} else {
				retCursor = mContext.getContentResolver().query(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						Constants.getSongProjection(), selection, null, "title_key ASC");
			}

		}

		return retCursor;
	}

	/**
	 * Get the list of songs from the arguments in the given playlist.
	 * 
	 * @param albumId
	 * @param selectedPlaylistId
	 * @return
	 */
	public Cursor getSongListCursorFromAlbumId(long albumId,
			int selectedPlaylistId) {

		return getSongsFromPlaylistWithConstraint(selectedPlaylistId,
				MediaStore.Audio.Media.ALBUM_ID + " = " + albumId
				+ " AND " + "is_music=1",
				true);

	}

	/**
	 * Get the list of songs from the arguments in the given playlist.
	 * 
	 * @param albumId
	 * @param selectedPlaylistId
	 * @return
	 */
	public Cursor getSongListCursorFromAlbumAndArtistId(long albumId,
			long artistId, int selectedPlaylistId) {

		String originalRequest = MediaStore.Audio.Media.ALBUM_ID + " = "
		+ albumId + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = "
		+ artistId + " AND " + "is_music=1";

		return this.getSongsFromPlaylistWithConstraint(selectedPlaylistId,
				originalRequest, true);

	}

	/**
	 * Get a cursor on the list of songs from the given artist in the given
	 * playlist.
	 * 
	 * @param artistId
	 * @param selectedPlaylistId
	 * @return
	 */
	public Cursor getSongListCursorFromArtistId(long artistId,
			int selectedPlaylistId) {

		return getSongsFromPlaylistWithConstraint(selectedPlaylistId,
				MediaStore.Audio.Media.ARTIST_ID + " = " + artistId
				+ " AND " + "is_music=1",
				true);

	}

	/**
	 * Get a cursor on the list of songs from the given artist name in the given
	 * playlist.
	 * 
	 * @param artistName
	 * @param selectedPlaylistId
	 * @return
	 */
	public Cursor getSongListCursorFromArtistName(String artistName,
			int selectedPlaylistId) {

		return getSongsFromPlaylistWithConstraint(selectedPlaylistId,
				MediaStore.Audio.Media.ARTIST + " = "
				+ (artistName != null ? DatabaseUtils.sqlEscapeString(artistName) : "NULL")
				+ " AND " + "is_music=1",
				true);

	}

	/**
	 * Return a cursor on all the songs from the given playlist. If it is
	 * an album playlist, then sort it by album and track. If it is a real
	 * playlist, maintain the sort order.
	 * 
	 * @param selectedPlaylistId
	 * @return
	 */
	public Cursor getAllSongsFromPlaylist(int selectedPlaylistId) {

		return this.getSongsFromPlaylistWithConstraint(selectedPlaylistId,
				"is_music=1", true);
	}

	/**
	 * Generalized method to get the songs from a playlist. This will also
	 * filter songs from the underlying directory structure of a playlist.
	 * 
	 * @param selectedPlaylistId
	 * @param selection can be null for no filtering. if not null, then will be
	 *            appended with the dir creteria
	 * @param usePlaylistSorting
	 * @return
	 */
	public Cursor getSongsFromPlaylistWithConstraint(int selectedPlaylistId,
			String selection, boolean usePlaylistSorting) {
		String dirSelect;
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().contains(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {
			dirSelect = this.getFolderSqlStatement(EXTERNAL_STORAGE);
		} else {
			dirSelect = this.getFolderSqlStatement(INTERNAL_STORAGE);
		}
		// The folder filter is wrapped in parentheses because it is a chain of OR terms; without
		// them, AND would bind to only the first folder.
		if (dirSelect != null && !(dirSelect.equals(""))) {
			if (selection != null) {
				selection = selection + " AND (" + dirSelect + ")";
			} else {
				selection = dirSelect;
			}
		}

		Cursor retCursor = null;

		// The id encodes the source: -2 is every song in album and track order, 0 or more is a
		// real playlist, and -100000 down to -104999 is a genre. Any other id falls through and
		// returns null.
		if ( selectedPlaylistId == -2 ) {
			// special album playlist: all songs, sorted by album and track

			if ( Environment
					.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED )
					|| Environment
					.getExternalStorageState()
					.contains(
							Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

				retCursor = mContext.getContentResolver()
				.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						Constants
						.getSongProjection(),
						selection,
						null,
						"album COLLATE NOCASE ASC, track ASC" );

			} else {

				retCursor = mContext.getContentResolver()
				.query(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						Constants
						.getSongProjection(),
						selection,
						null,
						"album COLLATE NOCASE ASC, track ASC" );

			}

		} else if ( selectedPlaylistId >= 0 ) {
			// is an actual, defined playlist

			String sortOrder;

			// Playlist order keeps the user's order; otherwise songs are grouped by album and
			// track.
			if ( usePlaylistSorting ) {

				sortOrder = "play_order ASC";

			} else {

				// album sorting
				sortOrder = "album COLLATE NOCASE ASC, track ASC";

			}

			try {

				// Playlist and genre member queries add is_music=1 even when the caller's
				// selection already has it; repeating the term does not change the rows.
				if (selection != null && !(selection.equals(""))) {
					selection = selection
					+ " AND " + "is_music=1";
				} else {
					selection = "is_music=1";
				}

				if ( Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED )
						|| Environment
						.getExternalStorageState()
						.contains(
								Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

					retCursor = mContext
					.getContentResolver()
					.query(
							MediaStore.Audio.Playlists.Members
							.getContentUri("external", selectedPlaylistId),
							Constants
							.getPlaylistMembersProjection(),
							selection,
							null,
							sortOrder );

				} else {
					retCursor = mContext.getContentResolver().query(
							MediaStore.Audio.Playlists.Members
							.getContentUri("internal", selectedPlaylistId),
							Constants
							.getPlaylistMembersProjection(),
							selection,
							null,
							sortOrder );

				}

			} catch ( SQLiteException sqle ) {
				OurLogger.error( TAG, "error: " + sqle.getMessage() );
			}

		} else if ( selectedPlaylistId <= -100000
				&& selectedPlaylistId > -105000 ) {
			// is a genre-based playlist; the genre id is the offset from -100000

			String sortOrder = "album COLLATE NOCASE ASC, track ASC";

			try {

				if (selection != null && !(selection.equals(""))) {
					selection = selection
					+ " AND " + "is_music=1";
				} else {
					selection = "is_music=1";
				}

				if ( Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED )
						|| Environment
						.getExternalStorageState()
						.contains(
								Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

					retCursor = mContext
					.getContentResolver()
					.query(
							MediaStore.Audio.Genres.Members
							.getContentUri("external", Math.abs(selectedPlaylistId + 100000)),
							Constants
							.getGenreMembersProjection(),
							selection,
							null,
							sortOrder );

				} else {
					retCursor = mContext
					.getContentResolver()
					.query(
							MediaStore.Audio.Genres.Members
							.getContentUri("internal", Math.abs(selectedPlaylistId + 100000)),
							Constants
							.getGenreMembersProjection(),
							selection,
							null,
							sortOrder );

				}

			} catch ( SQLiteException sqle ) {
				OurLogger.error( TAG, "error: " + sqle.getMessage() );
			}

		}

		return retCursor;
	}

	/**
	 * Return only local music files defined in the passed-in song list,
	 * starting at offset.
	 * 
	 * @param songList
	 * @return
	 */
	public Cursor getSongListCursorFromSongList(long[] songList, int offset, int limit) {
		Cursor retCursor[] = null, finalCursor = null;

		if ( songList != null && songList.length > 0 ) {

			// Sized by the end index rather than by the number of ids read, so slots below the end
			// that the loop never fills stay null when offset is above zero. Up to limit + 1 ids
			// are read, e.g. offset 2, limit 3 reads indexes 2 to 5.
			retCursor = new Cursor[Math.min(songList.length, offset + limit + 1)];

			// As in the other queries, a read-only mount counts as external.
			boolean external = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED )
					|| Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED_READ_ONLY );
			for (int i = offset; i < Math.min(songList.length, offset + limit + 1); i++) {
				OurLogger.info(TAG, "" + songList[i]);

				String selection = MediaStore.Audio.Media._ID + "="
				+ String.valueOf(songList[i]);
				if ( external ) {

					retCursor[i-offset] = mContext.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							Constants.getSongProjection(), selection, null,
							null );
				} else {
					retCursor[i-offset] = mContext.getContentResolver().query(
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							Constants.getSongProjection(), selection, null,
							null );
				}

			}

			if ( retCursor != null ) {

				// One cursor per song id is merged in song-list order, so the result keeps the
				// caller's order rather than a sort order.
				finalCursor = new MergeCursor(retCursor);

			}

		}

		return finalCursor;

	}

	/**
	 * Get the next (1) or previous (0) song in the album and return its ID.
	 * At the end of an album, moves on to the next or previous album. Returns
	 * -1 if the direction is neither.
	 * 
	 * @param forwardOrBackward
	 * @param currentId
	 * @param currentAlbumId
	 * @param playListId
	 * @return
	 */
	public long getNextPreviousAudioIds(int forwardOrBackward, long currentId,
			int currentAlbumId, int playListId) {

		long nextAudioId = -1;

		Cursor c = this.getSongListCursorFromAlbumId(currentAlbumId,
				playListId);

		// first seek the current song in the list; if it is not found, the
		// index ends up past the last song
		int currentIndex;
		// When the current id is absent, currentIndex ends at getCount(), which sends forward to
		// the next album and backward to the previous song of the last row.
		for ( currentIndex = 0; currentIndex < c.getCount(); currentIndex++ ) {

			c.moveToPosition(currentIndex);

			long thisSongId = ContentProviderUnifier.getAudioIdFromUnknownCursor(c);

			if ( currentId == thisSongId ) {
				break;
			}

		}

		if ( forwardOrBackward == 1 ) {

			if ( currentIndex < c.getCount() - 1 ) {

				c.moveToPosition(currentIndex + 1);
				nextAudioId = ContentProviderUnifier.getAudioIdFromUnknownCursor(c);
				c.close();

			} else {

				// try the next album

				c.close();
				// The album list wraps at either end, so moving past the last song of the last
				// album lands on the first album.
				c = this.getSongListCursorFromAlbumId(
						this.getNextAndPreviousAlbumId(forwardOrBackward,
								currentAlbumId, playListId), playListId);
				// The first song of the next album is taken, or the last song of the previous one
				// below, so playback crosses album boundaries without skipping.
				c.moveToFirst();
				nextAudioId = ContentProviderUnifier.getAudioIdFromUnknownCursor(c);
				c.close();

			}

		}
		else if ( forwardOrBackward == 0 ) {

			if ( currentIndex > 0 ) {

				c.moveToPosition(currentIndex - 1);
				nextAudioId = ContentProviderUnifier.getAudioIdFromUnknownCursor(c);
				c.close();

			} else {

				// try the previous album

				c.close();
				c = this
				.getSongListCursorFromAlbumId(this
						.getNextAndPreviousAlbumId(forwardOrBackward,
								currentAlbumId, playListId), playListId);
				c.moveToLast();
				nextAudioId = ContentProviderUnifier.getAudioIdFromUnknownCursor(c);
				c.close();

			}

		}

		return nextAudioId;

	}

	/**
	 * Get the album id for the next (1) or previous (0) album, wrapping around
	 * at either end.
	 * 
	 * @param forwardOrBackward
	 * @param currentAlbumId
	 * @param playListId
	 * @return
	 */
	public long getNextAndPreviousAlbumId(int forwardOrBackward,
			long currentAlbumId, int playListId) {

		OurLogger.info(TAG, "fetching next album.");

		long currentIndex = -1;
		long nextAlbumId = -1;

		// get a cursor, sorted by artist and year
		Cursor c = this.getAlbumListFromPlaylist(playListId, true);

		// first seek the current album in the list
		for ( int i = 0; i < c.getCount(); i++ ) {

			c.moveToPosition(i);

			long thisAlbumId = c.getLong(c
					.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));

			if ( currentAlbumId == thisAlbumId ) {
				currentIndex = i;
				break;
			}

		}

		if ( forwardOrBackward == 1 ) {

			// Past the end wraps to the first album; at the start, backward wraps to the last.
			if ( currentIndex < c.getCount() - 1 ) {

				c.moveToPosition((int) currentIndex + 1);

			} else {

				// return the first element
				c.moveToPosition(0);

			}

		}
		else if ( forwardOrBackward == 0 ) {

			if ( currentIndex > 0 ) {

				c.moveToPosition((int) currentIndex - 1);

			} else {

				// return the last element
				c.moveToLast();

			}

		}

		nextAlbumId = c
		.getLong(c
				.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
		c.close();

		return nextAlbumId;

	}

	public long getPlaylistIdFromName(String playlistName) {

		ContentResolver res = mContext.getContentResolver();

		Cursor cursor;
		if ( Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED )
				|| Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED_READ_ONLY ) ) {

			cursor = res
			.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					Constants.getPlaylistProjection(),
					"name=" + DatabaseUtils.sqlEscapeString(String.valueOf(playlistName)), null, null);

		} else {

			cursor = res
			.query(MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI,
					Constants.getPlaylistProjection(),
					"name=" + DatabaseUtils.sqlEscapeString(String.valueOf(playlistName)), null, null);

		}

		// Any failure, such as no playlist with that name leaving the cursor empty, ends in -1;
		// the cursor is closed either way.
		try {
			cursor.moveToFirst();
			return cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
		} catch ( Exception e ) {
			OurLogger.error(TAG, "could not get playlist ID. "
					+ e.getMessage());
		} finally {
			cursor.close();
		}

		return -1;

	}

	public String getFolderSqlStatement(int storage) {
		String[] dirNames = getSelectedDirNames(storage);
		if (dirNames != null) {
			String dirSelect = "";
			for (int i = 0; i < dirNames.length; i++) {
				if (i > 0) {
					dirSelect += " OR ";
				}
				// Each folder becomes a prefix match on the file path under the storage root, e.g.
				// root /sdcard and folder Music gives _data like "/sdcard/Music%".
				if (storage == EXTERNAL_STORAGE) {
					dirSelect += MediaStore.Audio.Media.DATA + " like "
					+ "\"" + Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + dirNames[i] + "%\"";
					// for Android, 'LIKE' clause is case insensitive. Fine.
				} else {
					dirSelect += MediaStore.Audio.Media.DATA + " like "
					+ "\"" + getInternalStorageRoot() + "/" + dirNames[i] + "%\"";
				}
			}
			return dirSelect;
		}
		return null;
	}

	/*
	 * For internal storage, check if there is an '/emmc' or '/mnt/emmc' directory 
	 * in the root. If not, fall back to the prefix of the Files folder that 
	 * the app uses.  
	 */
	private String getInternalStorageRoot() {
		File emmcDir = new File("/emmc");
		if( emmcDir.exists() ){
			return emmcDir.getAbsolutePath();
		}

		File mntEmmcDir = new File("/mnt/emmc");
		if( mntEmmcDir.exists() ){
			return mntEmmcDir.getAbsolutePath();
		}

		// Three levels above the app's files folder.
		return mContext.getFilesDir().getParentFile().getParentFile().getParentFile().getAbsolutePath();
	}

	public static String[] getSelectedExternalDirNames(){
		String directories = getDirectoriesString(EXTERNAL_STORAGE);

		String[] directoryArray = null;
		// The sentinel strings from getDirectoriesString mean no list, so null is returned;
		// otherwise names are sorted ignoring case.
		if( !directories.equals("blank") && !directories.equals("filenotfound") && !directories.equals("ioerror") ){
			directoryArray = directories.split(";");
			Arrays.sort(directoryArray, mNameComparator);
		}
		return directoryArray;
	}

	public static String[] getSelectedInternalDirNames(){
		String directories = getDirectoriesString(INTERNAL_STORAGE);

		String[] directoryArray = null;
		if( !directories.equals("blank") && !directories.equals("filenotfound") && 
				!directories.equals("ioerror") ){
			directoryArray = directories.split(";");
			Arrays.sort(directoryArray, mNameComparator);
		}
		return directoryArray;
	}

	/**
	 * Return the currently selected update directories
	 * for the given storage type (0 external, 1 internal).
	 */
	
    public static String[] getSelectedDirNames(int storage){	
		String directories = getDirectoriesString(storage);

		String[] directoryArray = null;
		// Unlike the sorted variants, "blank" is not filtered out here, so an unknown storage type
		// yields the one-element array {"blank"} and a LIKE term on that name.
		if( !directories.equals("filenotfound") && !directories.equals("ioerror") )
			directoryArray = directories.split(";");

		return directoryArray;
	}

	/**
	 * Reads the first line of the directories file for the given storage
	 * type and returns it as a single string.
	 */
	private static String getDirectoriesString( int storage ){
		String result;

		try{
			File f = null;
			switch (storage){
			case EXTERNAL_STORAGE:
				f = new File(Constants.GRAVITY_EXT_DIRECTORIES_FILENAME);
				break;
			case INTERNAL_STORAGE:
				f = new File(Constants.GRAVITY_INT_DIRECTORIES_FILENAME);
				break;
			}
			// Stays "blank" only for an unknown storage type; a known type always opens its file.
			result = "blank";

			if( f != null ){
				OurLogger.info(TAG, f.getAbsolutePath());
				BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(f), "UTF-8" ), 256 );
				// Only the first line is read, which holds the folder names joined by ';'. An
				// empty file reads as an empty first line.
				result = br.readLine();
				if (result == null)
					result = "";
				br.close();
			}

		}catch (FileNotFoundException e){
			OurLogger.error(TAG, "filenotefound: " + e.getMessage());
			result = "filenotfound";
		}catch( IOException ioe ){
			OurLogger.error(TAG, "ioexception: " + ioe.getMessage());
			result = "ioerror";
		}

		return result;
	}
}
