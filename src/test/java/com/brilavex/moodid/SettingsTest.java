package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.SettingsDialogFragment;
import com.brilavex.moodid.services.MusicMachineService;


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

	/**
	 * Started once for the class, so Discover is on for the whole test.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		AppHarness.startServer("US"); // Discover is offered in the US
	}

	@Test
	public void gridSizeAutostartAndClearHistoryTakeEffect() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		ActivityController<MoodIDActivity> gridScreen = AppHarness.startGrid();
		MoodIDActivity grid = gridScreen.get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		MoodGridController moods = app.getMoodGridController();
		// Discover must be on before the switch to its grid further down.
		AppHarness.waitUntil(() -> app.isDiscoverEnabled() && moods.getGridCount(0, 4) == 1); // 42967 is in simple mood 65322

		SettingsDialogFragment settings = openSettings(grid);
		// gridSize_100 is level 2 and gridSize_25 level 1; each tap is saved at once under
		// gridLevel.
		settings.getView().findViewById(R.id.gridSize_100).performClick();
		assertEquals(2, moods.getMoodGridLevel());
		// The -1 default makes a missing preference fail the check.
		assertEquals(2, app.prefsGetInt("gridLevel", -1));
		assertEquals(1, moods.getGridCount(0, 8)); // 42967 itself on the detailed grid
		settings.getView().findViewById(R.id.gridSize_25).performClick();
		assertEquals(1, moods.getMoodGridLevel());
		assertEquals(1, app.prefsGetInt("gridLevel", -1));
		assertEquals(1, moods.getGridCount(0, 4));
		close(settings);

		// a mood looked up in Discover is counted on the Discover grid; clear history empties it
		grid.getActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MoodIDController.getGridMode());
		// The Discover grid counts a mood once its list has been shown.
		openAndBack(gridScreen, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"), () -> moods.getGridCount(1, 3) > 0); // 65323
		openSettings(grid).getView().findViewById(R.id.settings_clear_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, moods.getGridCount(1, 3));
		// Cleared history is stored as an empty string, not removed; the null default tells the
		// two apart.
		assertEquals("", app.prefsGetString("discoverGridData", null));

		// with autostart, a tapped mood's list plays at once
		settings = openSettings(grid);
		settings.getView().findViewById(R.id.settings_autostart_playlist).performClick();
		assertTrue(app.isAutostartPlaylist());
		assertTrue(app.prefsGetBoolean("autostartPlaylist", false));
		close(settings);
		// Back to My Library, so the tapped mood's list holds the library song.
		grid.getActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		MusicMachineService music = app.getMusicService();
		openAndBack(gridScreen, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"),
				() -> music.isPlaying() && "Calm One".equals(music.getNowPlaying().getTitle()));
	}

	/** Taps the mood, opens its song list over the grid until the condition holds, then goes back to the grid. */
	private static void openAndBack(ActivityController<MoodIDActivity> gridScreen, MoodGridEnums.MoodGridInfo mood,
			AppHarness.Condition shown) {
		// Each screen stops before the next starts: the host's unregisterReceiver drops the
		// controller's receiver for every activity, where a device drops it for that one alone.
		Intent tap = AppHarness.tapMood(gridScreen.get(), mood);
		gridScreen.pause().stop();
		ActivityController<SongListActivity> list = Robolectric.buildActivity(SongListActivity.class, tap).setup();
		AppHarness.waitUntil(shown);
		list.pause().stop();
		// The grid resumes before the list is destroyed.
		gridScreen.restart().resume();
		list.destroy();
	}

	/** A tap on the dialog outside its entries closes it. */
	private static void close(SettingsDialogFragment settings) {
		((ViewGroup) settings.getView()).getChildAt(0).performClick();
		// Idle so the dismissal is done before the next lookup by the shared tag.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SettingsDialogFragment openSettings(MoodIDActivity grid) {
		grid.findViewById(R.id.settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every dialog here shares the tag "dialog", so this finds whichever one is showing.
		return (SettingsDialogFragment) grid.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
