package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A finger on a mood circle names the mood; a tap on one that holds songs opens its song list. */
@RunWith(RobolectricTestRunner.class)
public class GridTapTest {

	@Test
	public void tapOnAMoodWithSongsOpensItsSongList() throws Exception {
		// 42967 is detailed (1,9); on the default simple grid it sits in 65322, cell (1,5)
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Lively", "Artist B", "43053" });
		MoodIDActivity grid = AppHarness.startApp();

		// a finger on a circle names its mood in the grid's title
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"), MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		String mood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(65323).getWord();
		assertEquals(mood, ((TextView) grid.findViewById(R.id.grid_title)).getText().toString());
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"), MotionEvent.ACTION_CANCEL);

		Intent list = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		assertEquals(SongListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(0, list.getIntExtra("SONGLIST_TYPE", -1));
		assertEquals(5, list.getIntExtra("SONGLIST_QUERY_TYPE", -1));
		assertEquals("65322", list.getStringExtra("SONGLIST_QUERY_ARG"));
	}
}
