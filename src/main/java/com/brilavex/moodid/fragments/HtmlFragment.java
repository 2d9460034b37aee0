/*
 * Displays one page in a web view, chosen by the "url" argument. Addresses starting with "http"
 * load from the network. Anything else is treated as an asset file name: it goes through the
 * host's localized path lookup when the host is a MoodIDBaseActivity, and otherwise comes from the
 * html asset folder.
 */
package com.brilavex.moodid.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.MoodIDBaseActivity;
import com.brilavex.utils.OurLogger;

public class HtmlFragment extends Fragment {
	private final static String TAG = "HtmlFragment";
	public static final String ARG_URL = "url";

	public HtmlFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OurLogger.info (TAG, "onCreateView");
		View v = inflater.inflate(R.layout.html_fragment, container, false);
		WebView wv = (WebView) v.findViewById(R.id.webview);
		wv.setWebViewClient(new WebViewClient());
    	Activity act = getActivity();
		// The fragment must be created with arguments, and a missing url leaves the web view
		// blank.
		String url = getArguments().getString(ARG_URL);
		if (wv != null && url != null) {
			wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
			// The prefix check also matches "https" addresses.
			if (url.startsWith("http")) {
				wv.loadUrl(url);
			} else if (act instanceof MoodIDBaseActivity) {
				url = ((MoodIDBaseActivity) act).getLocalizedHtmlFilePath(url);
				// The localized path is relative to the asset root, unlike the fallback, which
				// adds the html/ folder itself; for example "faq.html" under another host loads
				// the asset html/faq.html.
				wv.loadUrl("file:///android_asset/" + url);
			} else {
				// falls back to the non-localized html
				wv.loadUrl("file:///android_asset/html/" + url);
			}
	    }
		return v;
	}
}
