package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.NetworkErrorDialogFragment;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.stubs.server.StandInServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/**
 * A mood tapped on the Discover grid lists the discover service's tracks of that mood, and a row
 * tap plays the track's preview from the store; when the service can't be reached, a tapped mood
 * brings up the network error dialog, which opens the network settings, and so does an empty
 * answer from the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	/**
	 * urls[0] is the discover service, whose port is reused below. urls[1] is the store that
	 * serves previews.
	 */
	private static String[] urls;

	@BeforeClass
	public static void servers() throws Exception {
		urls = AppHarness.startServer("US"); // Discover is offered in the US
	}

	@Test
	public void discoverMoodListsAndPlaysPreviewsOrShowsNetworkError() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" }); // simple mood 65322
		ActivityController<MoodIDActivity> gridScreen = AppHarness.startGrid();
		MoodIDActivity grid = gridScreen.get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		// The tab is switched only once Discover is on and the one song is counted.
		AppHarness.waitUntil(() -> app.isDiscoverEnabled() && app.getMoodGridController().getGridCount(0, 4) == 1);
		grid.getActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MoodIDController.getGridMode());

		// simple mood 65323 holds the catalogue's Warm Porch and Candy Street
		Intent tap = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("2@4"));
		assertEquals(1, tap.getIntExtra("SONGLIST_TYPE", -1));
		// The grid stops before the list starts, as on a device.
		gridScreen.pause().stop();
		ActivityController<SongListActivity> listScreen = Robolectric.buildActivity(SongListActivity.class, tap).setup();
		ListView rows = listScreen.get().findViewById(R.id.songlist);
		// Rows arrive from the service after the screen is set up, so the test waits for both.
		AppHarness.waitUntil(() -> rows.getChildCount() == 2);
		// Compared as a set, so the service's row order is not asserted.
		Set<String> shown = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			shown.add(text(rows.getChildAt(i), R.id.songlist_song_title) + "|" + text(rows.getChildAt(i), R.id.songlist_artist_name));
		}
		assertEquals(Set.of("Warm Porch|Copper Avenue", "Candy Street|Juno Parade"), shown);

		// the tapped row plays its preview, looked up at the store
		View row = rows.getChildAt(0);
		String title = text(row, R.id.songlist_song_title);
		String gnId = title.equals("Warm Porch") ? "cat-0004" : "cat-0005";
		MusicMachineService music = app.getMusicService();
		row.performClick();
		AppHarness.waitUntil(() -> music.isPlaying() && title.equals(music.getNowPlaying().getTitle()));
		// The preview source is the store's base URL, then "previews/", then the gn id.
		assertEquals(DataSource.toDataSource(urls[1] + "previews/" + gnId), shadowOf(music.getPlayer()).getDataSource());

		// with the discover service gone, another Discover mood brings up the network error dialog
		listScreen.pause().stop();
		// The grid resumes before the list is destroyed, in back-navigation order.
		gridScreen.restart().resume();
		listScreen.destroy();
		// From here the discover service cannot be reached.
		StandInServer.stop();
		tap = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"));
		gridScreen.pause().stop();
		SongListActivity offline = Robolectric.buildActivity(SongListActivity.class, tap).setup().get();
		AppHarness.waitUntil(() -> offline.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NetworkErrorDialogFragment);
		NetworkErrorDialogFragment network = (NetworkErrorDialogFragment) offline.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(offline.getString(R.string.network_error_text),
				((TextView) network.getView().findViewById(R.id.network_error_text)).getText().toString());
		network.getView().findViewById(R.id.btn_open_network_settings).performClick();
		// The button opens the system's wireless settings screen.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());

		// a service that answers with an empty body brings up the same dialog
		gridScreen.restart().resume();
		// Takes over the stopped service's port, so the app's host settings need no change.
		HttpsServer empty = emptyAnswerServer(URI.create(urls[0]).getPort());
		tap = AppHarness.tapMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("3@3"));
		gridScreen.pause().stop();
		SongListActivity nothing = Robolectric.buildActivity(SongListActivity.class, tap).setup().get();
		AppHarness.waitUntil(() -> nothing.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NetworkErrorDialogFragment);
		// A 0 s delay stops it at once and frees the port.
		empty.stop(0);
	}

	/** An HTTPS server on the port, with the stand-in server's key, answering every request with an empty body. */
	private static HttpsServer emptyAnswerServer(int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInServer.tlsContext()));
		server.createContext("/", ex -> {
			// A length of -1 sends no body at all, while status 200 still reports success.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
