/*
 * Checks the grid's share button from its dialog through to an upload, and again after a logout.
 * The share dialog must show the grid thumbnail rather than the loading animation, and its
 * description must name the library's most common mood. post presses the post button and waits for
 * a toast showing the success text, then returns the session's access token. After a logout from
 * settings no "access_token" preference may remain, and a second post must give a different token.
 * The share, settings and toast dialogs are all looked up by the same tag, "dialog".
 */
package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.fragments.SettingsDialogFragment;
import com.brilavex.moodid.fragments.ShareDialogFragment;
import com.brilavex.moodid.fragments.ToastDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grid's share button: the dialog previews the grid picture; post signs in, uploads and toasts. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void sharePostsTheGridPictureAndLogoutEndsTheSession() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		MoodIDActivity grid = AppHarness.startApp();
		View share = grid.findViewById(R.id.share_button);
		// isShown is true only when the button and all its ancestors are visible.
		assertTrue(share.isShown());

		share.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShareDialogFragment dialog = (ShareDialogFragment) dialog(grid);
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.share_thumb).getVisibility());
		// The loading animation is gone, so the preview is ready.
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.share_loading_anim).getVisibility());
		String message = ((TextView) dialog.getView().findViewById(R.id.share_description)).getText().toString();
		// The description is passed as the message, so a failure shows it.
		assertTrue(message, message.contains(MoodIDApplication.getMoodIDController().getMostCommonLibraryMood()));

		// The first token is kept to compare it with the one after logout.
		String firstToken = post(grid, dialog);

		// Settings' log out ends the session, so the next share signs in again with a new token
		grid.findViewById(R.id.settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((SettingsDialogFragment) dialog(grid)).getView().findViewById(R.id.settings_facebook_logout).performClick();
		// Running the looper lets the logout click's work finish before the preference is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// and keeps no saved token for the next start to restore
		assertFalse(MoodIDApplication.getMoodIDController().getFbManager().mPrefs.contains("access_token"));
		share.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A new session must sign in again and give a new token.
		assertNotEquals(firstToken, post(grid, (ShareDialogFragment) dialog(grid)));
	}

	/** Presses post, waits for the success toast and returns the session's token. */
	private static String post(MoodIDActivity grid, ShareDialogFragment dialog) {
		// The success text is read once, before the click, and compared on each poll.
		String success = grid.getString(R.string.fb_success_msg);
		dialog.getView().findViewById(R.id.btn_share_post).performClick();
		// The view is checked for null because the toast fragment can be found by its tag before
		// its view exists.
		AppHarness.waitUntil(() -> dialog(grid) instanceof ToastDialogFragment && dialog(grid).getView() != null
				&& success.equals(((TextView) dialog(grid).getView().findViewById(R.id.toast_text)).getText().toString()));
		// The token is read after the toast, so the sign-in has finished by then.
		String token = MoodIDApplication.getMoodIDController().getFbManager().fb.getAccessToken();
		assertNotNull(token);
		return token;
	}

	/**
	 * Returns whichever fragment currently holds the shared tag, or null if none does.
	 */
	private static Fragment dialog(MoodIDActivity grid) {
		return grid.getSupportFragmentManager().findFragmentByTag("dialog");
	}
}
