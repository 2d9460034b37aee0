/*
 * Shows the updater's state on a screen built in code: onStart binds UpdaterService, and once the
 * binding arrives the activity registers itself as the listener, asks for a version check unless a
 * download is already running, and starts a half-second poll of the download's progress. Outcome
 * callbacks arrive on the download thread and are moved to the UI thread, where they stop the poll
 * and show a message. onStop undoes this in reverse: stop polling, drop the listener, unbind.
 */
package com.brilavex.moodid.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.services.UpdaterService;

/**
 * The screen the updater's notifications open: it checks for a new version through
 * UpdaterService (unless a download already runs) and shows the download's progress and outcome.
 */
public class UpdaterActivity extends Activity implements UpdaterService.Listener
{
	/**
	 * Null until the binding arrives, and again after onStop or a disconnect; showProgress tests
	 * it before every use.
	 */
	private UpdaterService service = null;
	private TextView text;
	private ProgressBar progressBar;
	private final Handler handler = new Handler();

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			service = ((UpdaterService.LocalBinder)binder).getService();
			service.setListener(UpdaterActivity.this);
			// Skipping the check while downloading lets a reopened screen join the running
			// download instead of starting another check.
			if (!service.isDownloading())
			{
				service.checkVersion();
			}
			// Polling starts only once the service is bound and then repeats until onStop or an
			// outcome removes it.
			handler.post(showProgress);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			service = null;
		}
	};

	//polls the service, since the download reports its size and progress only when asked
	private final Runnable showProgress = new Runnable()
	{
		@Override
		public void run()
		{
			if (service != null && service.isDownloading())
			{
				text.setText(R.string.progress_bar_downloading);
				progressUpdate(service.currentProgress(), service.totalSize());
			}
			// Reschedules itself even while nothing downloads, so a download that checkVersion
			// starts later still shows its progress.
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		text = new TextView(this);
		// The horizontal style gives a determinate bar that progressUpdate drives with setMax and
		// setProgress.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(text);
		layout.addView(progressBar);
		setContentView(layout);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected is called later, on
		// the main thread.
		bindService(new Intent(this, UpdaterService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		//the service notifies the user itself while no listener is set
		handler.removeCallbacks(showProgress);
		if (service != null)
		{
			service.setListener(null);
			service = null;
		}
		unbindService(connection);
	}

	//the listener calls come from the download thread
	private void showOutcome(final int textID)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Removing the poll here stops a later tick from replacing the outcome text with
				// the downloading label.
				handler.removeCallbacks(showProgress);
				text.setText(textID);
			}
		});
	}

	@Override
	public void updateFinished()
	{
		showOutcome(R.string.download_successful);
	}

	@Override
	public void progressUpdate(final int current, final int total)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Max is set before progress so the fill is measured against the new total, e.g.
				// 250 of 1000 fills a quarter of the bar.
				progressBar.setMax(total);
				progressBar.setProgress(current);
			}
		});
	}

	@Override
	public void networkError()
	{
		showOutcome(R.string.error_network_message);
	}

	@Override
	public void filesystemError()
	{
		showOutcome(R.string.error_filewrite_message);
	}
}
