/*
 * Stand-in for the social network SDK's Facebook session, because neither the SDK nor its
 * sign-in can be had here: authorize completes at once with a new session (a token and an
 * expiry); logout ends it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Permissions are ignored here; the SDK asks the user to grant them.
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		listener.onComplete(values);
	}

	/** authorize starts no activity, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
	}

	/** An expiry of 0 means the token does not expire. */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
