/*
 * Stand-in for the support library's v7 AppCompatActivity, because the v7 library is not served
 * here: a support-v4 FragmentActivity whose support action bar hands on to the framework's action
 * bar (the manifest's Theme.Holo.Light gives one).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Any theme works here; the library's activity requires a Theme.AppCompat theme.
 */
public class AppCompatActivity extends FragmentActivity {
	private ActionBar mSupportActionBar;

	/** Null when the window has no framework action bar. */
	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null && getActionBar() != null) {
			mSupportActionBar = new ActionBar(this, getActionBar());
		}
		return mSupportActionBar;
	}
}
