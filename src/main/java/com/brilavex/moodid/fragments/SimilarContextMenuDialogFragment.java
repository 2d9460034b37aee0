/*
 * Context menu for one song, with artist, album, title, id and song-list type read from arguments.
 * It shows a title made from the song and artist, and a purchase row for every song-list type
 * except 0. A similar row dismisses the menu and asks the controller to discover songs similar to
 * the artist, track and id.
 */
package com.brilavex.moodid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.controllers.MoodIDController;

public class SimilarContextMenuDialogFragment  extends MoodIdDialogFragment {
	public static final String KEY_GNID = "gnId";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_SONG = "song";
	public static final String KEY_SONGLIST_TYPE = "songlistType";

	protected String artist = null;
	protected String album = null;
	protected String track = null;
	protected String gnId = null;
	protected int songlistType;

    public static SimilarContextMenuDialogFragment newInstance() {
		return new SimilarContextMenuDialogFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.similar_context_menu_dialog, container, false);

		getDialog().setOwnerActivity(getActivity());

		// Requires arguments. Missing string keys leave their fields null, and a missing song-list
		// type reads as -1.
		Bundle b = getArguments();
		artist = b.getString(KEY_ARTIST);
		album = b.getString(KEY_ALBUM);
		track = b.getString(KEY_SONG);
		gnId = b.getString(KEY_GNID);
		songlistType = b.getInt(KEY_SONGLIST_TYPE, -1);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss ();
			}
		});

		// The format receives the track first, then the artist.
		String trackAndArtist = String.format (getActivity ().getString (R.string.purchase_artist_album_fmt), track, artist);

		TextView tv = (TextView)v.findViewById(R.id.similar_title);
		if (tv != null) {
		    tv.setText (trackAndArtist);
		}

		final View purchaseContainer = v.findViewById(R.id.similar_purchase_container);
		// Only type 0 hides the purchase row; the -1 default for a missing type shows it.
		if (songlistType != 0) {
			purchaseContainer.setVisibility(View.VISIBLE);

			// Formatted with the artist first and then the track, the reverse of the title. It is
			// computed once here and captured by the click handler.
			final String purchaseQuery = String.format (getActivity ().getString (R.string.purchase_query_fmt), artist, track);

			View purchase = v.findViewById(R.id.similar_purchase);
			purchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction("INTENT_LAUNCH_COMMERCE_ACTIVITY");
					intent.putExtra("COMMERCE_QUERY_STRING", purchaseQuery);
					// Sent as an app-wide broadcast with the query as an extra, and the menu
					// closes after sending.
					v.getContext().getApplicationContext().sendBroadcast(intent);
					dismiss();
				}
			});
		} else {
			purchaseContainer.setVisibility(View.GONE);
		}

		TextView similar = (TextView) v.findViewById(R.id.similar_similar);
		similar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dismiss();
			    MoodIDController moodIDController = MoodIDApplication.getMoodIDController();
			    // The fields passed here hold the values loaded from the arguments when the view
			    // was created.
			    moodIDController.discoverSimilar (artist, track, gnId);
			}
		});

		return v;
	}

}
