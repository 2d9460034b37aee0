/*
 * Checks a cold start with two songs of one mood: the launcher reaches a shown grid, the heat map
 * counts both songs, and the grid title asks for a mood tap.
 */
package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.MoodIDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesTheMoodGridWithTheLibraryCounted() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" });
		MoodIDActivity grid = AppHarness.startApp();
		assertTrue(grid.findViewById(R.id.grid).isShown());
		int[][] heat = MoodIDApplication.getMoodIDController().getMoodService().generateHeatMap();
		// Both songs carry mood 42967, whose cell is (0, 8) in the zero-based heat map, so that
		// cell holds 2.
		assertEquals(2, heat[0][8]);
		TextView title = grid.findViewById(R.id.grid_title);
		assertEquals(grid.getString(R.string.tap_a_mood_bubble), title.getText().toString());
	}
}
