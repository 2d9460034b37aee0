package com.brilavex.moodid.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.activities.UpdaterActivity;
import com.brilavex.moodid.controllers.Downloader;
import com.brilavex.moodid.controllers.VersionChecker;
import com.brilavex.utils.OurLogger;

import java.io.File;

/**
 * Bound service that checks for an update, downloads the package and hands it to the installer. It
 * reports to the Listener when one is set and otherwise posts notifications.
 */
public class UpdaterService extends Service implements Downloader.Listener, VersionChecker.Listener
{
	private static		final	String		logTag						= "UpdaterService";
	
	//download url
	private				static	String		downloadUrl					= System.getProperty("habumusic.update.url", "https://updates.example/update.apk");
	/**
	 * The same user agent is sent by both the version checker and the downloader.
	 */
	private				static	String		userAgent					= "LikkswiJwrnVj4OuUXucSYvSAnQ0mnoqUy35r5YcbH3NpVupR0VLz1y28xKCmhj";
	
	//version header key
	private				static	String		versionHeaderKey			= "x-amz-meta-version";
	
	//state
	private							boolean		downloading					= false;
	private							boolean		errorOccurred				= false;
	
	//listener and downloader
	private							Listener	listener					= null;
	private							Downloader	downloader					= null;
	private							VersionChecker versionChecker			= null;

	//binder
	private	final					IBinder		mBinder						= new LocalBinder();
	
	//notification manager
	private							NotificationManager nm					= null;
	
	/**
	 * Separate ids keep each outcome's notification from replacing another. Id 4 belongs to the
	 * foreground notification, which stopForeground(true) removes.
	 */
	private	static	final	int		NOTIFICATION_ID_DOWNLOAD_SUCCESSFUL		= 1;
	private static	final	int		NOTIFICATION_ID_NETWORK_ERROR			= 2;
	private	static 	final	int		NOTIFICATION_ID_FILESYSTEM_ERROR		= 3;
	private	static 	final	int		NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS	= 4;
	
	public interface Listener
	{
		void updateFinished();
		void progressUpdate(int current, int total);
		void networkError();
		void filesystemError();
	}
	
	public class LocalBinder extends Binder
	{
		public UpdaterService getService()
		{
			return UpdaterService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	//set up the version checker
	static public VersionChecker getVersionChecker(Context parent, VersionChecker.Listener listener, MoodIDApplication application)
	{
		// Static so callers can build a checker with the same URL, agent and header without
		// holding the service.
		return new VersionChecker(parent, listener, downloadUrl, userAgent, versionHeaderKey, application.getVersionCode());
	}
	
	public void checkVersion()
	{
		//create a version checker
		this.versionChecker = getVersionChecker(this, this, (MoodIDApplication)getApplicationContext());
		
		//and start the check
		this.versionChecker.start();
	}

	//this will start the actual download
	public void startDownload()
	{
		//first, make sure this service will stick around
		final Intent startIntent = new Intent(this, UpdaterService.class);
		// A bound-only service ends when its last client unbinds. Starting it keeps it alive
		// through the download until stopSelf() in finished().
		startService(startIntent);
		
		//set this service to foreground priority
		startForeground(NOTIFICATION_ID_DOWNLOAD_IN_PROGRESS, getNotification(new Intent(this, UpdaterActivity.class), R.string.progress_bar_downloading, false));
		
		//create a downloader and start the download
		if (downloader != null)
		{
			// Stop any earlier download so only the newest downloader keeps running.
			downloader.stop();
		}
		
		downloader = new Downloader(this, this, downloadUrl, userAgent);
		downloader.start();
		
		//we're downloading now
		downloading = true;
	
		//no error has occurred
		errorOccurred = false;
	}
	
	public void cancelDownload()
	{
		//kill downloader and set it to null
		if (downloader != null)
		{
			downloader.stop();
			// Cancelling counts as a failure, so didErrorOccur() returns true afterwards.
			downloader = null;
		}
		
		//treat as error
		finished(false);
	}
	
	//sets the updateservice listener
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	public int currentProgress()
	{
		//return 0 or current amount downloaded
		int ret = 0;
		
		// Returns 0 when no download is running, including after finished() has cleared the
		// downloader.
		if (downloader != null)
		{
			ret = downloader.currentProgress();
		}
		
		return ret;
	}
	
	public int totalSize()
	{
		//return 0 or total download size
		int ret = 0;
		
		if (downloader != null)
		{
			ret = downloader.totalSize();
		}
		
		return ret;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//log
		OurLogger.info(logTag, "Service Created");
		
		//initialize notification manager
		this.nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void downloadFinished(File f)
	{
		//set finished state
		finished(true);
		
		// let android trigger install thru this
		final Intent intent = new Intent(Intent.ACTION_VIEW);  
		// The APK MIME type makes the system offer the package installer for this file.
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		// Required because the activity is started from a Service context rather than an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		//if we have a listener, notify it
		if (listener != null)
		{
			listener.updateFinished();
			
			// With a listener present, the installer opens at once. Otherwise the user must tap
			// the notification.
			startActivity(intent);
		}
		else
		{
			//set notification: clicking it wil trigger the intent
			nm.notify(UpdaterService.NOTIFICATION_ID_DOWNLOAD_SUCCESSFUL, getNotification(intent, R.string.download_successful, true));
		}
	}
	
	//get a notification with a standard icon and configurable strings
	private Notification getNotification(Intent i, int textID, boolean sound)
	{
		Notification n = new Notification(R.drawable.notification_icon, getResources().getString(textID), System.currentTimeMillis());
		
		n.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
		
		if (sound)
		{
			n.defaults |= Notification.DEFAULT_SOUND;
		}

		
		return n;
	}
	
	@Override
	public void networkError()
	{
		//finished
		finished(false);
				
		//if we have a listener
		if (listener != null)
		{
			listener.networkError();
		}
		else
		{
			// open the updater activity thru this
			final Intent intent = new Intent(this, UpdaterActivity.class);

			//set notification: clicking it wil trigger the intent
			nm.notify(UpdaterService.NOTIFICATION_ID_NETWORK_ERROR, getNotification(intent, R.string.error_network_message, true));
		}
	}

	@Override
	public void filesystemError()
	{
		//finished
		finished(false);
		
		//if we have a listener
		if (listener != null)
		{
			listener.filesystemError();
		}
		else
		{
			// open the updater activity thru this
			final Intent intent = new Intent(this, UpdaterActivity.class);
			
			//set notification: clicking it wil trigger the intent
			nm.notify(UpdaterService.NOTIFICATION_ID_FILESYSTEM_ERROR, getNotification(intent, R.string.error_filewrite_message, true));
		}
	}
	
	/**
	 * Progress callbacks are ignored here. Clients poll currentProgress() and totalSize() instead.
	 */
	@Override
	public void progressUpdate(int current, int total)
	{
	}
	
	public boolean isDownloading()
	{
		return downloading;
	}
	
	public boolean didErrorOccur()
	{
		return errorOccurred;
	}
	
	/**
	 * State is cleared before the service stops, so later queries see downloading false and zero
	 * progress.
	 */
	private void finished(boolean success)
	{
		//clear some state
		errorOccurred = !success;
		downloading = false;
		downloader = null;
				
		//no foreground needed anymore
		stopForeground(true);
		
		//we're done
		stopSelf();
	}

	@Override
	public void alreadyUpToDate()
	{
		//set to null
		this.versionChecker = null;
	}
	
	/**
	 * Drops the checker before the download starts; startDownload() then makes the service sticky.
	 */
	@Override
	public void needsUpdate()
	{
		//set to null, then start the download proper
		this.versionChecker = null;
		
		//start the download
		startDownload();
	}
}
