package com.brilavex.moodid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.moodid.activities.MoodIDActivity;
import com.brilavex.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; the README runs it by name): the launcher activity under Robolectric, with
 * the device's part done here: the media library over the folder given as -Dmusic, the media
 * player told each file's duration, the stand-in server started on 127.0.0.1 (-Dcountry, default
 * US). It follows to the mood grid, prints what the screen shows and saves a picture (-Dscreen,
 * default target/screen.png). -Dtablet=true runs it on a large landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void device() throws Exception {
		// Runs once, before the application is created for the test, so the app finds the server
		// up from its start.
		AppHarness.startServer(System.getProperty("country", "US"));
	}

	@Test
	public void run() throws Exception {
		// the media library is there before the services that the application binds start
		AppHarness.useMediaFolder(new File(System.getProperty("music", "src/test/resources/music")));
		if (Boolean.getBoolean("tablet")) {
			// Set before the app starts, so every screen is built from large landscape resources.
			RuntimeEnvironment.setQualifiers("+large-land");
		}
		MoodIDActivity grid = AppHarness.startApp();
		AppHarness.waitUntil(() -> true);

		System.out.println("== screen: " + grid.getClass().getSimpleName());
		if (grid.getActionBar() != null) {
			System.out.println("action bar list: " + grid.getActionBar().getSelectedNavigationIndex()
					+ " of " + grid.getActionBar().getNavigationItemCount() + " (0 My Library, 1 Discover)");
		}
		printTexts(grid.getWindow().getDecorView());
		int level = MoodIDApplication.getMoodIDController().getMoodGridController().getMoodGridLevel();
		int[][] heat = MoodIDApplication.getMoodIDController().getMoodService().generateHeatMap();
		System.out.println("grid level " + level + "; songs per mood:");
		// heat is indexed from 0 while gridToMoodId takes cells from 1: heat[0][8] is cell (1,9).
		for (int x = 0; x < heat.length; x++) {
			for (int y = 0; y < heat[x].length; y++) {
				if (heat[x][y] > 0) {
					int moodId = MoodIDApplication.getMoodIDController().getMoodService().gridToMoodId(x + 1, y + 1);
					// The mood's name is the string resource "id" plus the mood id, e.g.
					// "id42967". A missing one gives identifier 0, and getString throws on it.
					System.out.println("  " + grid.getString(grid.getResources().getIdentifier("id" + moodId, "string",
							grid.getPackageName())) + " (" + (x + 1) + "," + (y + 1) + "): " + heat[x][y]);
				}
			}
		}
		saveScreen(grid, new File(System.getProperty("screen", "target/screen.png")));
		StandInServer.stop();
	}

	private static void printTexts(View v) {
		// isShown is false under any hidden ancestor, so the walk stops at the first hidden view
		// and skips its subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// A view without an id is printed under text1's entry name, since getResourceEntryName
			// throws for NO_ID.
			System.out.println("  [" + v.getResources().getResourceEntryName(v.getId() == View.NO_ID ? android.R.id.text1 : v.getId())
					+ "] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void saveScreen(Activity a, File out) throws Exception {
		View root = a.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must be laid out by
		// now.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// -Dscreen needs a folder part: a bare file name has no parent file here.
		out.getParentFile().mkdirs();
		try (OutputStream o = new FileOutputStream(out)) {
			// PNG is lossless, so the quality 100 is ignored.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("picture: " + out.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
	}
}
