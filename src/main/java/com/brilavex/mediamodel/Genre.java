package com.brilavex.mediamodel;

import android.annotation.SuppressLint;

import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.utils.OurLogger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A Genre holds only an ID; its name is resolved live through the mood service.
 */
@SuppressLint("UseSparseArrays")
public class Genre
{
	private static final boolean DEBUG = false;

	private static String TAG = "Genre";

	/**
	 * Canonical instances per ID, held weakly so that unused genres can still be collected.
	 */
	private static HashMap<Integer, WeakReference<Genre>> cache = new HashMap<Integer, WeakReference<Genre>>();

	private int mId;

	public static synchronized Genre getGenreForId(int id)
	{
		WeakReference<Genre> genreRef = cache.get(id);
		Genre genre = null;

		if (genreRef != null)
		{
			genre = genreRef.get();
		}

		// Either the ID was never seen, or its instance was collected; a new instance replaces the
		// stale reference.
		if (genre == null)
		{
			genre = new Genre();
			cache.put(id, new WeakReference<Genre>(genre));
			genre.setId(id);
		}

		return genre;
	}

	@Override
	public void finalize() throws Throwable
	{
		// Removes the entry for this ID when the instance is finalized, unless it already holds a
		// newer live instance. The cache is shared with getGenreForId, so both lock the class.
		synchronized (Genre.class)
		{
			WeakReference<Genre> genreRef = cache.get(getId());
			if (genreRef != null && genreRef.get() == null)
				cache.remove(getId());
		}
		super.finalize();
	}

	private Genre()
	{
	}

	private void setId(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}

	public String getName()
	{
		MoodMachineService moodMachineService = MoodIDController.getInstance()
		    .getMoodService();

		if (moodMachineService != null)
			return moodMachineService.genreIDToDisplayString(getId());
		else
			return "";
	}

	/**
	 * Equality compares display names without regard to case, so two IDs with the same name are
	 * equal; when the service is absent every name is "" and all genres compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		int Id1 = this.hashCode();
		int Id2 = (obj == null) ? 0 : obj.hashCode();

		if ((obj instanceof Genre)
		    && (getName().equalsIgnoreCase(((Genre) obj).getName())))
		{
			OurLogger.info(TAG, "EQUAL");
			return true;
		}
		else
		{
			OurLogger.info(TAG, "NOT EQUAL");
			return false;
		}
	}

	/**
	 * The hash comes from the UTF-8 bytes of the case-folded name, folded as hash*31+byte starting
	 * at 7, so names that equals() matches regardless of case hash alike; "A" and "a" give
	 * 7*31+97=314.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;

		// Each character is folded the way equalsIgnoreCase compares it.
		char[] folded = getName().toCharArray();
		for (int i = 0; i < folded.length; i++)
			folded[i] = Character.toLowerCase(Character.toUpperCase(folded[i]));
		String genre = new String(folded);
		try
		{
			byte[] name_byte = genre.getBytes("UTF-8");

			for (int i = 0; i < name_byte.length; i++)
				hash = hash * 31 + name_byte[i];

			OurLogger.debug(TAG, "Genre: " + genre + " HashCode: " + hash);
		} catch (UnsupportedEncodingException e)
		{
			OurLogger.error(TAG, "Unsupported Encoding.", e);
			return 0;
		}
		return hash;
	}

}
