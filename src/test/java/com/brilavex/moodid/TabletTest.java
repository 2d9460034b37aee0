package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.services.MusicMachineService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * On a tablet a tapped mood's song list opens in the pane beside the grid, under a title naming
 * the mood and its song count; the action bar's remix reshuffles the playing list with the song
 * that plays first, and a second remix puts it back in its order.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {

	@Test
	public void moodTapShowsListBesideGridAndRemixReshufflesIt() throws Exception {
		// 42967 is detailed (1,9); on the default simple grid it sits in 65322, cell (1,5)
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" },
				new String[] { "Lively", "Artist C", "43053" });
		// Set before the grid is built, so its layout is the large landscape one with the list
		// pane.
		RuntimeEnvironment.setQualifiers("+large-land");
		ActivityController<MoodIDActivity> gridScreen = AppHarness.startGrid();
		MoodMachineService moods = MoodIDApplication.getMoodIDController().getMoodService();
		// Waits for the analysis to store songs; a tap before that finds the mood's list empty.
		AppHarness.waitUntil(() -> !moods.isCurrentlyIndexing() && moods.getNumFilesAnalyzedSuccess() > 0);
		// The launcher is not stopped here, so the controller's receiver is registered for it and
		// for the grid and would take each tap twice. The grid leaves and comes back: the host's
		// unregisterReceiver drops the receiver for every activity, the grid's start registers one.
		gridScreen.pause().stop();
		gridScreen.restart().resume(); // restart() runs onStart as well
		MoodIDActivity grid = gridScreen.get();

		// A tap is a down then an up on the mood's cell; a down alone opens nothing.
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"), MotionEvent.ACTION_DOWN);
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"), MotionEvent.ACTION_UP);
		View pane = grid.findViewById(R.id.songlist_fragment_container);
		AppHarness.waitUntil(() -> pane.findViewById(R.id.songlist) != null
				&& ((ListView) pane.findViewById(R.id.songlist)).getChildCount() == 2);
		assertNull(shadowOf(grid).getNextStartedActivity()); // no SongListActivity: the list is on this screen
		ListView rows = pane.findViewById(R.id.songlist);
		// Compared as a set, since no order is asserted. The order shown becomes the base for the
		// remix checks.
		assertEquals(Set.of("Calm One", "Calm Two"), new HashSet<String>(shown(rows)));
		TextView title = grid.findViewById(R.id.list_title);
		String mood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(65322).getWord();
		assertEquals(mood + " (2 songs)", title.getText().toString());
		assertTrue(title.isShown());

		// the second row plays; remix reshuffles the playing list with that song first
		MusicMachineService music = MoodIDApplication.getMoodIDController().getMusicService();
		List<String> before = shown(rows);
		rows.getChildAt(1).performClick();
		// Checked by title, since the remix below moves the index.
		AppHarness.waitUntil(() -> music.isPlaying() && before.get(1).equals(music.getNowPlaying().getTitle()));
		// The menu is inflated by the grid itself, so the remix item is the one the action bar
		// shows.
		RoboMenu menu = new RoboMenu(grid);
		assertTrue(grid.onCreateOptionsMenu(menu));
		assertTrue(grid.onOptionsItemSelected(menu.findItem(R.id.menu_remix)));
		// With two songs, putting the playing one first is exactly the reverse of before.
		AppHarness.waitUntil(() -> before.get(1).equals(shown(rows).get(0)));
		assertEquals(List.of(before.get(1), before.get(0)), shown(rows));
		// The playing song moved to index 0 and was not stopped.
		assertEquals(0, music.getNowPlayingIndex());
		assertEquals(before.get(1), music.getNowPlaying().getTitle());
		assertTrue(music.isPlaying());

		// remix again turns the shuffle off: the list is back in its order, the same song playing
		assertTrue(grid.onOptionsItemSelected(menu.findItem(R.id.menu_remix)));
		AppHarness.waitUntil(() -> before.equals(shown(rows)));
		// Back in order, the same song sits again at its first index, 1.
		assertEquals(1, music.getNowPlayingIndex());
		assertEquals(before.get(1), music.getNowPlaying().getTitle());
		assertTrue(music.isPlaying());
	}

	/**
	 * Takes the rows the ListView has laid out; with two songs that is all of them.
	 */
	private static List<String> shown(ListView rows) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			t.add(((TextView) rows.getChildAt(i).findViewById(R.id.songlist_song_title)).getText().toString());
		}
		return t;
	}
}
