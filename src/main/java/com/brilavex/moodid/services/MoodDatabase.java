package com.brilavex.moodid.services;

import android.net.Uri;
import android.provider.BaseColumns;

final public class MoodDatabase
{
	/**
	 * Every URI in both nested classes is built from this value, so it must match the authority
	 * the provider answers to or the content resolver cannot route the requests.
	 */
	public static final String AUTHORITY = "com.brilavex.moodid";
	
	/**
	 * Private so the class cannot be instantiated; its members are all static.
	 */
	private MoodDatabase()
	{
		
	}
	
	/**
	 * Column names for song rows plus the URIs for listing, counting, searching and filtering
	 * them.
	 */
	public static final class Songs
	implements BaseColumns
	{
		public static final String ARTISTTYPE_ID = "artisttype_id";
		public static final String ERA_ID = "era_id";
		public static final String ORIGIN_ID = "origin_id";
		public static final String GENRE_ID = "genre_id";
		public static final String GENREL1_ID = "genreli_id";
		public static final String GENREL2_ID = "genrelii_id";
		public static final String GENREL3_ID = "genreliii_id";
		public static final String TEMPO_ID = "tempo_id";
		public static final String MOOD_ID = "mood_id";
		public static final String ARTIST_ID = "artist_id";
		public static final String TITLE = "title";
		public static final String ARTIST = "artist";
		public static final String ALBUM = "album";
		public static final String MEDIA_URI = "media_uri";
		public static final String ANDROID_MEDIA_ID = "android_media_id";
		public static final String DURATION = "duration";
		public static final String FINGERPRINTED = "fingerprinted";
		public static final String LAST_UPDATE_TIME = "last_updated";
		public static final String GN_ID = "gn_id";
		public static final String COVERART_ID = "coverart_id";
		public static final String COVERART_LOOKUP_KEY = "coverart_lookup_key";
	
		public static final String TOTAL = "total";
		public static final String AVAILABLE = "available";
		
		/**
		 * The dir type describes a set of rows and the item type describes a single row, following
		 * Android's cursor MIME convention.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.brilavex.moodid.song";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.brilavex.moodid.song";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/songs");
		public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/songs/search");
		public static final Uri CONTENT_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/songs/count");
		public static final Uri SEARCH_MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/songs/bymediauri");
		public static final Uri SEARCH_MEDIA_URI_COUNT = Uri.parse("content://" + AUTHORITY + "/songs/countbymediauri");
		public static final Uri SEARCH_ANDROID_ID = Uri.parse("content://" + AUTHORITY + "/songs/byandroidid");
		public static final Uri SEARCH_ANDROID_ID_COUNT = Uri.parse("content://" + AUTHORITY + "/songs/countbyandroidid");
		
		public static final Uri SEARCH_MOOD_ID_COUNT = Uri.parse("content://" + AUTHORITY + "/songs/countbymoodid");
		
		/**
		 * One "available" URI exists for each id column: mood, tempo, era, origin, artist type,
		 * and genre at four levels (base and L1 to L3), nine in all.
		 */
		public static final Uri AVAILABLE_MOODID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availablemoodid");
		
		public static final Uri AVAILABLE_TEMPOID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availabletempoid");
		
		public static final Uri AVAILABLE_GENREID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availablegenreid");
		public static final Uri AVAILABLE_GENREIDL1_URI = Uri.parse("content://" + AUTHORITY + "/songs/availablegenreidl1");
		public static final Uri AVAILABLE_GENREIDL2_URI = Uri.parse("content://" + AUTHORITY + "/songs/availablegenreidl2");
		public static final Uri AVAILABLE_GENREIDL3_URI = Uri.parse("content://" + AUTHORITY + "/songs/availablegenreidl3");
		
		public static final Uri AVAILABLE_ERAID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availableeraid");
		
		public static final Uri AVAILABLE_ORIGINID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availableoriginid");
		
		public static final Uri AVAILABLE_ARTISTTYPEID_URI = Uri.parse("content://" + AUTHORITY + "/songs/availableartisttypeid");
		
		/**
		 * Seven filter URIs follow, covering mood, tempo, genre, era, origin, artist type and
		 * artist; genre has a single filter here, not one per level.
		 */
		public static final Uri SEARCH_MOODID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filtermoodid");
		
		public static final Uri SEARCH_TEMPOID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filtertempoid");
		
		public static final Uri SEARCH_GENREID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filtergenreid");
		
		public static final Uri SEARCH_ERAID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filtereraid");
		
		public static final Uri SEARCH_ORIGINID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filteroriginid");
		
		public static final Uri SEARCH_ARTISTTYPEID_URI = Uri.parse("content://" + AUTHORITY + "/songs/filterartisttypeid");
		
		public static final Uri SEARCH_ARTIST_URI = Uri.parse("content://" + AUTHORITY + "/songs/filterartist");

		/**
		 * Evaluates to "android_media_id ASC", a ready-made ORDER BY fragment.
		 */
		public static final String DEFAULT_SORT_ORDER = ANDROID_MEDIA_ID + " ASC";
	
	}
	
	/**
	 * Column names and URIs for cover-art rows; the base, search and count paths mirror those of
	 * Songs under /coverart.
	 */
	public static final class CoverArt
	implements BaseColumns
	{
		public static final String THUMBNAIL_URI = "thumbnail_uri";
		public static final String MEDIA_URI = "media_uri";
		
		/**
		 * Unlike Songs, the sort column is written as a literal string rather than built from a
		 * constant.
		 */
		public static final String DEFAULT_SORT_ORDER = "_ID ASC";
		
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.brilavex.moodid.coverart";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.brilavex.moodid.coverart";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/coverart");
		public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/coverart/search");
		public static final Uri CONTENT_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/coverart/count");
	}
}
