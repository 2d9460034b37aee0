/*
 * Holds the fields of one media item: IDs, URI, length, title, author, origin and discovery flags.
 * The genre is kept as a shared Genre object looked up by ID, so items with the same genre ID
 * share one instance while any of them holds it.
 */
package com.brilavex.mediamodel;

public class Media
{
	private int mId;
	private Genre mGenre;
	private int mLengthInMilli;
	private String mUri;
	private String mGNId;
	private String discoverKey;

	protected String mTitle;
	protected String mAuthor;
	protected String mOrigin;

	private boolean isDiscover = false;
	
	public void setDiscoverKey(String value)
	{
		discoverKey = value;
	}
	
	public void setIsDiscover(boolean value)
	{
		isDiscover = value;
	}
	
	public String getDiscoverKey()
	{
		return discoverKey;
	}
	
	public boolean isDiscover()
	{
		return isDiscover;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public String getGNId()
	{
		return mGNId;
	}

	public void setGNId(String gnId)
	{
		mGNId = gnId;
	}

	public String getMediaUri()
	{
		return mUri;
	}

	public void setMediaUri(String uri)
	{
		mUri = uri;
	}

	public int getLengthInMilli()
	{
		return mLengthInMilli;
	}

	public void setLengthInMilli(int lengthInMilli)
	{
		mLengthInMilli = lengthInMilli;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getOrigin()
	{
		return mOrigin;
	}

	public void setOrigin(String origin)
	{
		mOrigin = origin;
	}

	public String getAuthor()
	{
		return mAuthor;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}

	/**
	 * Goes through the Genre cache instead of creating a new object, so equal IDs reuse a live
	 * instance.
	 */
	public void setGenreId(int id)
	{
		mGenre = Genre.getGenreForId(id);
	}

	public Genre getGenre()
	{
		return mGenre;
	}

	/**
	 * Returns 0 when no genre has been set.
	 */
	public int getGenreId()
	{
		return mGenre != null ? mGenre.getId() : 0;
	}

	public String getGenreName()
	{
		// Returns null when no genre has been set, and otherwise the name Genre resolves, which is
		// empty while no mood service is available.
		return mGenre != null ? mGenre.getName() : null;
	}
}
