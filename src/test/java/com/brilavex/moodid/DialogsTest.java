package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.NoSongsInMoodDialogFragment;
import com.brilavex.stubs.server.StandInServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tap on a mood the library lacks offers Discover for it, and the offer switches there.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandInServer.start(new File("stubs/server/catalogue.json"), "US"); // Discover is offered in the US
		StandInServer.setHostProperties();
	}

	@Test
	public void noSongsInMoodOffersDiscover() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" }); // simple mood 65322
		MoodIDActivity grid = AppHarness.startApp();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		AppHarness.waitUntil(app::isDiscoverEnabled);

		// simple mood 65323 sits at 1-based (2,4) and holds no library song
		Intent tap = new Intent("GRID_SELECTED").putExtra("GridX", 2).putExtra("GridY", 4);
		RuntimeEnvironment.getApplication().sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		NoSongsInMoodDialogFragment noSongs = (NoSongsInMoodDialogFragment) dialog(grid);
		TextView text = noSongs.getView().findViewById(R.id.toast_text);
		String mood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(65323).getWord();
		assertEquals(String.format(grid.getString(R.string.no_songs_in_mood_fmt), mood), text.getText().toString());

		text.performClick();
		Intent discover = AppHarness.waitForStartedActivity(grid, SongListActivity.class);
		assertEquals(1, MoodIDController.getGridMode());
		assertEquals(1, grid.getActionBar().getSelectedNavigationIndex());
		assertEquals(1, discover.getIntExtra("SONGLIST_TYPE", -1));
		assertEquals("65323", discover.getStringExtra("SONGLIST_QUERY_ARG"));
	}

	private static Fragment dialog(MoodIDActivity grid) {
		return grid.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
