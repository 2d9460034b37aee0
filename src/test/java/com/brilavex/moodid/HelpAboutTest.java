/*
 * Drives the app from its grid through the settings dialog to the help and about screens. Each
 * screen is then built from the intent the grid asked to start. fromSettings opens the dialog,
 * taps one entry and returns that intent. For each screen the test reads the web view's last
 * loaded URL and recreates the activity to count its container's children. The about page and the
 * feedback mail must both carry the id GravityUUID returns.
 */
package com.brilavex.moodid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.AboutActivity;
import com.brilavex.moodid.activities.HtmlActivity;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.fragments.SettingsDialogFragment;
import com.brilavex.utils.GravityUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings' help shows the help page from the assets; about shows the about page and sends feedback with the app's id.
 * Each keeps one page when the screen is turned.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	@Test
	public void helpAndAboutOpenTheirPagesAndFeedbackCarriesTheUuid() throws Exception {
		// The device holds one song, given as title, artist and mood id.
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		MoodIDActivity grid = AppHarness.startApp();
		Intent help = fromSettings(grid, R.id.settings_help_text, HtmlActivity.class);
		// Both entries are opened from the same grid.
		Intent about = fromSettings(grid, R.id.settings_about_text, AboutActivity.class);

		// setup() runs create, start and resume, so the fragment and its web view exist before the
		// URL is read.
		ActivityController<HtmlActivity> turned = Robolectric.buildActivity(HtmlActivity.class, help).setup();
		Activity html = turned.get();
		assertEquals("file:///android_asset/html/help.html", shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl());
		// recreate() stands for turning the screen; a count of 1 shows the restored fragment was
		// not added again on top of itself.
		assertEquals(1, ((ViewGroup) turned.recreate().get().findViewById(R.id.html_fragment_container)).getChildCount());

		ActivityController<AboutActivity> aboutTurned = Robolectric.buildActivity(AboutActivity.class, about).setup();
		// The about checks below run on the recreated activity.
		assertEquals(1, ((ViewGroup) aboutTurned.recreate().get().findViewById(R.id.about_fragment_container)).getChildCount());
		Activity aboutScreen = aboutTurned.get();
		String page = shadowOf((WebView) aboutScreen.findViewById(R.id.webview)).getLastLoadedUrl();
		String uuid = GravityUUID.getUUID(aboutScreen);
		// The page URL is passed as the message, so a failure shows it.
		assertTrue(page, page.contains("uid=" + uuid));
		aboutScreen.findViewById(R.id.btn_feedback).performClick();
		// getNextStartedActivity returns the intent the feedback click asked to start.
		Intent mail = shadowOf(aboutScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail body must end with a "UserID:" line followed by the id.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("UserID:\n" + uuid));
	}

	/** Opens the settings dialog from the grid, taps an entry and returns the activity it starts. */
	private static Intent fromSettings(MoodIDActivity grid, int entry, Class<?> cls) {
		grid.findViewById(R.id.settings_button).performClick();
		// Running the main looper's pending work commits the dialog's transaction, so the lookup
		// by tag "dialog" finds it.
		shadowOf(Looper.getMainLooper()).idle();
		SettingsDialogFragment settings = (SettingsDialogFragment) grid.getSupportFragmentManager().findFragmentByTag("dialog");
		settings.getView().findViewById(entry).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return AppHarness.waitForStartedActivity(grid, cls);
	}
}
