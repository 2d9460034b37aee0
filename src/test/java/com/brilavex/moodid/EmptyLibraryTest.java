/*
 * Runs the app on a device whose media folder holds no audio, waits for indexing to finish, then
 * taps a mood circle and checks that the grid shows the toast dialog with the no-songs-in-library
 * text.
 */
package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.ToastDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no song in the library, a tapped mood says so instead of opening a list. */
@RunWith(RobolectricTestRunner.class)
public class EmptyLibraryTest {

	@Test
	public void tapOnAnEmptyLibrarySaysThereAreNoSongs() throws Exception {
		AppHarness.setupDevice(); // a device without music
		MoodIDActivity grid = AppHarness.startGrid().get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		// The null check lets the wait keep polling until the mood service is set.
		AppHarness.waitUntil(() -> app.getMoodService() != null && !app.getMoodService().isCurrentlyIndexing());
		MoodGridEnums.MoodGridInfo circle = MoodGridEnums.getSimplifiedXYGridMap().get("1@5");
		// Down and up are sent by hand because AppHarness.tapMood would wait for a
		// SongListActivity that never starts here.
		AppHarness.touchMood(grid, circle, MotionEvent.ACTION_DOWN);
		AppHarness.touchMood(grid, circle, MotionEvent.ACTION_UP);
		// Idling the main looper lets the dialog fragment's commit run before the lookup by tag.
		shadowOf(Looper.getMainLooper()).idle();
		ToastDialogFragment toast = (ToastDialogFragment) grid.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(grid.getString(R.string.no_songs_in_library),
				((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
	}
}
