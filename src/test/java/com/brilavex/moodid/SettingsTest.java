package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.activities.SplashActivity;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.SettingsDialogFragment;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.stubs.server.StandInServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings dialog: grid size switches between the 25 and 100 mood grids, autostart makes a
 * tapped mood's list play at once, and clear history empties the Discover grid.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandInServer.start(new File("stubs/server/catalogue.json"), "US"); // Discover is offered in the US
		StandInServer.setHostProperties();
	}

	@Test
	public void gridSizeAutostartAndClearHistoryTakeEffect() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		ActivityController<MoodIDActivity> gridScreen = Robolectric.buildActivity(MoodIDActivity.class,
				AppHarness.waitForStartedActivity(splash.get(), MoodIDActivity.class)).setup();
		MoodIDActivity grid = gridScreen.get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		MoodGridController moods = app.getMoodGridController();
		AppHarness.waitUntil(() -> app.isDiscoverEnabled() && moods.getGridCount(0, 4) == 1); // 42967 is in simple mood 65322

		SettingsDialogFragment settings = openSettings(grid);
		settings.getView().findViewById(R.id.gridSize_100).performClick();
		assertEquals(2, moods.getMoodGridLevel());
		assertEquals(2, app.prefsGetInt("gridLevel", -1));
		assertEquals(1, moods.getGridCount(0, 8)); // 42967 itself on the detailed grid
		settings.getView().findViewById(R.id.gridSize_25).performClick();
		assertEquals(1, moods.getMoodGridLevel());
		assertEquals(1, app.prefsGetInt("gridLevel", -1));
		assertEquals(1, moods.getGridCount(0, 4));

		settings.getView().findViewById(R.id.settings_autostart_playlist).performClick();
		assertTrue(app.isAutostartPlaylist());
		assertTrue(app.prefsGetBoolean("autostartPlaylist", false));
		settings.getView().performClick(); // closes the dialog

		// In Discover, a tapped mood's list plays at once and the mood is counted on the Discover grid
		grid.getActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MoodIDController.getGridMode());
		Intent tap = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4")); // 65323
		gridScreen.pause();
		ActivityController<SongListActivity> list = Robolectric.buildActivity(SongListActivity.class, tap).setup();
		gridScreen.stop();
		MusicMachineService music = app.getMusicService();
		AppHarness.waitUntil(() -> music.isPlaying() && moods.getGridCount(1, 3) > 0);

		// back on the grid, clear history empties the Discover grid
		list.pause();
		gridScreen.restart().start().resume();
		list.stop().destroy();
		openSettings(grid).getView().findViewById(R.id.settings_clear_history).performClick();
		assertEquals(0, moods.getGridCount(1, 3));
		assertEquals("", app.prefsGetString("discoverGridData", null));
	}

	private static SettingsDialogFragment openSettings(MoodIDActivity grid) {
		grid.findViewById(R.id.settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsDialogFragment) grid.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
