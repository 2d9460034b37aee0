/*
 * Serves a songs table and a coverart table from one SQLite database through Android's content
 * provider interface. A static UriMatcher turns each incoming URI into an integer code, and
 * getType, query, insert, update and delete each switch on that code to pick a table, a where
 * clause or a complete SQL string. DatabaseHelper opens the database, creating or upgrading the
 * schema by comparing the stored version with DATABASE_VERSION, and can keep the file in a
 * directory on external storage instead of the app's default location. The framework's call to
 * onCreate must come first, since every data method reads the helper it builds.
 */
package com.brilavex.moodid.services;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.brilavex.utils.OurLogger;

import java.io.File;
import java.util.HashMap;

/**
 * This is the main content provider for the Moodid system
 */
public class MoodProvider extends ContentProvider {

	/**
	 * Tag passed to every OurLogger call in this class, including those made inside
	 * DatabaseHelper.
	 */
	private static final String logTag = "MoodProvider";
	
	/** If set to true, the database will be stored on external storage at location moodid/moodid.sqlite */
    private static final boolean STORAGE_USE_EXTERNAL = false;
    
	
    private static final boolean LOG_DB_QUERIES = false;
    /**
     * Maps URIs under the provider's authority to the integer codes below. It is filled in the
     * static block and returns UriMatcher.NO_MATCH (-1) for any unregistered URI, which every
     * switch in this class sends to its default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Identity maps from each column name to itself, used by SQLiteQueryBuilder on the builder
     * path; a requested column that is not a key here is rejected by the builder.
     */
    private static HashMap<String, String> sSongsProjectionMap;
    private static HashMap<String, String> sCoverartProjectionMap;

    /**
     * Also written as the literal "songs" inside several raw SQL strings in query, so a rename has
     * to change both.
     */
    public static final String SONGS_TABLE_NAME = "songs";
    private static final String COVERART_TABLE_NAME = "coverart";

	/**
	 * Subdirectory made under the external storage root to hold DATABASE_NAME when external
	 * storage is in use.
	 */
	public static final String DATABASE_DIRECTORY = "moodid";
	public static final String DATABASE_NAME = "moodid.sqlite";
	
	//Note - if you change the database version, you'll need to add a migration path below
	public static final int DATABASE_VERSION = 3;

    
    /**
     * Scans the songs table for entries by their media_uri.
     */
    private static final int SONGS_SEARCH_MEDIA_URI = 15;

    /**
     * Returns the count of songs whose media_uri equals the given one
     */
    private static final int SONGS_SEARCH_MEDIA_URI_COUNT = 16;

    /**
     * Codes returned by sUriMatcher. Only their distinctness matters, since each is used as a
     * switch label. Example: a URI ending in songs/42 matches the songs/# pattern and yields
     * SONG_ID (2).
     */
    private static final int SONGS = 1;
    private static final int SONG_ID = 2;
    private static final int SONGS_COUNT = 3;
    private static final int COVERART = 4;
    private static final int COVERART_ID = 5;
    private static final int COVERART_COUNT = 6;
    private static final int COVERART_SEARCH = 7;
    private static final int SONGS_SEARCH = 8;
    private static final int SONG_MOOD_ID = 9;
    private static final int SONG_TEMPO_ID = 10;
    private static final int SONG_GENRE_ID = 11;
    private static final int SONG_ERA_ID = 12;
    private static final int SONG_ORIGIN_ID = 13;
    private static final int SONG_ARTISTTYPE_ID = 14;
    private static final int SONG_ARTIST = 29;
    private static final int SONG_AVAILABLE_MOOD = 17;
    private static final int SONG_AVAILABLE_TEMPO = 18;
    private static final int SONG_AVAILABLE_GENRE = 19;
    private static final int SONG_AVAILABLE_ERA = 20;
    private static final int SONG_AVAILABLE_ORIGIN = 21;
    private static final int SONG_AVAILABLE_ARTISTYPE = 22;
    private static final int SONGS_SEARCH_ANDROIDID = 23;
    private static final int SONGS_SEARCH_ANDROIDID_COUNT = 24;

    
	/* Tuning Query - Genre Level 1 */
    private static final int SONG_AVAILABLE_GENREL1 = 26;
    /* Tuning Query - Genre Level 2 */
    private static final int SONG_AVAILABLE_GENREL2 = 27;
    /* Tuning Query - Genre Level 3 */
    private static final int SONG_AVAILABLE_GENREL3 = 28;
    
    /* Tuning Query - mood_id */
    private static final int SONGS_MOOD_ID_COUNT = 25;


    /**
     * Built in onCreate and shared by every data method; each call asks it for a database instead
     * of keeping one in a field here.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Opens the database either through the default SQLiteOpenHelper location or from external storage.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
    	
        /** Keeps track of whether we are currently initializing the database, so recursive calls can be detected */
        private boolean mIsInitializing = false;
        
        /**
         * Whether the database is kept on external storage
         */
        private boolean mUseExternalStorage = false;
        
        /** Null, or if the database is stored on external storage, it will be a direct reference to the SQLite database */
        public static SQLiteDatabase mDatabase;
        
        /**
         * The superclass gets DATABASE_NAME and DATABASE_VERSION and drives the default location;
         * the overrides below check mUseExternalStorage, copied from STORAGE_USE_EXTERNAL, so with
         * that constant false every open goes through SQLiteOpenHelper.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mUseExternalStorage = STORAGE_USE_EXTERNAL;
        }

        /* Like SQLiteOpenHelper.getWritableDatabase(), but can open the db from external storage
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
        	
        	// Default location: the superclass opens, creates and upgrades the file, and none of
        	// the external-storage state below is touched.
        	if(!mUseExternalStorage){
        		return super.getWritableDatabase();
        	}
        	
        	//############ EXTERNAL STORAGE ONLY ##################
        	
        	//first check that external storage is mounted
        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        		//then check it is not mounted read-only 
        		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
        			throw new SQLiteDiskIOException("Cannot access external storage: mounted read only");
        		}
        	} else {
        		// Without mounted storage there is no file to open; the exception reaches the
        		// caller of query, insert, update or delete, none of which catch it around the
        		// open.
        		throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
        	}
        	
            // The shared static handle is reused only while it is open and writable; a read-only
            // handle published by getReadableDatabase falls through and is replaced below.
            if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            	
            	//----------DATABASE IS OPEN-------------
                
            	// The database is already open for business
                return mDatabase;
                
            } 
            
            // mIsInitializing is true while the open below runs, so onCreate, onUpgrade or onOpen
            // calling back into this method fails here instead of recursing.
            if (mIsInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }
            
            // success tells the finally block whether to publish db into mDatabase or to close it.
            boolean success = false;
            SQLiteDatabase db = null;
            
            try {
                
            	mIsInitializing = true;
            	
            	//---------DATA ACCESS--------------
            	
            	File externalStorage	= Environment.getExternalStorageDirectory();
            	String storage			= externalStorage.getAbsolutePath();
            	
                File moodDir           	= new File(storage, DATABASE_DIRECTORY);
    
                // The result of mkdir is ignored, so a directory that already exists is fine.
                moodDir.mkdir();
                
                // Creates the file on first use; a brand-new file reports version 0 below.
                db = SQLiteDatabase.openOrCreateDatabase(new File(moodDir.getAbsolutePath(), DATABASE_NAME), null);
            	
                int version = db.getVersion();
                if (version != DATABASE_VERSION) {
                    
                	// Creating or upgrading and stamping the new version run in one transaction,
                	// committed only if setTransactionSuccessful is reached.
                	db.beginTransaction();
                	
                    try {
                        // Example: a new file has version 0 and gets onCreate; a file stamped 2
                        // gets onUpgrade(db, 2, 3) and is then stamped 3.
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // onOpen is the superclass hook, reached only once the schema has been brought to
                // DATABASE_VERSION.
                onOpen(db);
                success = true;
                return db;
                
            } finally {
                // The flag is cleared even when opening failed, so a later call can try again.
                mIsInitializing = false;
                if (success) {
                    // A handle published earlier, such as a read-only one, is closed before the
                    // new writable one takes its place; errors while closing it are ignored.
                    if (mDatabase != null) {
                        try { mDatabase.close(); } catch (Exception e) { }
                    }
                    mDatabase = db;
                } else {
                    // On failure the half-opened database is closed and mDatabase keeps whatever
                    // it held before.
                    if (db != null) db.close();
                }
            }
        }

        /* Like SQLiteOpenHelper.getReadableDatabase(), but can open the db from external storage
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            
        	// Default location: the superclass decides between writable and read-only opening.
        	if(!mUseExternalStorage){
        		return super.getReadableDatabase();
        	}
        	
        	//############ EXTERNAL STORAGE ONLY ##################
        	
          //first check that external storage is mounted
        	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        		throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
        	} 
        	
            // Any open handle serves reads, whether or not it is writable.
            if (mDatabase != null && mDatabase.isOpen()) {
            	
            	//----------DATABASE IS OPEN-------------
            	
                // The database is already open for business
                return mDatabase;
            } 
            
            if (mIsInitializing) {
                throw new IllegalStateException("getReadableDatabase called recursively");
            }

            try {
                // A writable open is tried first because it can also create or upgrade the schema,
                // which the read-only path below cannot.
                return getWritableDatabase();
            } catch (SQLiteException e) {
                // Only SQLiteException is caught and logged; other exceptions, including the
                // IllegalStateException for recursion, propagate to the caller.
                OurLogger.error(logTag, "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):", e);
            }

            SQLiteDatabase db = null;
            try {
            	
            	mIsInitializing = true;
            	
            	File externalStorage	= Environment.getExternalStorageDirectory();
            	String storage			= externalStorage.getAbsolutePath();
            	
                File moodDir           	= new File(storage, DATABASE_DIRECTORY);
    
                moodDir.mkdir();
            	
                File targetDb 			= new File(moodDir.getAbsolutePath(), DATABASE_NAME);
                
                String path = targetDb.getAbsolutePath();
                
                // Read-only fallback: the file has to already exist at the same path the writable
                // open uses.
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                
                // Without write access the schema cannot be created or upgraded, so any version
                // mismatch, including 0 for an empty file, is raised as an error.
                if (db.getVersion() != DATABASE_VERSION) {
                    throw new SQLiteException("Can't upgrade read-only database from version " +
                            db.getVersion() + " to " + DATABASE_VERSION + ": " + path);
                }
                onOpen(db);
                OurLogger.warn(logTag, "Opened " + DATABASE_NAME + " in read-only mode");
                
                // Published so the next read reuses it; a later getWritableDatabase sees it is
                // read-only and replaces it.
                mDatabase = db;
                return mDatabase;
                
            } finally {
                mIsInitializing = false;
                // db differs from mDatabase only when an exception came after openDatabase, so
                // only that failed handle is closed here.
                if (db != null && db != mDatabase) db.close();
            }
        }
        
        /* Like SQLiteOpenHelper.close(), but also closes a database opened from external storage
         */
        @Override
        public synchronized void close() {
        	
        	// The superclass closes the default-location database; the external handle is static,
        	// so closing and nulling it here affects every DatabaseHelper instance and makes the
        	// next open start fresh.
        	super.close();
        	
        	if(mUseExternalStorage){
	            if (mDatabase != null && mDatabase.isOpen()) {
	            	mDatabase.close();
	                mDatabase = null;
	            }
        	}
        }
        
        /**
         * Creates both tables in a new database, called by the superclass on the default path and
         * by getWritableDatabase when the external file reports version 0. Declaring _id INTEGER
         * PRIMARY KEY makes it SQLite's rowid, which is the value insert returns and appends to
         * the content URI.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            
        	//songs table
        	db.execSQL(			"CREATE TABLE " 	+ SONGS_TABLE_NAME + " (" +
        			"_id INTEGER PRIMARY KEY," +
        			"title TEXT," +
        			"artist TEXT," +
        			"artist_idINTEGER," +
        			"album TEXT," +
        			"mood_id INTEGER," +
        			"tempo_id INTEGER," +
					"genre_id INTEGER," +
					"genreli_id INTEGER," +
					"genrelii_id INTEGER," +
					"genreliii_id INTEGER," +
					"era_id INTEGER," +
					"origin_id INTEGER," +
					"artisttype_id INTEGER," +
					"media_uri TEXT," +
					"coverart_lookup_key TEXT," +
					"coverart_id INTEGER," +
					"last_updated INTEGER," +
					"available INTEGER," +
					"fingerprinted INTEGER," +
					"android_media_id INTEGER," +
					"duration INTEGER," +
					"gn_id TEXT" +
        					
        					");");
        	
        	
        	//coverart table
        	db.execSQL("CREATE TABLE " + COVERART_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "media_uri TEXT,"
                    + "thumbnail_uri TEXT"
                    + ");");
        	
        }

        /**
         * Any stored version below 3 drops both tables and recreates them, so existing song and
         * cover art rows are lost; a stored version of 3 or more passes through with no change.
         * Example: upgrading from 2 runs the block, upgrading from 3 does nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Older versions are dropped and recreated
            if (oldVersion < 3) {
            	
            	// The drops and creates share one transaction, so a failing statement leaves the
            	// old tables in place.
            	db.beginTransaction();
            	
            	try {
                // DROP TABLE has no IF EXISTS, so a missing table raises SQLException, which the
                // catch below logs.
                db.execSQL("DROP TABLE " + SONGS_TABLE_NAME);
            	db.execSQL(			"CREATE TABLE " 	+ SONGS_TABLE_NAME + " (" +
            			"_id INTEGER PRIMARY KEY," +
            			"title TEXT," +
            			"artist TEXT," +
            			"album TEXT," +
            			"mood_id INTEGER," +
            			"tempo_id INTEGER," +
						"genre_id INTEGER," +
						"genreli_id INTEGER," +
						"genrelii_id INTEGER," +
						"genreliii_id INTEGER," +
						"era_id INTEGER," +
						"origin_id INTEGER," +
						"artisttype_id INTEGER," +
						"media_uri TEXT," +
						"coverart_lookup_key TEXT," +
						"coverart_id INTEGER," +
						"last_updated INTEGER," +
						"available INTEGER," +
						"fingerprinted INTEGER," +
						"android_media_id INTEGER," +
						"duration INTEGER," +
						"gn_id TEXT" +
            					
            					");");
            	
            	
                db.execSQL("DROP TABLE " + COVERART_TABLE_NAME);
            	db.execSQL("CREATE TABLE " + COVERART_TABLE_NAME + " ("
	                    + "_id INTEGER PRIMARY KEY,"
	                    + "media_uri TEXT,"
	                    + "thumbnail_uri TEXT"
	                    + ");");
                
                db.setTransactionSuccessful();
                
            	} catch (SQLException ex) {
            		
            		// The failure is logged and not rethrown, so the caller of onUpgrade does not
            		// see it.
            		OurLogger.error(logTag, "Could not upgrade database from version " + oldVersion + " to version " + newVersion, ex);
                    return;
                }
                finally {
                	// Runs on both paths; without setTransactionSuccessful the transaction rolls
                	// back.
                	db.endTransaction();
                }
            }
        }
    }

    /**
     * Builds the helper only; no database file is opened until the first query, insert, update or
     * delete asks for one.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return (mOpenHelper == null) ? false : true;
    }

    /**
     * Single-row URIs (songs/# and coverart/#) get the cursor.item type, every other songs or
     * coverart code gets the cursor.dir type, including count URIs that return a single row.
     * Example: songs/countbymoodid/5 yields the songs dir type.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case SONGS:
        case SONG_ORIGIN_ID:
        case SONG_ERA_ID:
        case SONG_GENRE_ID:
        case SONG_TEMPO_ID:
        case SONG_MOOD_ID:
        case SONG_ARTISTTYPE_ID:
        case SONGS_SEARCH:
        case SONGS_COUNT:
        case SONGS_MOOD_ID_COUNT:
        case SONG_ARTIST:
        case SONG_AVAILABLE_MOOD:
        case SONG_AVAILABLE_TEMPO:
        case SONG_AVAILABLE_GENRE:
        case SONG_AVAILABLE_GENREL1:
        case SONG_AVAILABLE_GENREL2:
        case SONG_AVAILABLE_GENREL3:
        case SONG_AVAILABLE_ERA:
        case SONG_AVAILABLE_ORIGIN:
        case SONG_AVAILABLE_ARTISTYPE:
        case SONGS_SEARCH_MEDIA_URI:
        case SONGS_SEARCH_MEDIA_URI_COUNT:
        case SONGS_SEARCH_ANDROIDID:
        case SONGS_SEARCH_ANDROIDID_COUNT:
            return "vnd.android.cursor.dir/vnd.brilavex.moodid.song";

        case SONG_ID:
            return "vnd.android.cursor.item/vnd.brilavex.moodid.song";

        case COVERART_COUNT:
        case COVERART_SEARCH:
        case COVERART:
            return "vnd.android.cursor.dir/vnd.brilavex.moodid.coverart";

        case COVERART_ID:
            return "vnd.android.cursor.item/vnd.brilavex.moodid.coverart";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The whole-table URIs pass the caller's selection straight to SQLite, while the ID URIs
     * prepend _id=<id> and AND the caller's selection in parentheses. Search, count and filter
     * codes are not handled and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        OurLogger.info(logTag, "delete() deleting: " + uri + ", selection: " + selection);
        // The database is opened before the URI is checked, so even an unknown URI opens it first.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        switch (sUriMatcher.match(uri)) {
        case SONGS:
            count = db.delete(SONGS_TABLE_NAME, selection, selectionArgs);
            break;

        case SONG_ID:
            // Segment 1 is the digits matched by songs/#. Example: songs/7 with selection
            // "artist=?" deletes where _id=7 AND (artist=?), with selectionArgs binding the ?.
            String songId = uri.getPathSegments().get(1);
            count = db.delete(SONGS_TABLE_NAME, "_id=" + songId
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            break;

        case COVERART:
            count = db.delete(COVERART_TABLE_NAME, selection, selectionArgs);
            break;

        case COVERART_ID:
            String coverartId = uri.getPathSegments().get(1);
            count = db.delete(COVERART_TABLE_NAME, "_id=" + coverartId
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Every absent songs or coverart column is filled with a default, so a row inserted here has
     * no NULL in those columns: empty strings for text, 0 for numbers and the current time in
     * milliseconds for last_updated. The new row's URI is the table's CONTENT_URI from
     * MoodDatabase with the returned row ID appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        
    	ContentValues values;
        // Read once per call and used only as the default for last_updated.
        Long now = Long.valueOf(System.currentTimeMillis());
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String tableName;
        Uri contentUri;
        String nullColumnHack;

        switch (sUriMatcher.match(uri)) {
        case SONGS:
        case SONGS_SEARCH_MEDIA_URI:
            tableName = SONGS_TABLE_NAME;
            // nullColumnHack names the column SQLite may set to NULL when values is empty; after
            // the defaults below values is never empty.
            nullColumnHack = "title";
            contentUri = MoodDatabase.Songs.CONTENT_URI;

            if (initialValues != null) {
                // The caller's ContentValues is copied, so adding defaults leaves the object
                // passed in unchanged.
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Make sure that the fields are all set
            if (values.containsKey("title") == false) {
                values.put("title", "");
            }

            if (values.containsKey("artist") == false) {
                values.put("artist", "");
            }

            if (values.containsKey("album") == false) {
                values.put("album", "");
            }

            if (values.containsKey("artist") == false) {
                values.put("artist", "");
            }


			if (values.containsKey("mood_id") == false) {
				// 0 serves as the "no value" id: the available* counts in query skip rows whose
				// column is 0.
				values.put("mood_id", 0);
			}


			if (values.containsKey("tempo_id") == false) {
				values.put("tempo_id", 0);
			}



			if (values.containsKey("genre_id") == false) {
				values.put("genre_id", 0);
			}

			if (values.containsKey("genreli_id") == false) {
				values.put("genreli_id", 0);
			}
			if (values.containsKey("genrelii_id") == false) {
				values.put("genrelii_id", 0);
			}
			if (values.containsKey("genreliii_id") == false) {
				values.put("genreliii_id", 0);
			}


			if (values.containsKey("era_id") == false) {
				values.put("era_id", 0);
			}

			if (values.containsKey("origin_id") == false) {
				values.put("origin_id", 0);
			}

			if (values.containsKey("artisttype_id") == false) {
				values.put("artisttype_id", 0);
			}

			if (values.containsKey("media_uri") == false) {
				values.put("media_uri", "");
			}

			if (values.containsKey("coverart_lookup_key") == false) {
				values.put("coverart_lookup_key", "");
			}

			if (values.containsKey("coverart_id") == false) {
				values.put("coverart_id", 0);
			}

			if (values.containsKey("last_updated") == false) {
				// Example: inserting only title and media_uri stores last_updated as the
				// millisecond time read at the start of this call.
				values.put("last_updated", now);
			}

			if (values.containsKey("available") == false) {
				values.put("available", 0);
			}

			if (values.containsKey("fingerprinted") == false) {
				values.put("fingerprinted", 0);
			}
			if (values.containsKey("android_media_id") == false) {
				values.put("android_media_id", 0);
			}
			if (values.containsKey("duration") == false) {
				values.put("duration", 0);
			}

			if (values.containsKey("gn_id") == false) {
				values.put("gn_id", "");
			}

            break;

        // Only the plain coverart URI inserts cover art; coverart/# and the other coverart codes
        // reach the default branch.
        case COVERART:
            tableName = COVERART_TABLE_NAME;
            nullColumnHack = "media_uri";
            contentUri = MoodDatabase.CoverArt.CONTENT_URI;

            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Make sure that the fields are all set
            if (values.containsKey("media_uri") == false) {
                values.put("media_uri", "");
            }

            if (values.containsKey("thumbnail_uri") == false) {
                values.put("thumbnail_uri", "");
            }

            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row ID becomes a result.
        long rowId = db.insert(tableName, nullColumnHack, values);
        if (rowId > 0) {
            // Example: row 42 yields CONTENT_URI/42, and observers of that row URI are notified
            // rather than observers of the request URI.
            Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        // A failed insert is raised as an SQLException instead of returning null.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Each code either configures qb with a table, projection map and optional extra where, or
     * sets queryStr to a complete SQL statement. When queryStr is non-empty it runs through
     * rawQuery with selectionArgs, and the caller's projection and sort order are not used;
     * otherwise qb combines the caller's arguments with its settings. A failed query is logged and
     * null returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Empty means the builder path; any case that assigns this switches the call to rawQuery.
        String queryStr = "";
        
        // Either build a raw SQL string or configure the query builder
        int uriSwitch = sUriMatcher.match(uri);
        switch (uriSwitch) {
        case SONGS:
            qb.setTables(SONGS_TABLE_NAME);
            qb.setProjectionMap(sSongsProjectionMap);
            break;

        case SONGS_COUNT:
            queryStr = "SELECT count(*) FROM " + SONGS_TABLE_NAME;

            // The caller's selection is appended verbatim after WHERE and its ? marks bind to
            // selectionArgs. Example: selection "available=?" with args {"1"} counts songs whose
            // available column is 1.
            if ((selection != null) && (selection.length() > 0)) {
                queryStr += " WHERE " + selection;
            }
            break;

           /*
            * Search songs, by artist and/or title ONLY
            */
        case SONGS_SEARCH:
          {
            
        	qb.setTables(SONGS_TABLE_NAME);
	            qb.setProjectionMap(sSongsProjectionMap);
	            
	            String searchCriteria = uri.getLastPathSegment();
	
	            if (searchCriteria != null) {
	
	                // The caller's selection, if any, is wrapped in parentheses and ANDed after
	                // the search clause; an empty or null one becomes an empty suffix.
	                if ((selection != null) && (selection.length() > 0)) {
	                    selection = " AND (" + selection + ')';
	                } else {
	                    selection = "";
	                }
	                              
	                // The search clause comes first, so its two pattern values go to the front of
	                // selectionArgs to line up with its two ? marks. Example: "love" with
	                // selection "available=?" and args {"1"} gives "(title LIKE ?  OR artist LIKE
	                // ?) AND (available=?)" with args {"%love%","%love%","1"}.
	                selection = "(title LIKE ?  OR artist LIKE ?)" + selection;
	                // addBeforeArray prepends, so the second call pushes the first value to index
	                // 1; both values are identical, so their order does not matter.
	                selectionArgs = addBeforeArray(selectionArgs, "%" + searchCriteria + "%");
	                selectionArgs = addBeforeArray(selectionArgs, "%" + searchCriteria + "%");
	                	                
	            }
	
	
        }
            break;
        case SONG_AVAILABLE_MOOD:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Returns one row per distinct nonzero mood_id with its song count in the total
        	// column. Example: three songs with mood 4 and one with mood 0 give a single row,
        	// total=3 and mood_id=4. Because queryStr is set, the qb settings above are not used.
        	queryStr = "SELECT count(*) as total, mood_id from songs WHERE mood_id != 0 GROUP BY mood_id";
        	break;        

        case SONG_AVAILABLE_ARTISTYPE:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Same counting pattern as the mood case, grouped by artisttype_id.
        	queryStr = "SELECT count(*) as total, artisttype_id from songs WHERE artisttype_id != 0 GROUP BY artisttype_id";
        	break;        

        case SONG_AVAILABLE_TEMPO:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Same counting pattern, grouped by tempo_id.
        	queryStr = "SELECT count(*) as total, tempo_id from songs WHERE tempo_id != 0 GROUP BY tempo_id";
        	
        	break;        
        case SONG_AVAILABLE_ERA:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Same counting pattern, grouped by era_id.
        	queryStr = "SELECT count(*) as total, era_id from songs WHERE era_id != 0 GROUP BY era_id";
        	
        	break;        
        case SONG_AVAILABLE_ORIGIN:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Same counting pattern, grouped by origin_id.
        	queryStr = "SELECT count(*) as total, origin_id from songs WHERE origin_id != 0 GROUP BY origin_id";
        	
        	break;        
        case SONG_AVAILABLE_GENRE:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Grouped by genre_id only; the three level columns come from some row in each group,
        	// since SQLite allows bare columns next to an aggregate.
        	queryStr = "SELECT count(*) as total, " +
        			"genreli_id," +
        			"genrelii_id," +
        			"genreliii_id," +
        			"genre_id" +
        			" from songs WHERE genre_id != 0 GROUP BY genre_id";
        	
        	break;        
        case SONG_AVAILABLE_GENREL1:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Top of the genre levels: one row per nonzero genreli_id across the whole table.
        	queryStr = "SELECT count(*) as total, " +
        			"genreli_id," +
        			"genrelii_id," +
        			"genreliii_id," +
        			"genre_id" +
        			" from songs WHERE genreli_id != 0 GROUP BY genreli_id";
        	
        	break;        
        case SONG_AVAILABLE_GENREL2:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Second level, limited to songs under the parent genreli_id given by the # segment.
        	// Example: availablegenreidl2/12 counts songs per nonzero genrelii_id among songs with
        	// genreli_id=12.
        	queryStr = "SELECT count(*) as total, " +
        			"genreli_id," +
        			"genrelii_id," +
        			"genreliii_id," +
        			"genre_id" +
        			" from songs WHERE genrelii_id != 0 AND genreli_id="+uri.getLastPathSegment()+
        			" GROUP BY genrelii_id";
        	
        	break;        
        case SONG_AVAILABLE_GENREL3:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	
        	// Third level, same pattern keyed by the parent genrelii_id from the # segment.
        	queryStr = "SELECT count(*) as total, " +
        			"genreli_id," +
        			"genrelii_id," +
        			"genreliii_id," +
        			"genre_id" +
        			" from songs WHERE genreliii_id != 0 AND genrelii_id="+uri.getLastPathSegment()+
 		" GROUP BY genreliii_id";
        	
        	break;        
        case SONG_ID:
            qb.setTables(SONGS_TABLE_NAME);
            qb.setProjectionMap(sSongsProjectionMap);
            // qb ANDs this row condition with any selection the caller passes.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        case COVERART:
            qb.setTables(COVERART_TABLE_NAME);
            qb.setProjectionMap(sCoverartProjectionMap);
            break;

        case COVERART_COUNT:
            // Same as the songs count: the caller's selection, if any, becomes the WHERE clause.
            queryStr = "SELECT count(*) FROM " + COVERART_TABLE_NAME;

            if ((selection != null) && (selection.length() > 0)) {
                queryStr += " WHERE " + selection;
            }
            break;

        case COVERART_ID:
            qb.setTables(COVERART_TABLE_NAME);
            qb.setProjectionMap(sCoverartProjectionMap);
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        /*
         * Counts the songs with exactly the given media_uri
         */            
        case SONGS_SEARCH_MEDIA_URI_COUNT:
        {

        	// Exact match on media_uri, unlike bymediauri, which uses LIKE; the segment becomes
        	// the first bound argument.
        	queryStr = "SELECT count(*) FROM songs WHERE media_uri=?";

        	
        	qb.setTables(SONGS_TABLE_NAME);
            qb.setProjectionMap(sSongsProjectionMap);
            
            // Decoded last segment; a full media URI has to be percent-encoded into one segment to
            // match the * pattern.
            String mediaUri = uri.getLastPathSegment();
            
            selectionArgs = addBeforeArray(selectionArgs, mediaUri);           
            
        }
            break;
        /*
         * Scans the songs table for entries by their media_uri.
         */
        case SONGS_SEARCH_MEDIA_URI:
        {
            
        	qb.setTables(SONGS_TABLE_NAME);
	            qb.setProjectionMap(sSongsProjectionMap);
	            
	            // The decoded segment is wrapped in % wildcards, so any media_uri containing it
	            // matches.
	            String searchCriteria = uri.getLastPathSegment();
	
	            if (searchCriteria != null) {
	
	                if ((selection != null) && (selection.length() > 0)) {
	                    selection = " AND (" + selection + ')';
	                } else {
	                    selection = "";
	                }
	
	                // Example: segment "abc" gives "(media_uri LIKE ?)" with "%abc%" placed before
	                // the caller's args, followed by " AND (" plus the caller's selection when one
	                // was given.
	                selection = "(media_uri LIKE ?)" + selection;
	                	                
	                //wildcard the media uri
	                selectionArgs = addBeforeArray(selectionArgs, "%"+searchCriteria + "%");
	            }
	
	
        }
            break;
        case SONGS_MOOD_ID_COUNT:
        	qb.setTables(SONGS_TABLE_NAME);
    	    qb.setProjectionMap(sSongsProjectionMap);
    	    // The # pattern only matched digits, so the segment is written into the SQL as a
    	    // number. Example: countbymoodid/5 runs SELECT count(*) FROM songs WHERE mood_id=5.
    	    queryStr = "SELECT count(*) FROM " + SONGS_TABLE_NAME +" WHERE mood_id="+uri.getLastPathSegment();
    	    
        	break;
        case SONG_MOOD_ID:
        	qb.setTables(SONGS_TABLE_NAME);
    	    qb.setProjectionMap(sSongsProjectionMap);
    	    // Returns whole rows whose mood_id equals the segment, capped at 1000 by LIMIT.
    	    queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE mood_id="+uri.getLastPathSegment()+" LIMIT 1000";
        	break;
        case SONGS_SEARCH_ANDROIDID_COUNT:
		{
			// Same binding pattern as countbymediauri, with the # segment as the bound value.
			queryStr = "SELECT count(*) FROM songs WHERE android_media_id=?";
	    	
	    	qb.setTables(SONGS_TABLE_NAME);
	        qb.setProjectionMap(sSongsProjectionMap);
	        
	        String androidMediaId = uri.getLastPathSegment();
	        
	        selectionArgs = addBeforeArray(selectionArgs, androidMediaId);           
			break;
		}
        
        case SONGS_SEARCH_ANDROIDID:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	// Whole rows with a matching android_media_id, with no row cap, unlike the filter
        	// URIs.
        	queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE android_media_id="+uri.getLastPathSegment();
        	break;
        case SONG_ARTIST:
        	qb.setTables(SONGS_TABLE_NAME);
        	qb.setProjectionMap(sSongsProjectionMap);
        	// The artist name is bound rather than concatenated and must equal the column exactly,
        	// case included.
        	queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE artist = ? LIMIT 1000";
        	selectionArgs = addBeforeArray(selectionArgs, uri.getLastPathSegment());
        	break;
        	
        case SONG_GENRE_ID:
        		qb.setTables(SONGS_TABLE_NAME);
        		qb.setProjectionMap(sSongsProjectionMap);
        		// The genre, tempo, era, artist type and origin filters all take this form: rows
        		// whose column equals the # segment, at most 1000.
        		queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE genre_id="+uri.getLastPathSegment()+" LIMIT 1000";
        		break;
            	
        case SONG_TEMPO_ID:
    		qb.setTables(SONGS_TABLE_NAME);
    		qb.setProjectionMap(sSongsProjectionMap);
    		queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE tempo_id="+uri.getLastPathSegment()+" LIMIT 1000";		
        	break;
        case SONG_ERA_ID:
    		qb.setTables(SONGS_TABLE_NAME);
    		qb.setProjectionMap(sSongsProjectionMap);
    		queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE era_id="+uri.getLastPathSegment()+" LIMIT 1000";		
        	break;
        case SONG_ARTISTTYPE_ID:
    		qb.setTables(SONGS_TABLE_NAME);
    		qb.setProjectionMap(sSongsProjectionMap);
    		queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE artisttype_id="+uri.getLastPathSegment()+" LIMIT 1000";		
        	break;
        	
        case SONG_ORIGIN_ID:
    		qb.setTables(SONGS_TABLE_NAME);
    		qb.setProjectionMap(sSongsProjectionMap);
    		queryStr = "SELECT * FROM " + SONGS_TABLE_NAME +" WHERE origin_id="+uri.getLastPathSegment()+" LIMIT 1000";		
        	break;

        	
        default:
            // Unhandled codes end here, including NO_MATCH (-1); the message carries the code so
            // the two can be told apart.
            throw new IllegalArgumentException("Unknown URI \"" + uri + "\"; matchedCode=" + uriSwitch);
        }

        String orderBy;
     
        // orderBy only reaches the builder path; the raw SQL strings carry their own ordering or
        // none.
        if (TextUtils.isEmpty(sortOrder)) {
        	
        	switch (uriSwitch) {
        	case SONGS:
        	case SONGS_SEARCH:
        	case SONG_ID:
        	case SONG_MOOD_ID:
        	case SONG_GENRE_ID:
        	case SONG_TEMPO_ID:
        	case SONG_ORIGIN_ID:
        	case SONG_ERA_ID:
        	case SONG_ARTISTTYPE_ID:
        	case SONG_ARTIST:
        	case SONG_AVAILABLE_ARTISTYPE:
        	case SONG_AVAILABLE_ERA:
        	case SONG_AVAILABLE_GENRE:
        	case SONG_AVAILABLE_MOOD:
        	case SONG_AVAILABLE_ORIGIN:
        	case SONG_AVAILABLE_TEMPO:
	            // Default order for songs row lists when the caller gives none.
	            orderBy = "android_media_id ASC";
	            break;
        		
			case SONGS_COUNT:
	        case COVERART_COUNT:
        	case SONGS_SEARCH_MEDIA_URI:
        	case SONGS_SEARCH_MEDIA_URI_COUNT:
        	case SONGS_SEARCH_ANDROIDID:
			case SONGS_SEARCH_ANDROIDID_COUNT:
			case SONGS_MOOD_ID_COUNT:
        	case SONG_AVAILABLE_GENREL1:
        	case SONG_AVAILABLE_GENREL2:
        	case SONG_AVAILABLE_GENREL3:
	            // An empty orderBy adds no ORDER BY clause.
	            orderBy = "";
	            break;

	        case COVERART:
	        case COVERART_ID:
	            // SQLite column names are case-insensitive, so _ID matches the _id column.
	            orderBy = "_ID ASC";
	            break;
	            
	            default:
	        		throw new IllegalArgumentException("Unknown URI \"" + uri + "\"; matchedCode=" + uriSwitch);
	            
        	}
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        Cursor c = null;
        
        try {
            if (queryStr.length() > 0) {
                c = db.rawQuery(queryStr, selectionArgs);
            } else {
                c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
            }
        } catch (Exception e) {
        	OurLogger.error(logTag, "Database query failed");
        	e.printStackTrace();
        }

        // Tell the cursor what uri to watch, so it knows when its source data changes
        if (c != null) {
            // The cursor observes this URI and its descendants, so an insert that notifies
            // songs/42 also refreshes a cursor opened on songs.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
        case SONGS:
            count = db.update(SONGS_TABLE_NAME, values, where, whereArgs);
            break;

        case SONG_ID:
            // Segment 1 is the digits from songs/#; the caller's where is ANDed after the row
            // condition.
            String songId = uri.getPathSegments().get(1);
            count =
                    db.update(SONGS_TABLE_NAME, values, "_id=" + songId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case COVERART:
            count = db.update(COVERART_TABLE_NAME, values, where, whereArgs);
            break;

        case COVERART_ID:
            String coverartId = uri.getPathSegments().get(1);
            count =
                    db.update(COVERART_TABLE_NAME, values, "_id=" + coverartId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case SONGS_SEARCH_MEDIA_URI:

            count =
                db.update(
                    SONGS_TABLE_NAME,
                    values,
                    "media_uri=?",
                   new String[] { uri.getPathSegments().get(2) });
            break;
        default:
            throw new IllegalArgumentException("Unknown URI \"" + uri + "\"");
        }

        // Observers of the request URI are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns a new array one longer than the input, with value at index 0 and the old entries
     * shifted up by one; a null or empty input gives a one-element array. Example: {"1","2"} with
     * "x" gives {"x","1","2"}.
     */
    private static String[] addBeforeArray(String[] array, String value) {

        int originalLength = 0;

        if (array != null) {
            originalLength = array.length;
        }

        String[] newArray = new String[originalLength + 1];

        if (originalLength > 0) {
            // The input array is copied, not modified, so the caller's selectionArgs stays
            // unchanged.
            System.arraycopy(array, 0, newArray, 1, array.length);
        }

        newArray[0] = value;
        return newArray;
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.brilavex.moodid", "songs", SONGS);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/#", SONG_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/search/*", SONGS_SEARCH);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/count", SONGS_COUNT);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/bymediauri/*", SONGS_SEARCH_MEDIA_URI);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/countbymediauri/*", SONGS_SEARCH_MEDIA_URI_COUNT);
        
        sUriMatcher.addURI("com.brilavex.moodid", "songs/byandroidid/#", SONGS_SEARCH_ANDROIDID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/countbyandroidid/#", SONGS_SEARCH_ANDROIDID_COUNT);
        
        //Tuning Query - mood_id
        sUriMatcher.addURI("com.brilavex.moodid", "songs/countbymoodid/#", SONGS_MOOD_ID_COUNT);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filtermoodid/#", SONG_MOOD_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filtertempoid/#", SONG_TEMPO_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filtergenreid/#", SONG_GENRE_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filtereraid/#", SONG_ERA_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filteroriginid/#", SONG_ORIGIN_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filterartisttypeid/#", SONG_ARTISTTYPE_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/filterartist/*", SONG_ARTIST);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availablemoodid", SONG_AVAILABLE_MOOD);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availabletempoid", SONG_AVAILABLE_TEMPO);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availablegenreid", SONG_AVAILABLE_GENRE);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availablegenreidl1", SONG_AVAILABLE_GENREL1);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availablegenreidl2/#", SONG_AVAILABLE_GENREL2);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availablegenreidl3/#", SONG_AVAILABLE_GENREL3);        
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availableeraid", SONG_AVAILABLE_ERA);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availableoriginid", SONG_AVAILABLE_ORIGIN);
        sUriMatcher.addURI("com.brilavex.moodid", "songs/availableartisttypeid", SONG_AVAILABLE_ARTISTYPE);
                        
        
        sUriMatcher.addURI("com.brilavex.moodid", "coverart", COVERART);        
        sUriMatcher.addURI("com.brilavex.moodid", "coverart/#", COVERART_ID);
        sUriMatcher.addURI("com.brilavex.moodid", "coverart/search/*", COVERART_SEARCH);
        sUriMatcher.addURI("com.brilavex.moodid", "coverart/count", COVERART_COUNT);

        // Identity projection maps; a column requested on the builder path must appear here to
        // pass SQLiteQueryBuilder.
        sSongsProjectionMap = new HashMap<String, String>();
        sSongsProjectionMap.put("_id", "_id");
        sSongsProjectionMap.put("title", "title");
        sSongsProjectionMap.put("artist", "artist");
        sSongsProjectionMap.put("album", "album");
        sSongsProjectionMap.put("mood_id", "mood_id");
        sSongsProjectionMap.put("tempo_id", "tempo_id");
		sSongsProjectionMap.put("genre_id", "genre_id");
		sSongsProjectionMap.put("genreli_id", "genreli_id");
		sSongsProjectionMap.put("genrelii_id", "genrelii_id");
		sSongsProjectionMap.put("genreliii_id", "genreliii_id");
		sSongsProjectionMap.put("era_id", "era_id");
		sSongsProjectionMap.put("artisttype_id", "artisttype_id");
		sSongsProjectionMap.put("origin_id", "origin_id");
		sSongsProjectionMap.put("media_uri", "media_uri");
		sSongsProjectionMap.put("coverart_lookup_key", "coverart_lookup_key");
		sSongsProjectionMap.put("coverart_id", "coverart_id");
		sSongsProjectionMap.put("last_updated", "last_updated");
		sSongsProjectionMap.put("android_media_id", "android_media_id");
		sSongsProjectionMap.put("available", "available");
		sSongsProjectionMap.put("fingerprinted", "fingerprinted");
		sSongsProjectionMap.put("duration", "duration");
		sSongsProjectionMap.put("gn_id", "gn_id");

		sCoverartProjectionMap = new HashMap<String, String>();
        sCoverartProjectionMap.put("_id", "_id");
        sCoverartProjectionMap.put("media_uri", "media_uri");
        sCoverartProjectionMap.put("thumbnail_uri", "thumbnail_uri");

    }

}
