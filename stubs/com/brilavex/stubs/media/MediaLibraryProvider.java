/*
 * Stand-in for the device's media library (the MediaStore provider, authority "media"), because
 * there is no device here. It answers MediaStore.Audio.Media queries (external volume; the
 * internal one holds no music) over the audio files found under one folder: the Java system
 * property "habumusic.media.dir", else <external storage>/Music. Each file's columns come from
 * its tags, read with jaudiotagger, falling back like the device's scanner (title: file name,
 * artist: <unknown>, album: folder name). _id is a stable number per file path, album_id and
 * artist_id per album and artist name, so rescans keep the same ids. Like the device's media
 * scanner it reads the folder when it starts and again on ACTION_MEDIA_MOUNTED, after which it
 * broadcasts ACTION_MEDIA_SCANNER_FINISHED. Queries run as SQL over an in-memory table, so
 * selections and sort orders work as on a device. A test or the start registers it with
 * Robolectric: Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY).
 */
package com.brilavex.stubs.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

public class MediaLibraryProvider extends ContentProvider {

	public static final String MEDIA_DIR_PROPERTY = "habumusic.media.dir";

	private static final int EXTERNAL_MEDIA = 1;
	private static final int INTERNAL_MEDIA = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", EXTERNAL_MEDIA);
		MATCHER.addURI(MediaStore.AUTHORITY, "internal/audio/media", INTERNAL_MEDIA);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER,"
				+ " duration INTEGER, is_music INTEGER, date_added INTEGER)");
		scan();

		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new Thread(() -> {
					File dir = scan();
					getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(dir)));
				}, "MediaLibraryScanner").start();
			}
		}, filter);
		return true;
	}

	/** Reads the folder again; returns it. */
	private synchronized File scan() {
		File dir = new File(System.getProperty(MEDIA_DIR_PROPERTY,
				new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath()));
		db.beginTransaction();
		try {
			db.delete("audio", null, null);
			addFiles(dir);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return dir;
	}

	private void addFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addFiles(f);
				continue;
			}
			AudioFile audio;
			try {
				audio = AudioFileIO.read(f);
			} catch (Exception e) {
				continue; // not an audio file jaudiotagger can read
			}
			Tag tag = audio.getTag();
			String name = f.getName();
			String title = text(tag, FieldKey.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			String artist = text(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
			String album = text(tag, FieldKey.ALBUM, f.getParentFile().getName());
			String track = text(tag, FieldKey.TRACK, "0").split("/")[0];

			ContentValues values = new ContentValues();
			values.put("_id", stableId(f.getAbsolutePath()));
			values.put("_data", f.getAbsolutePath());
			values.put("_display_name", name);
			values.put("title", title);
			// This is plain lower case. On a device, title_key comes from MediaStore.Audio.keyFor,
			// a collation key, so sorting by it can order titles differently.
			values.put("title_key", title.toLowerCase(Locale.ROOT));
			values.put("artist", artist);
			values.put("artist_id", stableId(artist));
			values.put("album", album);
			values.put("album_id", stableId(album));
			values.put("track", track.matches("\\d+") ? Integer.parseInt(track) : 0);
			values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
			values.put("is_music", 1);
			values.put("date_added", f.lastModified() / 1000);
			db.insert("audio", null, values);
		}
	}

	private static String text(Tag tag, FieldKey key, String fallback) {
		String value = "";
		try {
			value = (tag == null) ? "" : tag.getFirst(key).trim();
		} catch (Exception e) {
			// this kind of tag has no such field
		}
		return value.isEmpty() ? fallback : value;
	}

	private static long stableId(String key) {
		CRC32 crc = new CRC32();
		crc.update(key.getBytes(StandardCharsets.UTF_8));
		return crc.getValue() & 0x7fffffff;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
			case EXTERNAL_MEDIA:
				break;
			case INTERNAL_MEDIA:
				selection = (selection == null) ? "0" : "0 AND (" + selection + ")";
				break;
			default:
				return null;
		}
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every uri, where the device's provider gives the MIME type of the
		// rows.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, delete and update write nothing here; the device's provider changes its rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
