/*
 * Checks that the grid copes with the mood service being absent. The test starts at the splash
 * screen and builds the grid from the intent splash sent. It waits until the one song is counted
 * on the grid, then stops the grid and restarts it while binding to MoodMachineService is refused.
 * A mood tap must then start nothing. analyzeLibrary is then left to run past its wait while a
 * default handler collects exceptions from any thread, and the list must stay empty.
 */
package com.brilavex.moodid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.moodid.activities.SplashActivity;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.services.MoodMachineService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Back on the grid before the mood service has connected again: a tap on a mood opens nothing,
 * and an analysis asked for meanwhile gives up after its 30 s wait for the service, without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class MoodServiceWaitTest {

	@Test
	public void tapAndAnalysisBeforeTheMoodServiceConnectsDoNotCrash() throws Exception {
		AppHarness.setupDevice(new String[] { "Calm One", "Artist A", "42967" });
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent first = AppHarness.waitForStartedActivity(splash.get(), MoodIDActivity.class);
		// Splash is stopped before the grid is built, so only one screen is in front at a time.
		splash.pause().stop();
		ActivityController<MoodIDActivity> gridScreen = Robolectric.buildActivity(MoodIDActivity.class, first).setup();
		MoodIDActivity grid = gridScreen.get();
		MoodIDController app = MoodIDApplication.getMoodIDController();
		// A count of 1 means the song has been placed, so the service had connected before it is
		// released.
		AppHarness.waitUntil(() -> app.getMoodGridController().getGridCount(0, 4) == 1);

		// leaving releases the mood service; back on the grid it has not connected (held back here)
		gridScreen.pause().stop();
		Application context = RuntimeEnvironment.getApplication();
		// This makes the next bind to MoodMachineService fail, so the restart cannot reconnect.
		shadowOf(context).declareComponentUnbindable(new ComponentName(context, MoodMachineService.class));
		gridScreen.restart().resume();
		assertNull(app.getMoodService());

		// ACTION_DOWN and then ACTION_UP on cell "1@5" together make one tap.
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"), MotionEvent.ACTION_DOWN);
		AppHarness.touchMood(grid, MoodGridEnums.getSimplifiedXYGridMap().get("1@5"), MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(grid).getNextStartedActivity());

		// Exceptions may be added from other threads while this thread reads the list, hence a
		// copy-on-write list.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			app.analyzeLibrary();
			// 31000 ms is one second past the 30 s wait, so the give-up path has run before the
			// check; this makes the test take over half a minute.
			Thread.sleep(31000);
		} finally {
			// The earlier handler is restored even if the wait is interrupted.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), crashes);
	}
}
