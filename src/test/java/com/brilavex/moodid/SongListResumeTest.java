package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.services.MusicMachineService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * With autostart on, a mood's list starts playing; when its screen comes back after the user left
 * it, the song playing goes on. A list screen left before its list is made (here all moods) ends
 * without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class SongListResumeTest {

	/**
	 * With autostart on, the tapped mood's list plays without a tap on a song; the forward button
	 * then moves it to index 1, so the resume below is checked against a song other than the
	 * first.
	 */
	@Test
	public void playingListGoesOnOnResumeAndListLeftEarlyCrashesNothing() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" });
		MoodIDController controller = MoodIDApplication.getMoodIDController();
		Intent tap = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		controller.setAutostartPlaylist(true);
		ActivityController<SongListActivity> screen = Robolectric.buildActivity(SongListActivity.class, tap).setup();
		MusicMachineService music = controller.getMusicService();
		AppHarness.waitUntil(() -> music.isPlaying() && music.getNowPlayingIndex() == 0);
		assertTrue(screen.get().findViewById(R.id.player_forward_button).performClick());
		AppHarness.waitUntil(() -> music.isPlaying() && music.getNowPlayingIndex() == 1);

		// The screen goes through a full leave and return. Index 1 must still be playing
		// afterwards, not the list restarted at 0.
		screen.pause().stop().restart().start().resume();
		// Runs the main-looper work posted by onRestart and onResume before the player is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, music.getNowPlayingIndex());
		assertTrue(music.isPlaying());

		controller.launchSongListActivity(false, false, 0, 5, "0"); // the list of all moods
		Intent all = AppHarness.waitForStartedActivity(screen.get(), SongListActivity.class);
		// The first screen stops, as it would once the new list covers it.
		screen.pause().stop();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A throw on the list-making thread lands here instead of ending the run. The handler in
		// place before is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// the list is made on a thread that waits for the mood service's lock, so the screen is gone first
			synchronized (controller.getMoodService()) {
				Robolectric.buildActivity(SongListActivity.class, all).setup().pause().stop().destroy();
			}
			// Waits until no LibraryPlaylistParser thread is left, so the list-making has ended
			// before crashes are counted.
			AppHarness.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getClass().getName().endsWith("LibraryPlaylistParser")));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
