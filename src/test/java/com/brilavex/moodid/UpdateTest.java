package com.brilavex.moodid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.UpdaterActivity;
import com.brilavex.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The updater screen, opened as the updater's notifications open it: the update host offers
 * version 2 to the app's version 1, so the file is downloaded under a progress notification and
 * its install is started; without the host, the check reports a network error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.PostedNotifications.class)
public class UpdateTest {

	@BeforeClass
	public static void servers() throws Exception {
		// Runs once, before the test's application is created. The test stops the server itself
		// halfway.
		AppHarness.startServer("US"); // its update is version 2
	}

	@Test
	public void newerVersionIsDownloadedAndItsInstallStarted() throws Exception {
		AppHarness.setupDevice();
		Application app = RuntimeEnvironment.getApplication();
		// no screen links here: the updater's own notifications open the screen with this intent
		UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class,
				new Intent(app, UpdaterActivity.class)).setup().get();

		Intent[] install = new Intent[1];
		// A one-element array, since the lambda can capture only effectively final locals.
		// getNextStartedActivity hands each intent out once, so it is kept as it is read.
		AppHarness.waitUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install opens a file: uri of the downloaded file. Its bytes must equal the update
		// file byte for byte.
		assertEquals("file", install[0].getData().getScheme());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/update.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

		// the download ran under a notification that opens this screen, gone once it ended
		String downloading = app.getString(R.string.progress_bar_downloading);
		// Taken from the kept list, since the manager no longer holds it. String.valueOf turns a
		// null ticker into "null", which never matches.
		Notification progress = PostedNotifications.posted.stream()
				.filter(n -> downloading.equals(String.valueOf(n.tickerText))).findFirst().orElseThrow();
		assertEquals(UpdaterActivity.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelled once the download ended.
		assertFalse(shadowOf(nm).getAllNotifications().contains(progress));

		// The status text is the first child of the screen's own root view.
		ViewGroup screen = (ViewGroup) ((ViewGroup) updater.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) screen.getChildAt(0);
		AppHarness.waitUntil(() -> app.getString(R.string.download_successful).equals(text.getText().toString()));

		// with the update host gone, the check reports a network error and downloads nothing
		StandInServer.stop();
		// A new screen with the same intent runs a new check, now with no host to answer.
		UpdaterActivity again = Robolectric.buildActivity(UpdaterActivity.class, new Intent(app, UpdaterActivity.class)).setup().get();
		TextView outcome = (TextView) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		AppHarness.waitUntil(() -> app.getString(R.string.error_network_message).equals(outcome.getText().toString()));
		// Still one progress notification in all, so the failed check posted none.
		assertEquals(1, PostedNotifications.posted.stream().filter(n -> downloading.equals(String.valueOf(n.tickerText))).count());
	}

	/** Keeps every notification posted, since the progress one is cancelled when the download ends. */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * Static, so the test reads it without the shadow instance. It lasts for the whole class,
		 * so counts take in every test here.
		 */
		static final List<Notification> posted = new CopyOnWriteArrayList<Notification>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			posted.add(notification);
			// Still handed on, so getAllNotifications and cancel keep working.
			super.notify(tag, id, notification);
		}
	}
}
