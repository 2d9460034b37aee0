/*
 * Checks for a newer app version by sending a HEAD request and reading a version number from a
 * named response header. It reuses the URL and user agent stored by the download base class but
 * replaces run, so nothing is downloaded. Results go to its own three-method listener.
 */
package com.brilavex.moodid.controllers;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.brilavex.utils.OurLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;

public class VersionChecker extends Downloader {
	static final private String logTag = "VersionChecker";
	
	private Listener listener = null;
	private String versionHeaderKey = null;
	private int currentVersion = 0;
	
	public VersionChecker(Context parent, Listener listener, String origin, String ua, String versionHeaderKey, int currentVersion) {
		super(parent, null, origin, ua);
		
		this.listener = listener;
		this.versionHeaderKey = versionHeaderKey;
		this.currentVersion = currentVersion;
	}
	
	public void run() {
		AndroidHttpClient httpClient	= null;
		boolean alreadyHaveLatest		= false;
		
		try {
			HttpHead httpHead = new HttpHead(this.itemUrl);
			httpClient = AndroidHttpClient.newInstance(this.userAgent);
			HttpResponse httpResponse = httpClient.execute(httpHead);
			int responseNum = httpResponse.getStatusLine().getStatusCode();
			// A non-2xx status, a missing header or a null value leaves the flag false, which
			// reports needsUpdate rather than an error.
			if(responseNum > 199 && responseNum < 300) {
				Header versionHeader = httpResponse.getFirstHeader(this.versionHeaderKey);
				if (versionHeader != null) {
					String versionStr = versionHeader.getValue();
					if (versionStr != null) {
						// get the latest versionId
						int latestVersion = Integer.parseInt(versionStr);
						
						// compare latest version with current version
						OurLogger.info(logTag, "Current Version: " + this.currentVersion);
						OurLogger.info(logTag, "Latest Version: " + latestVersion);
						// For example, current 5 with header value 5 reports alreadyUpToDate,
						// while value 6 reports needsUpdate.
						if (latestVersion <= this.currentVersion) {
							alreadyHaveLatest = true;
						}
					}
				}
			}
		} catch (IOException | IllegalArgumentException ie) {
			// A non-numeric header throws NumberFormatException, a subclass of
			// IllegalArgumentException, so it counts as a network error; return skips the update
			// result while finally still closes the client.
			ie.printStackTrace();
			listener.networkError();
			return;
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}
		
		if(alreadyHaveLatest) {
			listener.alreadyUpToDate();
		} else {
			listener.needsUpdate();
		}

	}
	
	public interface Listener {
		void needsUpdate();
		void alreadyUpToDate();
		void networkError();
	}
}
