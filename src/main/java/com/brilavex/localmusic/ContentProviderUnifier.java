/*
 * Reads a song's audio ID or title from a cursor that may come from either a playlist-members
 * query or a plain media query, so callers can use one helper for both.
 */
package com.brilavex.localmusic;

import android.database.Cursor;
import android.database.StaleDataException;
import android.provider.MediaStore;

public class ContentProviderUnifier {
	
	static long getAudioIdFromUnknownCursor(Cursor songListCursor){
		long audioId;
		
		// A playlist-members row holds the song's ID in AUDIO_ID, so that column is used whenever
		// the cursor has it.
		if(songListCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID) != -1){
			audioId = songListCursor.getLong(songListCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
		}else{
			try{
				audioId = songListCursor.getLong(songListCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
			}catch(StaleDataException se){
				se.printStackTrace();
				// A stale cursor yields -1 instead of an exception.
				audioId = -1;
			}
		}
		
		return audioId;
	}
	
	static String getAudioNameFromUnknownCursor(Cursor songListCursor){
		String audioName = null;
		
		if(songListCursor.getColumnIndex(MediaStore.Audio.Media.TITLE) != -1){
			audioName = songListCursor.getString(songListCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		}else{
			audioName = songListCursor.getString(songListCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		}

		return audioName;
		
	}

}
