package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.services.MusicMachineService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's next, with no song of the shown list chosen yet and none of its files left on the
 * card, plays nothing and leaves the app working.
 */
@RunWith(RobolectricTestRunner.class)
public class NextWithoutSongTest {

	@Test
	public void nextWithNoPlayableSongPlaysNothing() throws Exception {
		File dir = AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" });
		Intent intent = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		// Both rows must be in, so the player holds the whole list before the files go.
		AppHarness.waitUntil(() -> rows.getChildCount() == 2);
		MusicMachineService music = MoodIDApplication.getMoodIDController().getMusicService();
		assertEquals(-1, music.getNowPlayingIndex()); // the list is the player's, no song chosen yet

		// the card's files are gone; next finds no song to play
		assertTrue(new File(dir, "song0.mp3").delete() && new File(dir, "song1.mp3").delete());
		// performClick only proves a listener ran; the index staying at -1 shows no song was
		// chosen.
		assertTrue(list.findViewById(R.id.player_forward_button).performClick());
		assertEquals(-1, music.getNowPlayingIndex());
		assertFalse(music.isPlaying());
	}
}
