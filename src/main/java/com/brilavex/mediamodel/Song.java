/*
 * Holds one track's metadata on top of Media: artist, album, mood, tempo, era, origin and artist
 * type, their numeric ids, and flags for discover previews. Instances come only from static
 * factories. getSongForId and getSongForDiscoverKey look in their own static map of weak
 * references and create and register a new Song only when no live one exists. Callers using the
 * same key while an earlier instance is still reachable therefore share one object and see each
 * other's setter changes. getEmptySong registers nothing in either map.
 */
package com.brilavex.mediamodel;

import android.net.Uri;

import com.brilavex.utils.OurLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Song extends Media {

	private String mContentId;
    private boolean mRetrievedFromDatabase;    
    /**
     * Maps the decimal string of a song id to a weakly held Song, so a cached Song can be
     * garbage-collected once no caller holds it; its entry then stays with a cleared reference
     * until the same key is requested again.
     */
    private static HashMap<String, WeakReference<Song>> cache = new HashMap<String, WeakReference<Song>>();
    /**
     * Kept apart from the id cache, so a discover key that happens to equal an id string such as
     * "42" yields a different Song.
     */
    private static HashMap<String, WeakReference<Song>> discoverCache = new HashMap<String, WeakReference<Song>>();

    private String mArtist;
    private String mAlbum;
    private String mMood;
    private String mTempo;
    private String mGenreName;
    private String mEra;
    private String mOrigin;
    private String mArtistType;
    private String mAlbumArtLookupKey;
    private Uri mDiscoverUri;
    private long mLastUpdatedTime;
    
    private int mMoodId;
    private int mTempoId;
    private int mEraId;
    private int mOriginId;
    private int mArtistTypeId;
    private int moodMode;
    
    /**
     * Plain state flags for a discover preview; nothing in this class reads them besides their
     * getters.
     */
    private boolean mIsDiscoverPreviewNull = false;
    private boolean mIsDiscoverPreviewLoading = false;

    /**
     * protect Song object creation (Factory method)
     */
    private Song() {
    }

    public static Song getEmptySong() {
    		return new Song();
    }
    
    /**
     * Returns the live Song for this key if its weak reference has not been cleared; otherwise it
     * builds a new Song, marks it as discover, registers it and stores the key on it.
     */
    public static Song getSongForDiscoverKey(String key) {
        Song song = null;
        WeakReference<Song> songRef = discoverCache.get(key);
        if (songRef != null) {
            song = songRef.get();
        }
        // Covers both a missing entry and one whose referent has been collected; either way the
        // map slot is overwritten with a reference to the fresh object.
        if (song == null) {
            song = new Song();
            song.setIsDiscover(true);
            discoverCache.put(key, new WeakReference<Song>(song));
            song.setDiscoverKey(key);
        }
        return song;
    }
    
    /**
     * Same lookup as the discover factory, but the map key is the id as text (for example 7
     * becomes "7"), and a new Song gets its id set instead of a discover key.
     */
    public static Song getSongForId(int id) {
        Song song = null;
        String key = "" + id;
        WeakReference<Song> songRef = cache.get(key);
        if (songRef != null) {
            song = songRef.get();
        }
        if (song == null) {
            song = new Song();
            cache.put(key,  new WeakReference<Song>(song));
            song.setId(id);
        }
        return song;
    }
    
    public boolean isDiscoverPreviewNull() {
    		return mIsDiscoverPreviewNull;
    }
    
    public void setDiscoverPreviewNull(boolean isnull) {
    		mIsDiscoverPreviewNull = isnull;
    }
    
    public void setDiscoverPreviewLoading(boolean loading) {
    		mIsDiscoverPreviewLoading = loading;
    }
    
    public boolean isDiscoverPreviewLoading() {
    		return mIsDiscoverPreviewLoading;		
    }
    
    public void setMoodMode(int mode) {
    		moodMode = mode;
    }
    
    public int getMoodMode() {
    		return moodMode;
    }
    
    public void setDiscoverUri(Uri discoverUri) {
    		mDiscoverUri = discoverUri;
    }
    
    public Uri getDiscoverUri() {
    		return mDiscoverUri;
    }
    
    public long getLastUpdatedTime() {
    		return mLastUpdatedTime;
    }
    
    public void setLastUpdatedTime(long lastUpdatedTime) {
    		mLastUpdatedTime = lastUpdatedTime;
    }
    
    public String getAlbumArtLookupKey() {
        return mAlbumArtLookupKey;
    }

    public void setAlbumArtLookupKey(String albumArtLookupKey) {
        mAlbumArtLookupKey = albumArtLookupKey;
    }

    public int getMoodId() {
        return mMoodId;
    }

    public void setMoodId(int moodId) {
        mMoodId = moodId;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getMood() {
        return mMood;
    }

    public void setMood(String mood) {
        mMood = mood;
    }

    public String getTempo() {
        return mTempo;
    }

    public void setTempo(String tempo) {
        mTempo = tempo;
    }
    
    public void setGenreName(String name) {
    		mGenreName = name;
    }
    
    /**
     * Prefers a genre name set on this Song and falls back to the Media value only while
     * mGenreName is null; an empty string still counts as set.
     */
    @Override
    public String getGenreName() {
    		return mGenreName != null ? mGenreName : super.getGenreName();
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getEra() {
        return mEra;
    }

    public void setEra(String era) {
        mEra = era;
    }

    @Override
    public String getOrigin() {
        return mOrigin;
    }

    @Override
    public void setOrigin(String origin) {
        mOrigin = origin;
    }
    
    public String getArtistType() {
    		return mArtistType;
    }
    
    public void setArtistType(String artisttype) {
    		mArtistType = artisttype;
    }

    public int getTempoId() {
        return mTempoId;
    }

    public void setTempoId(int tempoId) {
        mTempoId = tempoId;
    }

    public int getEraId() {
        return mEraId;
    }

    public void setEraId(int eraId) {
        mEraId = eraId;
    }

    public int getOriginId() {
        return mOriginId;
    }

    public void setOriginId(int originId) {
        mOriginId = originId;
    }

    public int getArtistTypeId() {
        return mArtistTypeId;
    }

    public void setArtistTypeId(int artistTypeId) {
        mArtistTypeId = artistTypeId;
    }

    public String getLocalSongPath() {
        return getMediaUri() != null ? getMediaUri().substring(7) : null;
    }

    /**
     * Returns false when there is no media URI; otherwise it asks the file system whether the
     * derived path exists at the time of the call.
     */
    public boolean doesExist() {
        boolean exists = false;
        if (getLocalSongPath() != null) {
            File f = new File(getLocalSongPath());
            exists = f.exists();
        }
        return exists;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }
   
    /**
     * One-way flag: nothing here sets it back to false.
     */
    public void setRetrievedFromDatabase() {
        mRetrievedFromDatabase = true;
    }
    
    public boolean getRetrievedFromDatabase() {
        return mRetrievedFromDatabase;
    }
    
    /**
     * Logs title, artist, album and each mood, tempo, era, origin and artist-type id with its
     * name; genre, content id and discover state are not logged.
     */
    public void dumpSongToLog() {
        OurLogger.info("Song=","Title:" + getTitle());
        OurLogger.info("Song=","Artist:" + mArtist);
        OurLogger.info("Song=","Album:" + mAlbum);
        OurLogger.info("Song=","MoodId:" +  mMoodId);
        OurLogger.info("Song=","Mood:" + mMood);
        OurLogger.info("Song=","TempoId:" +  mTempoId);
        OurLogger.info("Song=","Tempo:" + mTempo);
        OurLogger.info("Song=","EraId:" +  mEraId);
        OurLogger.info("Song=","Era:" + mEra);
        OurLogger.info("Song=","OriginId:" +  mOriginId);
        OurLogger.info("Song=","Origin:" +  mOrigin);
        OurLogger.info("Song=","ArtistTypeId:" +  mArtistTypeId);
        OurLogger.info("Song=","ArtistType:" + mArtistType);
    }
}
