package com.brilavex.moodid.controllers;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.brilavex.utils.OurLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a file from a given URL using an Apache HttpClient. Saves the file to
 * device memory. Uses listener pattern to update interested UI components.
 * 
 * @see android.content.Context
 * @see org.apache.http.client.HttpClient
 * @see		Listener
 * 
 */
public class Downloader extends Thread {
	static final private String logTag = "Downloader";
	
	
//MEMBERS
	protected Context				parent			= null;
	protected Listener		listener		= null;
	protected String 			itemUrl			= null;
	protected String 			userAgent		= null;
	private String				fileName		= null;
	private HttpEntity			entity			= null;
	private DataOutputStream		dataOutputStream	= null;
	
//METHODS -- PUBLIC
	/**
	 * Construct the Downloader
	 * 
	 * @param parent		the Download's "owner"
	 * @param listener		the Download's UI component listener
	 * @param itemUrl		the URL of the file to download
	 * @param userAgent		the downloader's user-agent
	 */
	public Downloader(Context parent, Listener listener, String itemUrl, String userAgent) {
		// fileName is the URL's last path segment; it names the file in app-private storage that
		// is written and later looked up.
		this.parent = parent;
		this.listener = listener;
		this.itemUrl = itemUrl;
		this.userAgent = userAgent;
		
		// determine the file name
		this.fileName = Uri.parse(this.itemUrl).getLastPathSegment();
	}

	/**
	 * Thread.run() override
	 */
	@Override
	public void run() {

		// Listener callbacks run on this background thread, not the UI thread.
		if(this.doDownload()) {
			// downloadFinished fires only when the write succeeded and the file under fileName
			// exists afterwards.
			File downloadedFile = this.parent.getFileStreamPath(this.fileName);
			if(downloadedFile.exists()) {
				listener.downloadFinished(downloadedFile);
			}
		}
	}
	
	/**
	 * Get the size of the file.
	 * 
	 * This will be 0 until a response entity has been received.
	 * @return the size of the file in bytes
	 */
	public int totalSize() {
		// HttpEntity.getContentLength returns a negative value when the length is unknown, so this
		// can be below 0 even after a response.
		return (this.entity != null) ? (int)this.entity.getContentLength() : 0;
	}
	
	/**
	 * Gets the number of bytes written so far
	 * 
	 * @return	the number of bytes written, or 0 if the download hasn't started
	 */
	public int currentProgress() {
		// DataOutputStream.size() counts the bytes written through it and stops growing at
		// Integer.MAX_VALUE.
		return (this.dataOutputStream != null) ? this.dataOutputStream.size() : 0;
	}

	/**
	 * Download the file from the URL passed in to the constructor.
	 */
	public boolean doDownload() {
		boolean retVal	= false;
		AndroidHttpClient httpClient	= null;
		try {
			HttpGet httpget = new HttpGet(this.itemUrl);
			httpClient = AndroidHttpClient.newInstance(this.userAgent);
			HttpResponse response = httpClient.execute(httpget);
			int responseNum = response.getStatusLine().getStatusCode();
			// Only 2xx statuses count as success; every other status is logged and reported as
			// networkError.
			if(responseNum > 199 && responseNum < 300) {
				this.entity = response.getEntity();
				try {
					// Kept in a field so currentProgress can report the bytes written while
					// writeTo runs.
					this.dataOutputStream = new DataOutputStream(this.parent.openFileOutput(this.fileName, Context.MODE_WORLD_READABLE));
					this.entity.writeTo(this.dataOutputStream);
					retVal = true;
				} catch (IOException ie) {
					ie.printStackTrace();
					listener.filesystemError();
				} finally {
					if (this.dataOutputStream != null) {
						try {
							this.dataOutputStream.close();
						} catch (IOException ce) {
							ce.printStackTrace();
							// A failed close after a good write turns the result into failure. If
							// the write had already failed, filesystemError was sent then, so it
							// is not sent twice.
							if (retVal) {
								retVal = false;
								listener.filesystemError();
							}
						}
					}
				}
			} else {
				OurLogger.error(logTag, response.getStatusLine().toString());
				listener.networkError();
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			listener.networkError();
		} finally {
			// The client is closed on every path, including after errors.
			if (httpClient != null) {
				httpClient.close();
			}
		}
		
		return retVal;
	}
	
//LISTENER INTERFACE
	/**
	 * Implemented by any UI components that wish to update based on the progress
	 * of a download.
	 * 
	 * @see		Downloader
	 * 
	 */
	public interface Listener {
		/**
		 * Fired when the download is finished
		 * 
		 * @param downloadedFile	the file that was downloaded
		 */
		void downloadFinished(File downloadedFile);
		
		/**
		 * Fired when there's a network error
		 */
		void networkError();
		
		/**
		 * Fired when there's a filesystem error
		 */
		void filesystemError();
		
		/**
		 * Reports the progress of a download.
		 * 
		 * @param currentProgressInBytes	the progress, in bytes, of the file so far
		 * @param totalInBytes				the total size of the file, in bytes
		 */
		void progressUpdate(int currentProgressInBytes, int totalInBytes);
	}
}
