package com.brilavex.moodid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.activities.SplashActivity;
import com.brilavex.moodid.services.MoodDatabase;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.stubs.media.MediaLibraryProvider;
import com.brilavex.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part of a run, and no more: a folder of audio files behind the media-library
 * stand-in, the media player told each file's duration; then the app started from its launcher.
 */
public class AppHarness {

	/** Each song: { title, artist, mood id }; the files are tagged MP3s in a new media folder. */
	public static File setupDevice(String[]... songs) throws Exception {
		// Keeps the tag library's per-file info messages out of the test output.
		Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
		File dir = Files.createTempDirectory("music").toFile();
		for (int i = 0; i < songs.length; i++) {
			// Files are named song0.mp3, song1.mp3 and so on by index. A file a test adds later
			// should take the next free index.
			writeTaggedMp3(new File(dir, "song" + i + ".mp3"), songs[i][0], songs[i][1], songs[i][2]);
		}
		useMediaFolder(dir);
		return dir;
	}

	/** Starts the stand-in server on the example catalogue for the country and points the app's hosts at it; returns its base URLs. */
	public static String[] startServer(String country) throws Exception {
		String[] urls = StandInServer.start(new File("stubs/server/catalogue.json"), country);
		StandInServer.setHostProperties();
		return urls;
	}

	public static void useMediaFolder(File dir) {
		System.setProperty(MediaLibraryProvider.MEDIA_DIR_PROPERTY, dir.getAbsolutePath());
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
		// Every data source reports a 180000 ms (three-minute) duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
	}

	/**
	 * Mounts the media folder again with the device's media scanner (its stand-in) held back until
	 * the app's "library changed" alert is up; returns the alert.
	 */
	public static AlertDialog mountWithScannerHeldBack(File dir) {
		ContentProvider scanner = RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider();
		synchronized (scanner) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir)));
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts the launcher and follows to the mood grid once the library is analysed. */
	public static MoodIDActivity startApp() {
		MoodIDActivity grid = startGrid().get();
		MoodMachineService mood = MoodIDApplication.getMoodIDController().getMoodService();
		// Requiring at least one analysed file, success or failure, covers the moment before
		// indexing has begun. A library with no songs would therefore time out here.
		waitUntil(() -> !mood.isCurrentlyIndexing() && mood.getNumFilesAnalyzedSuccess()
				+ mood.getNumFilesAnalyzedFailed() > 0);
		return grid;
	}

	/** Starts the launcher and follows it to the mood grid screen. */
	public static ActivityController<MoodIDActivity> startGrid() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The grid is built from the intent the splash screen started, so it gets the same extras.
		return Robolectric.buildActivity(MoodIDActivity.class, waitForStartedActivity(splash.get(), MoodIDActivity.class)).setup();
	}

	/** The titles of the songs MoodProvider holds, in order. */
	public static List<String> libraryTitles() {
		List<String> titles = new ArrayList<String>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MoodDatabase.Songs.CONTENT_URI, null, null, null, "title ASC")) {
			while (c.moveToNext()) {
				titles.add(c.getString(c.getColumnIndexOrThrow("title")));
			}
		}
		return titles;
	}

	public static Intent waitForStartedActivity(Activity from, Class<?> cls) {
		// A one-slot array lets the lambda hand the intent out.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Each poll takes one started intent off the queue. Intents for other classes are
			// dropped.
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper and lets background threads work until the condition holds (60 s at most). */
	public static void waitUntil(Condition c) {
		long deadline = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			// Each poll moves the looper's clock 100 ms but waits only 20 ms of real time, so the
			// looper runs ahead of the wall clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void writeTaggedMp3(File f, String title, String artist, String moodId) throws Exception {
		// The frames are written first, because the tag library must read the file as MP3 before
		// it writes a tag.
		writeSilentMp3(f);
		MP3File mp3 = (MP3File) AudioFileIO.read(f);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, artist + " Album");
		tag.setField(FieldKey.MOOD, moodId);
		mp3.setID3v2Tag(tag);
		mp3.commit();
	}

	/** 40 MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, no padding: 417 bytes each, silent. */
	public static void writeSilentMp3(File f) throws Exception {
		// 144 × 128000 / 44100 = 417.9, truncated to 417 with no padding. The bytes after the
		// 4-byte header stay zero, and 40 frames of 1152 samples last about 1.04 s.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		try (OutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 40; i++) {
				out.write(frame);
			}
		}
	}

	/** Taps the grid at the circle's centre (placed as GridviewRenderer2 draws it); returns the song list intent started. */
	public static Intent tapMood(MoodIDActivity grid, MoodGridEnums.MoodGridInfo circle) {
		touchMood(grid, circle, MotionEvent.ACTION_DOWN);
		touchMood(grid, circle, MotionEvent.ACTION_UP);
		// A tap on a mood with no songs starts no list, so it times out here.
		return waitForStartedActivity(grid, SongListActivity.class);
	}

	/** Sends one touch event at the circle's centre. */
	public static void touchMood(MoodIDActivity grid, MoodGridEnums.MoodGridInfo circle, int action) {
		View view = grid.findViewById(R.id.grid);
		int w = view.getWidth(), h = view.getHeight();
		// The grid's coordinates are scaled by half the shorter side about the centre. For
		// example, on a 480×800 view x = 240 + gridX × 240. y is subtracted because screen y grows
		// downward.
		float x = w / 2f + circle.gridX() * Math.min(w, h) / 2f;
		float y = h / 2f - circle.gridY() * Math.min(w, h) / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
}
