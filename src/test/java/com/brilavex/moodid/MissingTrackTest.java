package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.fragments.TrackMissingErrorDialogFragment;
import com.brilavex.moodid.services.MoodMachineService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A song whose file has gone from the card (the device's media library read again when the card
 * comes back): a tap on its row in the mood's list offers to remove or skip the missing tracks;
 * skip keeps it, remove drops it from the library and from the mood's count on the grid, and the
 * other song stays. A card taken out brings up the dialog saying so.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingTrackTest {

	@Test
	public void missingTrackIsKeptOnSkipAndRemovedOnRemove() throws Exception {
		File dir = AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" },
				new String[] { "Calm Two", "Artist B", "42967" });
		Intent intent = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		MoodGridController moods = MoodIDApplication.getMoodIDController().getMoodGridController();
		MoodMachineService mood = MoodIDApplication.getMoodIDController().getMoodService();
		// Wait until both songs are indexed before the list opens; grid mode 0 is the library
		// grid.
		AppHarness.waitUntil(() -> moods.getGridCount(0, 4) == 2); // 42967 is in simple mood 65322
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		AppHarness.waitUntil(() -> rows.getChildCount() == 2);

		// the card comes back without the first row's file; the device's media scanner reads it again
		// (its stand-in is held back until the "library changed" alert is up)
		String gone = ((TextView) rows.getChildAt(0).findViewById(R.id.songlist_song_title)).getText().toString();
		// Row order is not fixed, so the missing and kept titles both follow whatever the first
		// row shows.
		String kept = gone.equals("Calm One") ? "Calm Two" : "Calm One";
		// The file name follows the song's place among the setupDevice arrays.
		assertTrue(new File(dir, gone.equals("Calm One") ? "song0.mp3" : "song1.mp3").delete());
		AppHarness.mountWithScannerHeldBack(dir).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "library changed": not now
		// The rescan must have dropped the file and indexing must be over, or the tap below would
		// not find the track missing.
		AppHarness.waitUntil(() -> mediaCount() == 1 && !mood.isCurrentlyIndexing());

		// Skip only closes the dialog; the library still lists both titles, the missing one
		// included.
		tapRow(rows).getView().findViewById(R.id.btn_skip_tracks).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals(List.of("Calm One", "Calm Two"), AppHarness.libraryTitles());

		// The missing song is still the first row, so the same tap brings the dialog up again.
		tapRow(rows).getView().findViewById(R.id.btn_remove_tracks).performClick();
		// Removal is not finished when the click returns; wait until the library and the grid
		// count have both dropped to one.
		AppHarness.waitUntil(() -> AppHarness.libraryTitles().size() == 1 && moods.getGridCount(0, 4) == 1);
		assertEquals(List.of(kept), AppHarness.libraryTitles());
		assertNull(list.getSupportFragmentManager().findFragmentByTag("dialog"));

		// the card is taken out: the tracks-missing dialog says so
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(dir)));
		// Idle so the broadcast's receiver runs and shows its dialog before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment removed = list.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(list.getString(R.string.sdcard_missing_text),
				((TextView) removed.getView().findViewById(R.id.tracks_missing_text)).getText().toString());
	}

	/** Taps the first row; returns the dialog it brings up. */
	private static Fragment tapRow(ListView rows) {
		rows.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = ((SongListActivity) rows.getContext()).getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog instanceof TrackMissingErrorDialogFragment);
		return dialog;
	}

	/**
	 * Rows in the device's external audio table; the rescan takes it from 2 to 1.
	 */
	private static int mediaCount() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}
}
