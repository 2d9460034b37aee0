/*
 * Stores album cover images as files under an albumthumbs folder on external storage, one per
 * numeric album id, and turns a lookup key into such an id to return a scaled thumbnail or the
 * full image. coverArtSetup must run before the loaders: it decodes the default bitmaps returned
 * whenever no cover can be produced and creates the decode options they pass to BitmapFactory.
 * Thumbnails stay in a static in-memory map until releaseThumbnailCache. A track-id map and an
 * artist-plus-album hash map are also static, and only the hash map is written to disk by saveData
 * and read back by initData.
 */
package com.brilavex.mediamodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;

import com.brilavex.habumusic.R;
import com.brilavex.utils.OurLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class CoverArt
{
	protected static final String TAG = "CoverArt";	
	protected static boolean DEBUG = false;
	
	/**
	 * Box that thumbnails are fitted into; coverArtSetup replaces these defaults with the default
	 * small image's size, so real and default thumbnails match.
	 */
	public static int THUMBNAIL_WIDTH = 90;
	public static int THUMBNAIL_HEIGHT = 90;

	// Default album art for when we're otherwise unable to display
	public static Bitmap DEFAULT_SMALL_IMAGE = null;
	public static Bitmap DEFAULT_LARGE_IMAGE = null;
	private static Context mContext = null;
	
	/**
	 * Keyed by album id; entries are added only by getAlbumArtSmall and removed only by
	 * releaseThumbnailCache.
	 */
	private static Map<Long, Bitmap> thumbnailCache = new HashMap<Long, Bitmap>();
	/**
	 * Filled only by the four-argument setAlbumArtwork and never saved, so it is empty after each
	 * restart.
	 */
	private static Map<String, Long> trackIdToAlbumIdMap = new HashMap<String, Long>();
	/**
	 * Keyed by String.hashCode of the trimmed artist and album joined together, so two pairs with
	 * the same hash share one entry.
	 */
	private static Map<Integer, Long> artistAlbumHashToAlbumIdMap = new HashMap<Integer, Long>();
	
	private static BitmapFactory.Options mSmallImageBitmapOptions = null;
	private static BitmapFactory.Options mLargeImageBitmapOptions = null;
	
	public static BitmapFactory.Options getSmallImageBitmapOptions()
	{
		return mSmallImageBitmapOptions;
	}
	
	public static BitmapFactory.Options getLargeImageBitmapOptions()
	{
		return mLargeImageBitmapOptions;
	}
	
	/**
	 * Compares references, so only the shared default objects count, not a separately decoded copy
	 * of the same picture.
	 */
	public static boolean isDefault(Bitmap bm)
	{
		return bm == DEFAULT_LARGE_IMAGE || bm == DEFAULT_SMALL_IMAGE;
	}

	public static void coverArtSetup(Context context)
	{
		mContext = context;
		DEFAULT_SMALL_IMAGE = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_albumart_small);
		DEFAULT_LARGE_IMAGE = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_albumart_large);
		
		if (DEFAULT_SMALL_IMAGE != null)
		{
			THUMBNAIL_WIDTH = DEFAULT_SMALL_IMAGE.getWidth();
			THUMBNAIL_HEIGHT = DEFAULT_SMALL_IMAGE.getHeight();
		}
		
		mSmallImageBitmapOptions = new BitmapFactory.Options();
		// RGB_565 keeps two bytes per pixel and no alpha.
		mSmallImageBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		mLargeImageBitmapOptions = new BitmapFactory.Options();
		mLargeImageBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	/**
	 * Replaces the hash map only when the file decodes to a HashMap; a missing or empty file or
	 * any read error leaves the current map as it is.
	 */
	public static void initData()
	{
		// Attempt to deserialize the data
		String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/hashToAlbumIDs";
		File file = new File(filename);
		if (file.exists() && file.length() > 0)
		{
			try (FileInputStream fis = new FileInputStream(file))
			{
				// The file sits on shared storage, so only the classes of the saved
				// HashMap<Integer, Long> are read from it.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// Number must be allowed because Integer and Long extend it and
						// serialization resolves the superclass too; any other class throws, and
						// the empty catch ends the read.
						if (!Arrays.asList(HashMap.class.getName(), Integer.class.getName(), Long.class.getName(), Number.class.getName()).contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "not part of the saved map");
						return super.resolveClass(desc);
					}
				};
				Object data = ois.readObject();
				if (data instanceof HashMap<?, ?>)
				{
					artistAlbumHashToAlbumIdMap = (HashMap<Integer, Long>) data;
				}
				ois.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * The old file is deleted first and ensureFileExists recreates it; if that fails nothing is
	 * written, and write errors are only logged.
	 */
	public static void saveData()
	{
		// Serializes the file
		String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/hashToAlbumIDs";
		File file = new File(filename);
		if (file.exists() && file.length() > 0)
		{
			file.delete();
		}
		if (ensureFileExists(filename))
		{
			try (FileOutputStream fos = new FileOutputStream(file))
			{
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(artistAlbumHashToAlbumIdMap);
				oos.close();
			}
			catch (Exception e)
			{
				OurLogger.error(TAG, "error saving " + filename, e);
			}
		}
	}

	public static void releaseThumbnailCache()
	{
		thumbnailCache.clear();
	}

	public static void setAlbumIdForArtistAndAlbum(String artistName, String albumName, long albumID)
	{
		// Trimming comes before joining, so artist "AB" with album "" and artist "A " with album "
		// B" both give "AB" and the same key.
		String artistAlbum = artistName.trim() + albumName.trim();
		int hashCode = artistAlbum.hashCode();
		artistAlbumHashToAlbumIdMap.put(hashCode, albumID);
	}
	
	public static long getAlbumIdFromArtistAndAlbum(String artistName, String albumName)
	{
		String artistAlbum = artistName.trim() + albumName.trim();
		int hashCode = artistAlbum.hashCode();
		Long albumId = artistAlbumHashToAlbumIdMap.get(hashCode);
		if (albumId != null)
		{
			return albumId.longValue();
		}
		else
		{
			// -1 means no match, the same value lookupKeyToAlbumId returns.
			return -1;
		}
	}

	/**
	 * A key that parses as a long is always taken as an album id, so the track map is consulted
	 * only for non-numeric keys; -1 if neither works.
	 */
	protected static long lookupKeyToAlbumId(String lookupKey)
	{
		long albumid = -1;
		try
		{
			albumid = Long.valueOf(lookupKey); //try to parse it as an album id
		}
		catch (Exception e)
		{
			Long trackToAlbum = trackIdToAlbumIdMap.get(lookupKey); //try to get it as a trackId
			if (trackToAlbum != null)
			{
				albumid = trackToAlbum;
			}
		}
		return albumid;
	}
	
	public static Bitmap getAlbumArtSmall(String lookupKey)
	{
		return getAlbumArtSmall(lookupKey, false);
	}
	
	/**
	 * Order: default for unknown ids, then the memory cache, then decode the file, scale it and
	 * cache the result; any failure yields DEFAULT_SMALL_IMAGE.
	 */
	public static Bitmap getAlbumArtSmall(String lookupKey, boolean fromRamCacheOnly)
	{
		Bitmap b;
		try
		{
			long album_id = lookupKeyToAlbumId(lookupKey);
			if (album_id == -1)
			{
				b = DEFAULT_SMALL_IMAGE;
			}
			else
			{
				// Check cache for album art
				b = thumbnailCache.get(album_id);
				if(b!=null) return b;
				
				// Returns without reading disk, and nothing is cached, so a later full call still
				// loads the file.
				if(fromRamCacheOnly) return DEFAULT_SMALL_IMAGE;
				
				try
				{
					String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(album_id);
					File file = new File(filename);
					if (file.exists() && file.length() > 0)
					{
						InputStream in = new FileInputStream(file);
						// Get a bitmap of the cover
						Bitmap largeBM = BitmapFactory.decodeStream(in, new Rect(-1,-1,-1,-1), mSmallImageBitmapOptions);
						in.close();

						// Resize it to the desired dimensions
						int largeW = largeBM.getWidth();
						int largeH = largeBM.getHeight();
						int thumbWidth = THUMBNAIL_WIDTH;
						int thumbHeight = THUMBNAIL_HEIGHT;

						// Keeps the aspect ratio inside the box: a 300x200 cover with a 90x90 box
						// gives thumbHeight 90*200/300 = 60, so 90x60; square covers fill the box.
						if (largeW > largeH)
						{
							thumbHeight = thumbHeight * largeH / largeW;
						}
						else if (largeH > largeW)
						{
							thumbWidth = thumbWidth * largeW / largeH;
						}

						b = Bitmap.createScaledBitmap(largeBM, thumbWidth, thumbHeight, true);
						if(b!=null)
						{
							// Stuff a thumbnailed version of the album art in the art cache
							thumbnailCache.put(album_id, b);
						}
					}

				}
				catch (FileNotFoundException e)
				{
					// Other failures, such as a null bitmap from an undecodable file, reach the
					// outer catch instead.
					b = DEFAULT_SMALL_IMAGE;
				}
			}
		}
		catch (Exception e)
		{
			b = DEFAULT_SMALL_IMAGE;
		}
		// A missing or empty file leaves b null from the cache miss, so the default is used.
		if (b == null) b = DEFAULT_SMALL_IMAGE;
		return b;
	}

	/**
	 * Decodes the file on each call; full images are never cached.
	 */
	public static Bitmap getAlbumArtLarge(String lookupKey)
	{
		Bitmap b;
		try
		{
			b =null;
			long albumid = lookupKeyToAlbumId(lookupKey);
			if (albumid == -1)
			{
				b = DEFAULT_LARGE_IMAGE;
			}
			else
			{
				try
				{
					String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(albumid);
					File file = new File(filename);
					if (file.exists() && file.length() > 0)
					{
						InputStream in = new FileInputStream(file);

						// Get a bitmap of the cover
						b = BitmapFactory.decodeStream(in, new Rect(-1,-1,-1,-1), mLargeImageBitmapOptions);
						in.close();
					}

				}
				catch (FileNotFoundException e)
				{
					b = DEFAULT_LARGE_IMAGE;
				}
			}

		}
		catch (Exception e)
		{
			b = DEFAULT_LARGE_IMAGE;
		}
		if (b == null) b = DEFAULT_LARGE_IMAGE;
		return b;
	}

	/**
	 * True when a cached thumbnail or a non-empty file exists; the file isn't decoded, so an
	 * unreadable image still counts.
	 */
	public static boolean hasAlbumArtwork(String lookupKey)
	{
		boolean result = true;

		long album_id = lookupKeyToAlbumId(lookupKey);
		if (album_id == -1)
		{
			result = false;
		}
		else
		{
			// Check cache for album art
			Bitmap b = thumbnailCache.get(album_id);
			if (b == null)
			{
				String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(album_id);
				File file = new File(filename);
				if (!file.exists() || file.length() <= 0)
				{
					result = false;
				}
			}
		}
		return result;
	}

	public static void setAlbumArtwork(Context context, byte[] data, long album_id, String trackId) {
		// Remember the album of this track so lookups by track id find the cover
		trackIdToAlbumIdMap.put(trackId, album_id);
		setAlbumArtwork(context, data, album_id);
	}

	public static void setAlbumArtwork(Context context, byte[] data, long album_id)
	{
		if (data != null)
		{
			// Save the thumbnail to cache
			String filename = Environment.getExternalStorageDirectory() + "/albumthumbs/" + String.valueOf(album_id);
			File file = new File(filename);
			// A non-empty file already present is kept, so later data for the same album never
			// replaces it.
			if (!file.exists() || file.length() <= 0)
			{
				if (ensureFileExists(filename))
				{
					try
					{
						// Save the bitmap
						OutputStream outstream = new FileOutputStream(filename);
						outstream.write(data);
						outstream.close();
					}
					catch (FileNotFoundException e)
					{
						OurLogger.error(TAG, "error creating file", e);
					}
					catch (IOException e)
					{
						OurLogger.error(TAG, "error creating file", e);
					}
				}
			}
		}
	}

	/**
	 * Returns true at once if the file exists; otherwise the first path component must exist (for
	 * "/a/b/c" that is "/a"), then missing parents are made and an empty file is created.
	 */
	private static boolean ensureFileExists(String path)
	{
		boolean result = true;
		File file = new File(path);

		if (!file.exists())
		{
			// Create parent dir
			// Search from position 1 to skip first '/'
			int secondSlash = path.indexOf('/', 1);
			// A path with no '/' after its first character has no top-level directory to check, so
			// creation is refused.
			if (secondSlash < 1)
			{
				result = false;
			}
			else
			{
				String directoryPath = path.substring(0, secondSlash);
				File directory = new File(directoryPath);
				if (!directory.exists())
				{
					// Top-level directory is missing
					result = false;
				}
				else
				{
					file.getParentFile().mkdirs();
					try
					{
						// Create a blank file
						result = file.createNewFile();
					}
					catch (IOException ioe)
					{
						OurLogger.error(TAG, "File creation failed", ioe);
						result = false;
					}
				}
			}
		}
		return result;
	}
}
