package com.brilavex.moodid;

import android.os.Environment;
import android.provider.MediaStore;

/**
 * App-wide constants: the recognition client id and tag, the MediaStore projections of
 * LocalMusicCursorUtils and the files that list the selected music folders.
 */
public class Constants {

	/**
	 * First line of each file: the selected folder names under that storage root, joined by ';'.
	 */
	public static final String GRAVITY_EXT_DIRECTORIES_FILENAME =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/gravity/ext_directories.txt";
	/**
	 * This file has the same first-line format as the external one, for folders under the data
	 * directory root.
	 */
	public static final String GRAVITY_INT_DIRECTORIES_FILENAME =
			Environment.getDataDirectory().getAbsolutePath() + "/gravity/int_directories.txt";

	// placeholder client id and tag for the recognition service
	public static String getGMClientId() {
		return "0000000";
	}

	public static String getGMClientTag() {
		return "00000000000000000000000000000000";
	}

	/**
	 * A new array is built on every call, so a caller may change it without affecting other
	 * callers.
	 */
	public static String[] getAlbumProjection() {
		return new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM };
	}

	public static String[] getArtistProjection() {
		return new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST };
	}

	public static String[] getGenreProjection() {
		return new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
	}

	public static String[] getPlaylistProjection() {
		return new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
	}

	public static String[] getSongProjection() {
		return new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE };
	}

	/**
	 * The first column is the song's AUDIO_ID, not the member row's own id, so these rows match
	 * songs' _ID.
	 */
	public static String[] getPlaylistMembersProjection() {
		return new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.TITLE };
	}

	/**
	 * As with playlists, AUDIO_ID comes first so genre members match songs' _ID.
	 */
	public static String[] getGenreMembersProjection() {
		return new String[] { MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Genres.Members.TITLE };
	}
}
