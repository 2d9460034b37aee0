/*
 * Stand-in for the social network SDK's AsyncFacebookRunner and the Graph service behind it,
 * because neither can be had here. Each request is answered on its own thread from what has been
 * sent, kept in memory for the process (shared by all instances): GET me/albums lists the albums,
 * POST me/albums creates one, POST <album id>/photos stores a photo in it. Any other call, an
 * unknown album or a request without a valid session reaches onFacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	/** Albums in creation order: id, name, description. */
	private static final List<JSONObject> sAlbums = new ArrayList<JSONObject>();
	/** Photos: id, album id, message, and the bytes under "source". */
	private static final List<Bundle> sPhotos = new ArrayList<Bundle>();
	private static long sLastId = 100000;

	private final Facebook mFb;

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					// The SDK's runner sends a request without a token instead and hands any Graph
					// error body to onComplete. Here such failures reach onFacebookError, and
					// onIOException is never called.
					if (!mFb.isSessionValid()) {
						throw new FacebookError("no valid session");
					}
					response = answer(graphPath, params, httpMethod);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
					return;
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	private static synchronized String answer(String path, Bundle params, String method) throws JSONException {
		String[] parts = path.split("/", -1);
		if (parts.length == 2 && parts[0].equals("me") && parts[1].equals("albums")) {
			if (method.equals("GET")) {
				String limit = text(params, "limit");
				int n = limit != null ? Math.min(Integer.parseInt(limit), sAlbums.size()) : sAlbums.size();
				return new JSONObject().put("data", new JSONArray(sAlbums.subList(0, n))).toString();
			}
			if (method.equals("POST") && text(params, "name") != null) {
				JSONObject album = new JSONObject().put("id", String.valueOf(++sLastId))
						.put("name", text(params, "name")).put("description", text(params, "description"));
				sAlbums.add(album);
				return new JSONObject().put("id", album.getString("id")).toString();
			}
		}
		if (parts.length == 2 && parts[1].equals("photos") && method.equals("POST")
				&& findAlbum(parts[0]) != null && params.getByteArray("source") != null) {
			Bundle photo = new Bundle();
			photo.putString("id", String.valueOf(++sLastId));
			photo.putString("album", parts[0]);
			photo.putString("message", text(params, "message"));
			photo.putByteArray("source", params.getByteArray("source"));
			sPhotos.add(photo);
			return new JSONObject().put("id", photo.getString("id")).toString();
		}
		throw new FacebookError("unsupported request: " + method + " " + path);
	}

	private static JSONObject findAlbum(String id) throws JSONException {
		for (JSONObject album : sAlbums) {
			if (album.getString("id").equals(id)) {
				return album;
			}
		}
		return null;
	}

	/** A parameter sent as a string or as UTF-8 bytes. */
	private static String text(Bundle params, String key) {
		Object value = params.get(key);
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
