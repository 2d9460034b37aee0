/*
 * Shows an about page in a web view and offers a feedback email. The page address is built once
 * per fragment from the application's user id, region country code and language, then loaded when
 * the view is created. The feedback button opens a send intent whose body carries the user id from
 * GravityUUID.
 */
package com.brilavex.moodid.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.utils.GravityUUID;
import com.brilavex.utils.OurLogger;
import com.brilavex.utils.Region;

public class AboutFragment extends Fragment {
	private final static String TAG = "About";
	/**
	 * This is an instance field, so it holds the static user id, country and language as they are
	 * when the fragment is constructed, not when its view is shown.
	 */
	private final String URL = "http://about.app.example/?aid=YOUR_APP_ID&v=2.0.0&uid=" +
					MoodIDApplication.sapiUserID +
					"&country=" + Region.getCountryCode() + "&lang=" + MoodIDApplication.getLanguage();
	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OurLogger.info (TAG, "onCreateView");
		View v = inflater.inflate(R.layout.about_fragment, container, false);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		OurLogger.info (TAG, "AboutFragment URL: " + URL);
		if (webView != null) {
			// An alpha of 1 out of 255 makes the page background almost fully transparent, so the
			// layout behind it shows through.
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// A plain client keeps link navigation inside this view instead of handing it to an
			// external browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(URL);
	    }

		ViewGroup button = (ViewGroup) v.findViewById(R.id.btn_feedback);
	    button.setOnClickListener (new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		emailIntent.setType("plain/text");
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String []{"support@app.example"});
	    		// The body starts with four blank lines for the user's own text, followed by the
	    		// id GravityUUID returns for this activity.
	    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\nUserID:\n" + GravityUUID.getUUID(AboutFragment.this.getActivity()));
	    		AboutFragment.this.startActivity (emailIntent);
			}
		});
	    return v;
	}
}
