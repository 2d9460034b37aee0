package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodIDController;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Discover is offered only in some countries: where the discover service places the user
 * elsewhere, the grid has no My Library / Discover switch and the song list no similar buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

	/**
	 * Started once for the class, so its country holds for every test here.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		AppHarness.startServer("JP"); // Discover is not offered in Japan
	}

	@Test
	public void outsideTheDiscoverCountriesTheGridOffersNoDiscover() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" }); // simple mood 65322
		ActivityController<MoodIDActivity> gridScreen = AppHarness.startGrid();
		MoodIDActivity grid = gridScreen.get();
		ActionBar bar = grid.getActionBar();
		// The country answer comes later; standard navigation means the My Library / Discover list
		// switch is gone.
		AppHarness.waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD);
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
		assertEquals(grid.getString(R.string.my_library), bar.getTitle().toString());
		// Grid mode 0 is the library grid.
		assertEquals(0, MoodIDController.getGridMode());

		Intent tap = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		gridScreen.pause().stop(); // before the list starts, as in SettingsTest.openAndBack
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, tap).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		AppHarness.waitUntil(() -> rows.getChildCount() == 1);
		// GONE, not INVISIBLE: the button takes no room in the row.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.similar_button).getVisibility());
	}
}
