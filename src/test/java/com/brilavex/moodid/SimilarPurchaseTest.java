package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.SimilarListActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.fragments.SimilarContextMenuDialogFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A library row's similar button offers "similar", which opens the list of songs in that song's
 * mood as Discover answers; in that list the offer holds "purchase", which opens the store's
 * search page for the song.
 */
@RunWith(RobolectricTestRunner.class)
public class SimilarPurchaseTest {

	/**
	 * Started once for the class, so Discover is on for the whole test.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		AppHarness.startServer("US"); // Discover is offered in the US
	}

	@Test
	public void similarListsSongsOfTheSameMoodAndPurchaseOpensTheStore() throws Exception {
		// the recognition stand-in gives this song the gn_id of the catalogue's "Morning Light" (mood 42967)
		AppHarness.setupDevice(new String[] { "Morning Light", "Harbour Lane", "42967" });
		RuntimeEnvironment.setQualifiers("+h800dp"); // a tall phone: the similar list's three rows all on screen
		// The qualifier is set before any screen is built, so every screen gets the tall layout.
		Intent intent = AppHarness.tapMood(AppHarness.startApp(), MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		// Wait for Discover before the list is built; openSimilarMenu needs the similar button
		// visible.
		AppHarness.waitUntil(MoodIDApplication.getMoodIDController()::isDiscoverEnabled);
		SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.songlist);
		AppHarness.waitUntil(() -> rows.getChildCount() == 1);

		View menu = openSimilarMenu(list, rows.getChildAt(0));
		assertEquals("Morning Light by Harbour Lane", text(menu, R.id.similar_title));
		// Purchase is hidden for a library song and appears only in the similar list.
		assertEquals(View.GONE, menu.findViewById(R.id.similar_purchase_container).getVisibility());
		menu.findViewById(R.id.similar_similar).performClick();
		Intent similarIntent = AppHarness.waitForStartedActivity(list, SimilarListActivity.class);
		SimilarListActivity similar = Robolectric.buildActivity(SimilarListActivity.class, similarIntent).setup().get();
		ListView similarRows = similar.findViewById(R.id.songlist);
		// All three rows must be laid out, which the tall screen allows.
		AppHarness.waitUntil(() -> similarRows.getChildCount() == 3);

		// the catalogue's other mood 42967 tracks, the seed itself left out
		Set<String> shown = new HashSet<String>();
		// Rows come in any order, so they are compared as a set and Slow River's row is kept for
		// the purchase menu.
		View slowRiver = null;
		for (int i = 0; i < 3; i++) {
			View row = similarRows.getChildAt(i);
			shown.add(text(row, R.id.songlist_song_title) + "|" + text(row, R.id.songlist_artist_name));
			if ("Slow River".equals(text(row, R.id.songlist_song_title))) {
				slowRiver = row;
			}
		}
		// Slow River shares the seed's artist, yet only the seed itself is left out.
		assertEquals(Set.of("Morning Tide|The Lantern Keepers", "Quiet Fields|Mira Solen", "Slow River|Harbour Lane"), shown);
		assertEquals(similar.getString(R.string.similar_to), similar.getActionBar().getTitle().toString());
		// The subtitle names the seed as title, then artist.
		assertEquals("Morning Light - Harbour Lane", similar.getActionBar().getSubtitle().toString());

		menu = openSimilarMenu(similar, slowRiver);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.similar_purchase_container).getVisibility());
		menu.findViewById(R.id.similar_purchase).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The query is artist then title, each space encoded as %20, after the store base URL
		// passed in as a system property.
		assertEquals(Uri.parse(System.getProperty("habumusic.store.url") + "search?q=Harbour%20Lane%20Slow%20River"),
				store.getData());
	}

	/** Presses the row's similar button; returns the context dialog's view. */
	private static View openSimilarMenu(FragmentActivity screen, View row) {
		View button = row.findViewById(R.id.similar_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The cast also checks that the shown dialog is the similar menu.
		return ((SimilarContextMenuDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
