package com.brilavex.moodid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.stubs.media.MediaLibraryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Library analysis as the app starts it: the application binds MoodMachineService, whose first
 * pass lists the media library, has each new file identified and stores it with its mood.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryAnalysisTest {

	private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
	private static File musicDir;

	@BeforeClass
	public static void deviceSetup() throws Exception {
		// set before the application starts: its bindService calls create the real services
		System.setProperty("robolectric.bindRealServices", "true");
		musicDir = Files.createTempDirectory("library-analysis").toFile();
		System.setProperty(MediaLibraryProvider.MEDIA_DIR_PROPERTY, musicDir.getAbsolutePath());
		TAGGER_LOG.setLevel(Level.WARNING);
	}

	@Test
	public void startAnalysesTheLibraryAndStoresTaggedSongsWithTheirMoods() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		writeTaggedMp3("first.mp3", "First Song", "42967");   // grid cell (0, 8)
		writeTaggedMp3("second.mp3", "Second Song", "43053"); // grid cell (9, 9)
		writeSilentMp3(new File(musicDir, "untagged.mp3"));
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);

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

		long deadline = System.currentTimeMillis() + 60000;
		while ((mood[0] == null || mood[0].isCurrentlyIndexing() || storedSongs(app).size() < 2)
				&& System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull("mood service connected", mood[0]);
		assertFalse("analysis finished", mood[0].isCurrentlyIndexing());

		Map<String, String[]> songs = storedSongs(app);
		assertEquals("stored: " + songs.keySet(), 2, songs.size());
		assertEquals("42967", songs.get("First Song")[0]);
		assertEquals("43053", songs.get("Second Song")[0]);
		for (String[] song : songs.values()) {
			assertFalse(song[1], song[1].contains("untagged"));
		}
		assertEquals(2, mood[0].getNumFilesAnalyzedSuccess());
		assertEquals(1, mood[0].getNumFilesAnalyzedFailed());

		int[][] heatMap = mood[0].generateHeatMap();
		assertEquals(1, heatMap[0][8]);
		assertEquals(1, heatMap[9][9]);
		List<String> cells = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("LIB_UPDATE_GRID_COUNT".equals(i.getAction()) && i.hasExtra("GridX")) {
				cells.add(i.getIntExtra("GridX", -1) + "," + i.getIntExtra("GridY", -1));
			}
		}
		assertTrue(cells.toString(), cells.contains("0,8") && cells.contains("9,9") && cells.size() == 2);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** title -> { mood_id, media_uri } of the songs MoodProvider holds. */
	private static Map<String, String[]> storedSongs(Application app) {
		Map<String, String[]> songs = new HashMap<String, String[]>();
		Cursor c = app.getContentResolver().query(MoodDatabase.Songs.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			songs.put(c.getString(c.getColumnIndexOrThrow("title")), new String[] {
					c.getString(c.getColumnIndexOrThrow("mood_id")), c.getString(c.getColumnIndexOrThrow("media_uri")) });
		}
		c.close();
		return songs;
	}

	private static void writeTaggedMp3(String name, String title, String moodId) throws Exception {
		File f = new File(musicDir, name);
		writeSilentMp3(f);
		MP3File mp3 = (MP3File) AudioFileIO.read(f);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, "Test Artist");
		tag.setField(FieldKey.ALBUM, "Test Album");
		tag.setField(FieldKey.MOOD, moodId);
		mp3.setID3v2Tag(tag);
		mp3.commit();
	}

	/** 40 MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono, no padding: 417 bytes each, silent. */
	private static void writeSilentMp3(File f) throws Exception {
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
		frame[2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
		frame[3] = (byte) 0xC4; // mono, original
		try (OutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 40; i++) {
				out.write(frame);
			}
		}
	}
}
