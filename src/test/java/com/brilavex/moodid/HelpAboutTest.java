package com.brilavex.moodid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

/** Settings' help shows the help page from the assets; about shows the about page and sends feedback with the app's id. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	@Test
	public void helpAndAboutOpenTheirPagesAndFeedbackCarriesTheUuid() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		MoodIDActivity grid = AppHarness.startApp();
		Intent help = fromSettings(grid, R.id.settings_help_text, HtmlActivity.class);
		Intent about = fromSettings(grid, R.id.settings_about_text, AboutActivity.class);

		Activity html = Robolectric.buildActivity(HtmlActivity.class, help).setup().get();
		assertEquals("file:///android_asset/html/help.html", shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl());

		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		String page = shadowOf((WebView) aboutScreen.findViewById(R.id.webview)).getLastLoadedUrl();
		String uuid = GravityUUID.getUUID(aboutScreen);
		assertTrue(page, page.contains("uid=" + uuid));
		aboutScreen.findViewById(R.id.btn_feedback).performClick();
		Intent mail = shadowOf(aboutScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("UserID:\n" + uuid));
	}

	/** Opens the settings dialog from the grid, taps an entry and returns the activity it starts. */
	private static Intent fromSettings(MoodIDActivity grid, int entry, Class<?> cls) {
		grid.findViewById(R.id.settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SettingsDialogFragment settings = (SettingsDialogFragment) grid.getSupportFragmentManager().findFragmentByTag("dialog");
		settings.getView().findViewById(entry).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return AppHarness.waitForStartedActivity(grid, cls);
	}
}
