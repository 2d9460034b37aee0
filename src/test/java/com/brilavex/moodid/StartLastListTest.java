package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start after the user left the app on a mood's song list reopens that list, not the grid. */
@RunWith(RobolectricTestRunner.class)
public class StartLastListTest {

	@Test
	public void launcherReopensTheSongListLastShown() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		// what the app kept when the My Library list of simple mood 65322 was its last screen
		RuntimeEnvironment.getApplication().getSharedPreferences("MoodIDPrefs", Context.MODE_PRIVATE).edit()
				.putInt("lastVisitedScreen", 1).putInt("lastVisitedGridMode", 0)
				.putInt("lastVisitedMoodMyLibrary", 65322).commit();
		// SplashActivity reads the kept screen and starts SongListActivity directly, with no grid
		// in between. This is the intent it started.
		Intent list = AppHarness.waitForStartedActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(),
				SongListActivity.class);
		assertEquals(0, list.getIntExtra("SONGLIST_TYPE", -1));
		// The kept mood id comes back as the list's query, in text form.
		assertEquals("65322", list.getStringExtra("SONGLIST_QUERY_ARG"));
	}
}
