package com.brilavex.commerce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brilavex.mediamodel.Song;
import com.brilavex.utils.OurLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The music store: preview look-ups for discover tracks and its search page for purchases.
 */
public class SevenDigital {
	private static final String TAG = "SevenDigital";
	private static final String STORE_URL = System.getProperty("habumusic.store.url", "https://store.example/");

	public interface UrlForPreviewListener {
		void postUrlForPreview(String URL, Song playingSong, int position);
		void postNullTrackId(Song nullSong, int songPosition);
	}

	/**
	 * Looks the query ("artist title") up at the store on a background thread, then hands the
	 * track's preview URL, or the lack of a track, to the listener on the main thread.
	 */
	public static void requestPreviewURL(final UrlForPreviewListener listener, final String query, final Song song, final int position) {
		// The handler is bound to the main looper, so the listener is always called on the main
		// thread, whichever thread made the request.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String url = null;
				try {
					// The query is URL-encoded as UTF-8, so "a b" goes out as "a+b".
					HttpURLConnection conn = (HttpURLConnection)new URL(STORE_URL + "preview?q=" + URLEncoder.encode(query, "UTF-8")).openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						// Only the first line of the body is read; it holds the preview URL, or is
						// missing when the store has no track.
						url = in.readLine();
						in.close();
					}
					conn.disconnect();
				} catch (IOException e) {
					OurLogger.error(TAG, "requestPreviewURL(): look-up failed for " + query, e);
				}
				// A failed request, a non-200 answer, an empty body and a blank line all become
				// "", so each of them ends in postNullTrackId.
				final String previewUrl = (url == null) ? "" : url.trim();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (previewUrl.length() > 0)
							listener.postUrlForPreview(previewUrl, song, position);
						else
							listener.postNullTrackId(song, position);
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the store's search page for the query. The context may be the application's, so the
	 * page opens in a new task.
	 */
	public static void launch(Context context, String query) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + "search?q=" + Uri.encode(query)));
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
