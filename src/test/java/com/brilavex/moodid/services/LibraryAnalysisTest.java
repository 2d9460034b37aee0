/*
 * Runs the app's library analysis over three MP3 files written into a temporary folder that the
 * media provider serves. It checks the results through the mood service, its broadcasts and the
 * songs content provider. The class setup must run before the application starts. The first test
 * polls the main looper until analysis ends, then rescans three ways. The second drives the
 * identification SDK directly and queues its callbacks. The third checks mood display names.
 */
package com.brilavex.moodid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.brilavex.moodid.AppHarness;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.stubs.media.MediaLibraryProvider;
import com.ixdavan.brilavex.IxdavanSDKManager;
import com.ixdavan.brilavex.IxdavanSDKRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Library analysis as the app starts it: the application binds MoodMachineService, whose first
 * pass lists the media library, has each new file identified and stores it with its mood; then
 * rescans: one that clears the library, a plain one, and one without network.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryAnalysisTest {

	/**
	 * Held in a static field because the logging framework keeps only weak references to loggers,
	 * so the WARNING level set in deviceSetup could otherwise be lost with a collected logger.
	 */
	private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
	private static File musicDir;

	@BeforeClass
	public static void deviceSetup() throws Exception {
		// set before the application starts: its bindService calls create the real services
		System.setProperty("robolectric.bindRealServices", "true");
		musicDir = Files.createTempDirectory("library-analysis").toFile();
		// Points MediaLibraryProvider at the temporary folder, so the library the service lists
		// holds exactly the files the first test writes.
		System.setProperty(MediaLibraryProvider.MEDIA_DIR_PROPERTY, musicDir.getAbsolutePath());
		TAGGER_LOG.setLevel(Level.WARNING);
	}

	@Test
	public void startAnalysesTheLibraryAndStoresTaggedSongsWithTheirMoods() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHarness.writeTaggedMp3(new File(musicDir, "first.mp3"), "First Song", "Test Artist", "42967");   // grid cell (0, 8)
		AppHarness.writeTaggedMp3(new File(musicDir, "second.mp3"), "Second Song", "Test Artist", "43053"); // grid cell (9, 9)
		// Carries no mood tag, so its analysis is expected to fail: one failed file and no stored
		// row.
		AppHarness.writeSilentMp3(new File(musicDir, "untagged.mp3"));
		// Registers the media provider under the MediaStore authority, so the app's media library
		// queries reach it.
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
		AtomicBoolean songsChanged = new AtomicBoolean();
		app.getContentResolver().registerContentObserver(MoodDatabase.Songs.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				songsChanged.set(true);
			}
		});

		idle(); // the services bound in MoodIDApplication.onCreate start here
		final MoodMachineService[] mood = new MoodMachineService[1];
		((MoodIDApplication) app).requestMoodService(new MoodIDApplication.MoodServiceListener() {
			@Override
			public void onMoodServiceConnected(MoodMachineService service) {
				mood[0] = service;
			}

			@Override
			public void onMoodServiceDisconnected(MoodMachineService service) {
			}
		});

		// Waits up to 60 seconds for the service to connect, finish indexing and store both tagged
		// songs. Each round runs queued main-thread work, which delivers the service connection,
		// then sleeps so background analysis can progress.
		long deadline = System.currentTimeMillis() + 60000;
		while ((mood[0] == null || mood[0].isCurrentlyIndexing() || storedSongs(app).size() < 2)
				&& System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull("mood service connected", mood[0]);
		assertFalse("analysis finished", mood[0].isCurrentlyIndexing());

		Map<String, String[]> songs = storedSongs(app);
		// Rows are keyed by title, so two entries means only the tagged files were stored.
		assertEquals("stored: " + songs.keySet(), 2, songs.size());
		assertEquals("42967", songs.get("First Song")[0]);
		assertEquals("43053", songs.get("Second Song")[0]);
		for (String[] song : songs.values()) {
			assertFalse(song[1], song[1].contains("untagged"));
		}
		// Two files analysed successfully and one, the untagged file, failed.
		assertEquals(2, mood[0].getNumFilesAnalyzedSuccess());
		assertEquals(1, mood[0].getNumFilesAnalyzedFailed());

		int[][] heatMap = mood[0].generateHeatMap();
		assertEquals(1, heatMap[0][8]);
		assertEquals(1, heatMap[9][9]);
		List<String> cells = new ArrayList<String>();
		// Only grid-count broadcasts that carry a cell are kept; exactly the two cells of the
		// stored songs are expected, (0, 8) for 42967 and (9, 9) for 43053.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("LIB_UPDATE_GRID_COUNT".equals(i.getAction()) && i.hasExtra("GridX")) {
				cells.add(i.getIntExtra("GridX", -1) + "," + i.getIntExtra("GridY", -1));
			}
		}
		assertTrue(cells.toString(), cells.contains("0,8") && cells.contains("9,9") && cells.size() == 2);
		assertTrue("songs observer told of the new songs", songsChanged.get());
		// The search URI takes the query as its last path segment; "First" matches the first
		// song's title.
		try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(MoodDatabase.Songs.SEARCH_URI, "First"), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("First Song", c.getString(c.getColumnIndexOrThrow("title")));
		}

		// a rescan that clears the library analyses its songs again; the next one keeps them
		MoodMachineService service = mood[0];
		// After clearing, both files are new again, so the rescan stores them anew and counts two
		// successes.
		service.clearDatabase();
		assertTrue(service.triggerReIndex());
		AppHarness.waitUntil(() -> !service.isCurrentlyIndexing() && storedSongs(app).size() == 2);
		assertEquals(songs.keySet(), storedSongs(app).keySet());
		assertEquals(2, service.getNumFilesAnalyzedSuccess());
		// A second rescan finds every file already stored, so the expected success count is 0
		// while the stored songs stay the same.
		assertTrue(service.triggerReIndex());
		AppHarness.waitUntil(() -> !service.isCurrentlyIndexing());
		assertEquals(songs.keySet(), storedSongs(app).keySet());
		assertEquals(0, service.getNumFilesAnalyzedSuccess());

		// a rescan without network ends at once, marked cut short
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(service.triggerReIndex());
		AppHarness.waitUntil(() -> !service.isCurrentlyIndexing());
		assertTrue(service.wasScanInterrupted());
		assertEquals(songs.keySet(), storedSongs(app).keySet());
	}

	@Test
	public void albumIdBatchesReportOnlyTheirOwnFilesAndSingleFilesAreStillReported() throws Exception {
		File dir = Files.createTempDirectory("album-id").toFile();
		String first = new File(dir, "first.mp3").getPath(), second = new File(dir, "second.mp3").getPath();
		String untagged = new File(dir, "untagged.mp3").getPath();
		AppHarness.writeTaggedMp3(new File(first), "First Song", "Test Artist", "42967");
		AppHarness.writeTaggedMp3(new File(second), "Second Song", "Test Artist", "43053");
		AppHarness.writeSilentMp3(new File(untagged));
		IxdavanSDKRunner.getInstance().setupGNConfig(RuntimeEnvironment.getApplication(), IxdavanSDKRunner.DEFAULT);
		// Callbacks may come from other threads; poll waits up to 30 seconds and yields null on
		// timeout, which fails the comparison.
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		IxdavanSDKManager sdk = new IxdavanSDKManager();
		sdk.setSDKManagerCallback(new IxdavanSDKManager.SDKManagerCallback() {
			@Override
			public void callbackWithStringArray(String filename, int error, HashMap<String, Integer> positions) {
				results.add("identified " + filename);
			}

			@Override
			public void callbackWithBundleList(ArrayList<String> files, HashMap<String, String> errors, ArrayList<String> noMatches) {
				results.add(files + " no match " + noMatches);
			}

			@Override
			public void callbackWithFailure(String filepath) {
				results.add("failed " + filepath);
			}
		});

		// A batch of one tagged file reports it as matched with an empty no-match list.
		sdk.identifySongListWithAlbumId(new ArrayList<String>(Arrays.asList(first)), null);
		assertEquals("[" + first + "] no match []", results.poll(30, TimeUnit.SECONDS));
		// This batch reports only its own tagged file, not the one from the earlier batch, and
		// lists the untagged file as no match.
		sdk.identifySongListWithAlbumId(new ArrayList<String>(Arrays.asList(second, untagged)), null);
		assertEquals("[" + second + "] no match [" + untagged + "]", results.poll(30, TimeUnit.SECONDS));
		// An untagged file alone gives an empty matched list.
		sdk.identifySongListWithAlbumId(new ArrayList<String>(Arrays.asList(untagged)), null);
		assertEquals("[] no match [" + untagged + "]", results.poll(30, TimeUnit.SECONDS));
		// Single-file identification reports through callbackWithStringArray instead of the batch
		// callback.
		sdk.identifySongRaw(first, 0);
		assertEquals("identified " + first, results.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void levelThreeMoodsHaveTheirLevelOneName() {
		IxdavanSDKManager sdk = new IxdavanSDKManager();
		// Mood 42967 and mood 65322 both resolve to the same level-one English name.
		assertEquals("Serene", sdk.moodIDToDisplayString(42967, 1, "en-US"));
		assertEquals("Serene", sdk.moodIDToDisplayString(65322, 1, "en-US"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** title -> { mood_id, media_uri } of the songs MoodProvider holds. */
	private static Map<String, String[]> storedSongs(Application app) {
		// Rows with the same title overwrite each other, so the map size counts distinct titles.
		Map<String, String[]> songs = new HashMap<String, String[]>();
		Cursor c = app.getContentResolver().query(MoodDatabase.Songs.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			songs.put(c.getString(c.getColumnIndexOrThrow("title")), new String[] {
					c.getString(c.getColumnIndexOrThrow("mood_id")), c.getString(c.getColumnIndexOrThrow("media_uri")) });
		}
		c.close();
		return songs;
	}
}
