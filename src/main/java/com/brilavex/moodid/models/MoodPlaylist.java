/*
 * Holds a playlist of songs with playback state (now-playing index, pause flag and elapsed time),
 * seed data and three derived views of its songs. On the first filter change, shuffle toggle or
 * genre query, the current contents are copied once into mOriginal. mShuffled is either that copy
 * or a random permutation of it, and mFiltered is either mShuffled or the songs whose genre the
 * filter contains. Each change rebuilds the views in that order and passes mFiltered to setList,
 * while shuffle() permutes the current contents directly.
 */
package com.brilavex.moodid.models;

import com.brilavex.mediamodel.Genre;
import com.brilavex.mediamodel.GenreFilter;
import com.brilavex.mediamodel.GenreList;
import com.brilavex.mediamodel.ObjectList;
import com.brilavex.mediamodel.Song;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

public class MoodPlaylist extends ObjectList<Song> 
{
	private static final boolean DEBUG = false;
	private static final long serialVersionUID = -1263464340172195243L;
	private String playlistIdentifier = "";

	private String artistTitle;
	private String mSeedQuery;
	private int    mMoodId = -2;

	/**
	 * The views stay aliased to mOriginal until shuffling or filtering gives them their own
	 * vectors.
	 */
	private Vector<Song> mOriginal = null;
	private Vector<Song> mShuffled = null;
	private Vector<Song> mFiltered = null;

	private GenreFilter mGenreFilter = null;
	/**
	 * Per-genre song counts from the most recent getGenreList call; getGenreCount returns 0 for
	 * every genre before that call.
	 */
	private HashMap<Genre,Integer> mGenreMap = new HashMap<Genre,Integer>();

	private boolean mShuffleMode = false;
	private Random  mRandom = new Random();
	private int PLAYLIST_TYPE = -1;

	private String artistSeed = null;
	private String gnIDSeed = null;
	private int nowPlayingIndex = -1;
	private boolean isPaused = false;
	private int pausedSongTimeElapsed = 0;

	private String                     mMoodName    = null;

	public MoodPlaylist(int playlistType)
	{
		setList(this);
		PLAYLIST_TYPE = playlistType;
	}

	public void setArtistAndTitle(String s){
		artistTitle = s;
	}

	public String getArtistAndTitle(){
		return artistTitle;
	}


	public void setArtistSeed(String s){
		artistSeed = s;
	}

	public String getArtistSeed(){
		return artistSeed;
	}

	public void setGNIdSeed(String s){
		gnIDSeed = s;
	}

	public String getGNIdSeed(){
		return gnIDSeed;
	}

	public void setNowPlayingIndex(int i){
		nowPlayingIndex = i;
	}

	public int getNowPlayingIndex(){
		return nowPlayingIndex;
	}

	public void setPaused(boolean b){
		isPaused = b;
	}

	public boolean isPaused(){
		return isPaused;
	}

	public void setPausedSongTimeElapsed(int i){
		pausedSongTimeElapsed = i;
	}

	public int getPausedSongTimeElapsed(){
		return pausedSongTimeElapsed;
	}

	/**
	 * Identifier of this playlist, built from a song's artist and title
	 * as "artist@title".
	 */
	public String getPlaylistIdentifier()
	{
		return playlistIdentifier;
	}

	public String getSeedQuery()
	{
		return mSeedQuery;
	}

	public void setSeedQuery(String query)
	{
		mSeedQuery = query;
	}

	// Update the playlist identifier from the added song's artist and title when the list holds one song
	@Override
	public boolean add(Song s) 
	{
		// The identifier comes from the first song added.
		if (size() == 0) 
			playlistIdentifier = s.getArtist() + "@" + s.getTitle();

		return super.add(s);
	}

	public int getPlaylistType()
	{
		return PLAYLIST_TYPE;
	}

	public void setPlaylistType(int playlistType)
	{
		PLAYLIST_TYPE = playlistType;
	}

	public boolean isPlayable()
	{
		// Type 0 is always playable; other types only when Region.enable7Digital() returns true.
		return getPlaylistType() == 0 || com.brilavex.utils.Region.enable7Digital();
	}


	public int getMoodId()
	{
		return mMoodId;
	}

	public void setMoodId(int moodId)
	{
		this.mMoodId = moodId;
	}

	public String getMoodName()
	{
		return mMoodName;
	}

	public void setMoodName(String moodName)
	{
		this.mMoodName = moodName;
	}

	private void setOriginalList()
	{
		// Copies only once, so songs added after this snapshot never reach the shuffled or
		// filtered views.
		if (mOriginal == null)
		{
			mOriginal = new Vector<Song>(this);
			mShuffled = mOriginal;
			mFiltered = mOriginal;
		}
	}

	/**
	 * Filters the shuffled view, so the filtered songs keep the shuffle order.
	 */
	private void setFilteredList()
	{
		if (mGenreFilter != null) 
		{
			mFiltered = new Vector<Song>();
			for (Song song : mShuffled)
				if (mGenreFilter.contains(song.getGenre()))	
					mFiltered.add(song);
		}
		else
			mFiltered = mShuffled;
	}

	public void setFilter(GenreFilter filter)
	{
		// Compared by reference: passing the same filter object again does nothing, even if its
		// contents changed. Null restores the unfiltered shuffled view.
		if (filter != this.mGenreFilter) 
		{
			this.mGenreFilter = filter;
			setOriginalList();
			setFilteredList();
			setList(mFiltered);
		}
	}

	public GenreFilter getFilter()
	{
		return mGenreFilter;
	}

	/**
	 * Counts every song in mOriginal, whatever the current filter. Example: genres A, A and B give
	 * a list of A and B, with getGenreCount(A) returning 2 and getGenreCount(B) returning 1.
	 */
	public GenreList getGenreList()
	{
		// First, rebuild the genre map
		mGenreMap.clear();

		setOriginalList();
		HashSet<Genre> genreSet = new HashSet<Genre>();
		Genre g;
		Integer v;

		for (Song song : mOriginal) 
		{
			g = song.getGenre();
			genreSet.add(g);
			v = mGenreMap.get(g);
			if (v != null)
				mGenreMap.put(g, v+1);
			else
				mGenreMap.put(g, 1);
		}
		return new GenreList(genreSet);
	}

	public int getGenreCount(Genre g)
	{
		Integer i = mGenreMap.get(g);

		return (i == null) ? 0 : i.intValue();
	}

	/**
	 * Discover songs match by equal, non-null discover keys, and other songs by getId compared
	 * with ==; a null song matches nothing.
	 */
	public boolean containsSong(Song s) {
		if (size() != 0) {
			for (int i = 0; i < size(); i++) {
				if (s != null) {
					if (s.isDiscover()) {
						if (get(i).getDiscoverKey() != null) {
							if (get(i).getDiscoverKey().equals(s.getDiscoverKey())) {
								return true;
							}
						}
					} else if (get(i).getId() == s.getId()) {
						return true;
					}
				}
			}
		} else {
			return false;
		}

		return false;
	}


	/**
	 * Returns the first index whose GN id or content id equals gnID, or -1 for a null, empty or
	 * unmatched id.
	 */
	public int getPositionByTrackId(String gnID){
		if(gnID == null || gnID.equals("")){
			return -1;
		}

		for (int i=0;i<size();i++){
			Song s = get(i);
			String songGNId = s.getGNId();
			String songContentId = s.getContentId();

			if(gnID.equals(songGNId) || gnID.equals(songContentId)){
				return i;
			}
		}

		return -1;
	}

	/**
	 * Both arrays follow the current list order, one entry per song.
	 */
	public String[] getGNIds(){
		String[] ids = new String[size()];
		int i=0;
		for (Song s : this){
			ids[i] = s.getGNId();
			i++;
		}

		return ids;
	}

	public String[] getAlbumArtLookupKeys(){
		String[] ids = new String[size()];
		int i=0;
		for (Song s : this){
			ids[i] = s.getAlbumArtLookupKey();
			i++;
		}

		return ids;
	}

	/**
	 * Draws songs at random without replacement from a copy of mOriginal. The now-playing song is
	 * read from the current list, moved to the front, and its index reset to 0.
	 */
	private void setShuffledList()
	{
		int nSongs = mOriginal.size();

		if (mShuffleMode && nSongs > 0)
		{
			Vector<Song> from = new Vector<Song>(mOriginal);

			mShuffled = new Vector<Song>(nSongs);

			int index;
			while (from.size() > 0)
			{
				index = mRandom.nextInt(from.size());
				mShuffled.add(from.get(index));
				from.removeElementAt(index);
			}

			if ((nowPlayingIndex < size()) && 
					(nowPlayingIndex >= 0))
			{
				Song nowPlaying = get(nowPlayingIndex);
				mShuffled.remove(nowPlaying);
				mShuffled.add(0, nowPlaying);
				this.nowPlayingIndex = 0;
			}
		}
		else
			mShuffled = mOriginal;
	}

	/**
	 * Flips shuffle mode, then rebuilds all three views in order.
	 */
	public boolean toggleShuffled()
	{
		this.mShuffleMode = !mShuffleMode;
		// The now-playing song keeps its index pointing at it in the new order.
		Song nowPlaying = ((nowPlayingIndex < size()) && (nowPlayingIndex >= 0)) ? get(nowPlayingIndex) : null;
		setOriginalList();
		setShuffledList();
		setFilteredList();
		setList(mFiltered);
		if (nowPlaying != null)
			nowPlayingIndex = indexOf(nowPlaying);

		return mShuffleMode;
	}

	/**
	 * Sets shuffle mode and always returns true; it permutes the current contents rather than
	 * mOriginal and leaves mShuffled and mFiltered unchanged. If get rejects nowPlayingIndex,
	 * nowPlaying stays null and no song is pinned to the front.
	 */
	public boolean shuffle()
	{
		mShuffleMode = true;

		int nSongs = size();

		if (mShuffleMode && nSongs > 0)
		{
			Song nowPlaying = null;
			try {
				nowPlaying = get(nowPlayingIndex);
			} catch (Exception e) { }

			Vector<Song> from = new Vector<Song>(this);
			Vector<Song> into = new Vector<Song>(nSongs);

			int index;
			while (from.size() > 0)
			{
				index = mRandom.nextInt(from.size());
				into.add(from.get(index));
				from.removeElementAt(index);
			}

			if (nowPlaying != null && (nowPlayingIndex < nSongs) && 
					(nowPlayingIndex >= 0))
			{
				into.remove(nowPlaying);
				into.add(0, nowPlaying);
				this.nowPlayingIndex = 0;
			}
			setList(into);
		}
		return mShuffleMode;
	}

	public boolean isShuffled()
	{
		return mShuffleMode;
	}
}
