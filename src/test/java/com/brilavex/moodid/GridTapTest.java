package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodIDController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * A finger on a mood circle names the mood; a tap on one that holds songs opens its song list;
 * back on the grid, the action bar's queue item opens the list of the mood last visited.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTapTest {

	@Test
	public void tapOnAMoodWithSongsOpensItsSongList() throws Exception {
		// 42967 is detailed (1,9); on the default simple grid it sits in 65322, cell (1,5)
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Lively", "Artist B", "43053" });
		ActivityController<MoodIDActivity> gridScreen = AppHarness.startGrid();
		MoodIDActivity grid = gridScreen.get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		// Only cell (1,5) is awaited. The second song's cell is not checked.
		AppHarness.waitUntil(() -> app.getMoodGridController().getGridCount(0, 4) == 1);

		// a finger on a circle names its mood in the grid's title
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"), MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		String mood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(65323).getWord();
		assertEquals(mood, ((TextView) grid.findViewById(R.id.grid_title)).getText().toString());
		// Cancel lifts the finger without a tap, so no list opens.
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"), MotionEvent.ACTION_CANCEL);

		Intent list = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		assertEquals(SongListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(0, list.getIntExtra("SONGLIST_TYPE", -1));
		assertEquals(5, list.getIntExtra("SONGLIST_QUERY_TYPE", -1));
		assertEquals("65322", list.getStringExtra("SONGLIST_QUERY_ARG"));

		// back on the grid, the queue item opens the last visited mood's list again
		// (each screen stops before the next starts, as in SettingsTest.openAndBack)
		gridScreen.pause().stop();
		ActivityController<SongListActivity> listScreen = Robolectric.buildActivity(SongListActivity.class, list).setup();
		ListView rows = listScreen.get().findViewById(R.id.songlist);
		// One row, because only the calm song is in mood 65322.
		AppHarness.waitUntil(() -> rows.getChildCount() == 1);
		// Back starts the grid again, so the test waits for that intent.
		listScreen.get().onBackPressed();
		Intent back = AppHarness.waitForStartedActivity(listScreen.get(), MoodIDActivity.class);
		listScreen.pause().stop();
		MoodIDActivity again = Robolectric.buildActivity(MoodIDActivity.class, back).setup().get();
		// The queue item is tried only after the flip back has finished.
		AppHarness.waitUntil(() -> !app.isFlipTransitioning());
		// The menu is built by hand and passed in, as the action bar would.
		RoboMenu menu = new RoboMenu(again);
		assertTrue(again.onCreateOptionsMenu(menu));
		assertTrue(again.onOptionsItemSelected(menu.findItem(R.id.menu_queue)));
		Intent queue = AppHarness.waitForStartedActivity(again, SongListActivity.class);
		assertEquals(0, queue.getIntExtra("SONGLIST_TYPE", -1));
		assertEquals("65322", queue.getStringExtra("SONGLIST_QUERY_ARG"));
		// The queue reopens the last list with the cached flag set.
		assertTrue(queue.getBooleanExtra("SONGLIST_IS_CACHED", false));
	}
}
