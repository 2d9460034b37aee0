package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SongListActivity;
import com.brilavex.moodid.activities.SplashActivity;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.NetworkErrorDialogFragment;
import com.brilavex.moodid.fragments.NoSongsInMoodDialogFragment;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A start without network shows the no-network dialog once, and the library is analysed when the
 * network comes back; a song added and the card mounted again bring up the "library changed" alert,
 * whose OK has the device scan again, and the song is stored and counted; a tap on a mood the
 * library lacks offers Discover for it, and the offer switches there.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@BeforeClass
	public static void servers() throws Exception {
		AppHarness.startServer("US"); // Discover is offered in the US
	}

	@Test
	public void noNetworkLibraryChangedAndNoSongsInMoodDialogs() throws Exception {
		File dir = AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" }); // simple mood 65322
		// the device has no network: no active network, and the system's sticky broadcast says so
		Application device = RuntimeEnvironment.getApplication();
		ConnectivityManager network = (ConnectivityManager) device.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		// The broadcast is sticky, so a receiver the app registers later still gets the no-network
		// state at once.
		device.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = AppHarness.waitForStartedActivity(splash.get(), MoodIDActivity.class);
		splash.pause().stop(); // the host's unregisterReceiver drops the receivers of every screen
		ActivityController<MoodIDActivity> gridScreen = Robolectric.buildActivity(MoodIDActivity.class, next).setup();
		MoodIDActivity grid = gridScreen.get();
		// Lets the posted dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		NetworkErrorDialogFragment noNetwork = (NetworkErrorDialogFragment) dialog(grid);
		TextView noNetworkText = noNetwork.getView().findViewById(R.id.network_error_text);
		assertEquals(grid.getString(R.string.no_network_text), noNetworkText.getText().toString());
		noNetwork.getView().findViewById(R.id.btn_network_error_cancel).performClick();
		// Pausing and resuming checks that the dialog does not come back on resume.
		gridScreen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog(grid));

		// the network comes back: the library is analysed and counted
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Without the no-connectivity extra, this broadcast reports the network as back.
		device.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		MoodIDController app = MoodIDApplication.getMoodIDController();
		MoodGridController moods = app.getMoodGridController();
		// (the grid may count it twice for a while: its heat map can take the song in before its count does)
		AppHarness.waitUntil(() -> app.isDiscoverEnabled() && !app.getMoodService().isCurrentlyIndexing()
				&& AppHarness.libraryTitles().equals(List.of("Calm One")) && moods.getGridCount(0, 4) > 0);

		// a song is added and the card mounted again: the "library changed" alert comes up while the
		// device's media scanner reads the card (its stand-in is held back until then); once the
		// scan is done the app analyses the new song, and OK has the device scan the storage again
		AppHarness.writeTaggedMp3(new File(dir, "song1.mp3"), "Calm Two", "Artist B", "42967");
		AlertDialog changed = AppHarness.mountWithScannerHeldBack(dir);
		assertEquals(grid.getString(R.string.library_changed_text), shadowOf(changed).getMessage().toString());
		AppHarness.waitUntil(() -> !app.getMoodService().isCurrentlyIndexing() && AppHarness.libraryTitles().size() == 2);
		// Cleared so the check below sees only what OK sends, not the mount sent above.
		shadowOf(device).clearBroadcastIntents();
		changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK must send a mount for the external storage root, not for the test folder.
		assertTrue(shadowOf(device).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())
				&& Environment.getExternalStorageDirectory().getPath().equals(i.getData().getPath())));
		// getGridCount is 0-based, so (0,4) is cell (1,5), simple mood 65322, where both songs
		// sit.
		AppHarness.waitUntil(() -> moods.getGridCount(0, 4) == 2 && !app.getMoodService().isCurrentlyIndexing());
		assertEquals(List.of("Calm One", "Calm Two"), AppHarness.libraryTitles());

		// simple mood 65323 sits at 1-based (2,4) and holds no library song
		Intent tap = new Intent("GRID_SELECTED").putExtra("GridX", 2).putExtra("GridY", 4);
		// Sent as the grid's broadcast, so the touch handling is bypassed.
		device.sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		NoSongsInMoodDialogFragment noSongs = (NoSongsInMoodDialogFragment) dialog(grid);
		TextView text = noSongs.getView().findViewById(R.id.toast_text);
		String mood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(65323).getWord();
		assertEquals(String.format(grid.getString(R.string.no_songs_in_mood_fmt), mood), text.getText().toString());

		// A tap on the dialog's text takes up the Discover offer.
		text.performClick();
		Intent discover = AppHarness.waitForStartedActivity(grid, SongListActivity.class);
		// Both the grid mode and the action bar tab switch to Discover, index 1.
		assertEquals(1, MoodIDController.getGridMode());
		assertEquals(1, grid.getActionBar().getSelectedNavigationIndex());
		assertEquals(1, discover.getIntExtra("SONGLIST_TYPE", -1));
		// The query is the simple mood id as text.
		assertEquals("65323", discover.getStringExtra("SONGLIST_QUERY_ARG"));
	}

	private static Fragment dialog(MoodIDActivity grid) {
		// All the app's dialogs are looked up under the single tag "dialog".
		return grid.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
