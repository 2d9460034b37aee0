package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.services.MusicMachineService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mood's song list shows its songs; a row tap plays, and the player's next, pause and play work. */
@RunWith(RobolectricTestRunner.class)
public class SongListPlaybackTest {

	@Test
	public void songListRowTapPlaysAndPlayerButtonsControlPlayback() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" },
				new String[] { "Lively", "Artist C", "43053" });
		Intent intent = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		AppHarness.waitUntil(() -> rows.getChildCount() == 2);

		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			View row = rows.getChildAt(i);
			shown.add(text(row, R.id.songlist_song_title) + "|" + text(row, R.id.songlist_artist_name) + "|"
					+ text(row, R.id.songlist_album_name));
		}
		assertEquals(Set.of("Calm One|Artist A|Artist A Album", "Calm Two|Artist B|Artist B Album"), shown);

		MusicMachineService music = MoodIDApplication.getMoodIDController().getMusicService();
		String tapped = text(rows.getChildAt(1), R.id.songlist_song_title);
		rows.getChildAt(1).performClick();
		AppHarness.waitUntil(() -> music.isPlaying() && tapped.equals(text(list, R.id.track_name)));

		list.findViewById(R.id.player_forward_button).performClick();
		AppHarness.waitUntil(() -> !tapped.equals(text(list, R.id.track_name)));
		assertNotEquals(tapped, music.getNowPlaying().getTitle());
		assertEquals(music.getNowPlaying().getTitle(), text(list, R.id.track_name));

		list.findViewById(R.id.player_pause_button).performClick();
		AppHarness.waitUntil(() -> list.findViewById(R.id.player_play_button).isShown());
		assertFalse(music.isPlaying());
		list.findViewById(R.id.player_play_button).performClick();
		AppHarness.waitUntil(() -> list.findViewById(R.id.player_pause_button).isShown());
		assertTrue(music.isPlaying());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
