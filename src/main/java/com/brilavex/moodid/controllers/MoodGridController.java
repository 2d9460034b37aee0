package com.brilavex.moodid.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.activities.MoodIDBaseActivity;
import com.brilavex.moodid.models.MoodGrid;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.views.Circle2;
import com.brilavex.moodid.views.GridView;
import com.brilavex.moodid.views.GridviewRenderer2;
import com.brilavex.moodid.views.ScreenshotListener;
import com.brilavex.utils.OurLogger;

import java.io.ByteArrayOutputStream;

public class MoodGridController extends MoodIDBaseController implements ScreenshotListener {

	static final String TAG = "MoodGridController";
	
	// Number of circle colour levels.
	public static final int NUM_MOOD_CIRCLES = 10;
	
	// Grid modes tell us which grid is shown.
	// Chill mode = the My Library grid.
	public static final int GRID_MODE_CHILL = 0;

	// HeatMap mode = the Discover grid.
	public static final int GRID_MODE_HEATMAP = 1;
	
	public static boolean PROFILING = false;

	// GridLevel is either 1 (simple) or 2 (detailed).
	protected int gridLevelSelected = 1;
	
	// Associate with the MoodService to run mood analysis on the user's music.
	protected MoodMachineService moodService					= null;

	protected boolean COVER_ART_FETCH_ALLOWED					= false;
	
	protected MoodGrid myLibraryGrid							= null;
	protected MoodGrid discoverGrid								= null;
	
	protected volatile MoodGrid activeMoodGrid					= null;
	
	protected float[] myLibraryCircleColors						= null;
	protected float[] discoverCircleColors						= null;
	
	// Blend factor of the grid colour against the bubble background
	// for each successive circle.
	protected float[] circleAlphaLevels							= { 1.0f,
		     															0.93f,
		     															0.86f,
		     															0.78f,
		     															0.70f,
		     															0.62f,
		     															0.54f,
		     															0.46f,
		     															0.38f,
		     															0.30f }; 
																		

	protected Bitmap moodGridScreenshot							= null;
	protected boolean isShowMoodGridScreenshotOnTransition		= false;
	
	
	/** 
	 * Constructs a new MoodGridController with the given controller.
	 * 
	 * @param moodIDController
	 */
	public MoodGridController(MoodIDController moodIDController) {
		super(moodIDController);
		myLibraryGrid = new MoodGrid("MyLibrary", moodIDController);
		discoverGrid = new MoodGrid("Discover", moodIDController);
		activeMoodGrid = myLibraryGrid;
		
		// Retrieve the last saved discover grid data from shared prefs.
		String discoverGridData = moodIDController.prefsGetString("discoverGridData", null);
		if (discoverGridData != null) {
			discoverGrid.setHeatMap(discoverGridData);
		}
	}
	
	protected void initMoodGridColors() {
		// Colours are computed once and cached. The guard also returns when the activity is null,
		// because the resource lookups below would otherwise dereference a null activity. The
		// exception is when myLibraryCircleColors is still null; then it falls through and needs
		// an activity.
		if (myLibraryCircleColors != null &&
			(discoverCircleColors != null || activity == null)) {
			return;
		}
		// Each array holds NUM_MOOD_CIRCLES r,g,b triples, so circleAlphaLevels must have at least
		// NUM_MOOD_CIRCLES entries.
		myLibraryCircleColors = new float[NUM_MOOD_CIRCLES * 3];
		discoverCircleColors = new float[NUM_MOOD_CIRCLES * 3];

		int bubbleBG = activity.getResources().getColor(R.color.mood_circle_bg);
		int myLibraryColor = activity.getResources().getColor(R.color.mood_circle_mylibrary);
		int discoverColor = activity.getResources().getColor(R.color.mood_circle_discover);

		float rByteBG = (float) Color.red(bubbleBG);
		float gByteBG = (float) Color.green(bubbleBG);
		float bByteBG = (float) Color.blue(bubbleBG);

		float rByteMyLibrary = (float) Color.red(myLibraryColor);
		float gByteMyLibrary = (float) Color.green(myLibraryColor);
		float bByteMyLibrary = (float) Color.blue(myLibraryColor);

		float rByteDiscover = (float) Color.red(discoverColor);
		float gByteDiscover = (float) Color.green(discoverColor);
		float bByteDiscover = (float) Color.blue(discoverColor);

		for (int c = 0; c < NUM_MOOD_CIRCLES; c++) {
			float alpha = circleAlphaLevels[c];
			// Linear blend of the grid colour over the bubble background. Each channel is
			// alpha*grid + (1-alpha)*bg. For example, with alpha 0.30, grid red 200 and background
			// red 100, the result is 0.3*200 + 0.7*100 = 130. Values stay as floats in the 0..255
			// range, three per circle (r,g,b).
			myLibraryCircleColors[c * 3 + 0] = (alpha * rByteMyLibrary) + ((1.0f - alpha) * rByteBG);
			myLibraryCircleColors[c * 3 + 1] = (alpha * gByteMyLibrary) + ((1.0f - alpha) * gByteBG);
			myLibraryCircleColors[c * 3 + 2] = (alpha * bByteMyLibrary) + ((1.0f - alpha) * bByteBG);
			discoverCircleColors[c * 3 + 0] = (alpha * rByteDiscover) + ((1.0f - alpha) * rByteBG);
			discoverCircleColors[c * 3 + 1] = (alpha * gByteDiscover) + ((1.0f - alpha) * gByteBG);
			discoverCircleColors[c * 3 + 2] = (alpha * bByteDiscover) + ((1.0f - alpha) * bByteBG);
		}
	}
	
	
	/**
	 * Sets the MoodMachineService which will perform music analysis.
	 * 
	 * @param service
	 */
	public void setMoodService(MoodMachineService service) {
		this.moodService = service;
		if (moodService != null) {
			moodService.setProfilingListener(new MoodIDProfilingListener());
		}
		initLastSelectedMood();
		showShareButtonIfAvailable(MoodIDController.getGridMode());
	}

	//
	// ================ ACTIVITY LIFECYCLE EVENTS BEGIN =====================
	//
	
	
	public void onCreate() {	
		gridLevelSelected = moodIDController.prefsGetInt("gridLevel", 1);
		if (isActive) {
			// Restore the saved grid screenshot and show it in place
			// of the OpenGL view.
			if (moodGridScreenshot != null) {
				// The screenshot is shown while the OpenGL view is hidden. onResume() later either
				// fades back via hideMoodGridScreenshotOnTransition() or calls initGrid().
				setMoodGridScreenshot(moodGridScreenshot);
			}
			showScreenshotInsteadOfOGLWindow();
		}
	}
	
	public void onDestroy() {
		// Store our current discover grid's heat map data to shared prefs.
		String discoverData = discoverGrid.getHeatMapAsString();
		// Saved only when non-null, so a previously stored value survives if the grid has nothing
		// to return.
		if (discoverData != null) {
			moodIDController.prefsPutString("discoverGridData", discoverData);
		}
		
		// Cut reference to context.
		if (isActive) {
			// References to the activity and fragment are dropped so the controller does not hold
			// a destroyed context. After this, every method guarded by isActive becomes a no-op.
			isActive = false;
			activity = null;
			fragment = null;
		}
	}

	public void onStart() {
		if (!isActive) {
			return;
		}
	}
	
	public void onStop() {
		if (!isActive) {
			return;
		}
	}

	/**
	 * Runs when the associated activity gets paused.
	 */
	public void onPause() {
		if (!isActive) {
			return;
		}
		GridView gridView = (GridView) findViewById(R.id.grid);
		if (gridView != null) {
			gridView.onPause();
		}
	}

	/**
	 * Runs when the associated activity gets resumed.
	 */
	public void onResume() {
		if (!isActive) {
			return;
		}
		
		// Retrieve whether simple-mode or detailed-mode is selected for the grid, 
		// from shared prefs.
		gridLevelSelected = moodIDController.prefsGetInt("gridLevel", 1);
		
		// Set the grid mode.
		setGridType(MoodIDController.getGridMode());
		initLastSelectedMood();

		if (moodService != null) {
			if (!moodService.isCurrentlyIndexing()) {
				hideAnalyzingUI();
			}
			moodService.setProfilingListener(new MoodIDProfilingListener());
		}
		
		// Consumed once. Only the next resume after the flag is set takes the delayed path.
		if (isShowMoodGridScreenshotOnTransition) {
			isShowMoodGridScreenshotOnTransition = false;
			hideMoodGridScreenshotOnTransition();
		}
		else {
			initGrid();
		}
	}
	
	
	//
	// ================ ACTIVITY LIFECYCLE EVENTS END =====================
	//

	/**
	 * Called to make the initial state of the mood grid UI visible to the user.
	 * This will first look up a handle to the grid's OpenGL view by its resource id,
	 * then it will put the activeMoodGrid in it and make the OGLSurfaceView visible.
	 */ 
	public void initGrid() {
		showOGLWindowInsteadOfScreenshot();
	
		GridView gridView = (GridView) findViewById(R.id.grid);
		if (gridView != null) {
			gridView.setMoodGrid(activeMoodGrid);
			gridView.setScreenshotListener(this);
			gridView.onResume();
		}		
	}
	
	/**
	 * Waits for the flip transition to finish, then ends the transition
	 * and shows the OpenGL grid again.
	 */
	public void hideMoodGridScreenshotOnTransition() {
		if (!isActive) {
			return;
		}
		
		new Thread() {
			public void run() {
				// Wait .8s before showing OpenGL view.
				try {
					// The delay gives the flip transition time to finish before the OpenGL view
					// replaces the screenshot.
					Thread.sleep(800);
				}
				catch (Exception e) {
					OurLogger.error(TAG, "Error sleeping thread.", e);
				}
				// isActive and one read of activity are checked before posting, and isActive again
				// on the UI thread, because onDestroy() may clear activity during the 0.8 s sleep
				// or before the runnable runs.
				final MoodIDBaseActivity act = activity;
				if (isActive && act != null) {
					act.runOnUiThread(new Runnable() {
					    public void run() {
							if (isActive) {
								moodIDController.setFlipTransitioning(false);
						    	initGrid();
							}
					    }
					});
				}
			}
		}.start();
	}
	
	//
	// =============== IMPLEMENT BASE CONTROLLER METHODS =================
	//
	
	public void setOnClickListeners() {
		if (!isActive) {
			return;
		}

		ImageButton shareButton = (ImageButton) findViewById(R.id.share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(new ShareOnClickListener());
		}
		ImageButton settingsButton = (ImageButton) findViewById(R.id.settings_button);
		if (settingsButton != null) {
			settingsButton.setOnClickListener(new SettingsOnClickListener());
		}
	}
	
	@Override
	public void setDiscoverEnabled(boolean enabled) {
		if (!isActive) {
			return;
		}
		
		if (!enabled) {
			// Disabling discover forces the My Library grid first, so the discover grid is never
			// left showing.
			moodIDController.setGridMode(MoodGridController.GRID_MODE_CHILL);
		}
		activity.setDiscoverEnabled(enabled);
	}

	/**
	 * Set this mood grid controller to show the grid screenshot on transition
	 * back to mood ID grid, or not.  True if yes, false if no.
	 * 
	 * @param showScreenshot
	 */
	public void setShowMoodGridScreenshotOnTransition(boolean showScreenshot) {
		this.isShowMoodGridScreenshotOnTransition = showScreenshot;
	}
	
	//
	// =============== END BASE CONTROLLER METHODS ====================
	//
	
	/** 
	 * ScreenshotListener interface and method to let us know the GridView's rendered
	 * screenshot is available for us.
	 */
	@Override
	public void onScreenshotAvailable(final Bitmap finalBM) {
		// Screenshots may arrive off the UI thread, so the view update is posted to it. activity
		// must be non-null at this point.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	setMoodGridScreenshot(finalBM);
		    }
		});
	}
	
	/**
	 * Set the Bitmap screenshot of the mood grid, used mainly for switching back
	 * and forth from this MoodGridActivity.
	 * 
	 * @param screenshotBM Bitmap screenshot of the mood grid.
	 */
	public void setMoodGridScreenshot(Bitmap screenshotBM) {
		// The bitmap is kept even when inactive, so onCreate() can restore it into the new layout.
		moodGridScreenshot = screenshotBM;
		if (isActive) {
			ImageView screenshot = (ImageView) findViewById(R.id.mood_grid_screenshot);
			if (screenshot != null) {
				screenshot.setImageBitmap(screenshotBM);
				screenshot.invalidate();
				screenshot.refreshDrawableState();
			}
		}
	}
	
	/**
	 * Show the OpenGL window containing the bubble-chart mood grid.
	 */
	public void showOGLWindowInsteadOfScreenshot() {
		moodIDController.setFlipTransitioning(false);
		GridView gridView = (GridView) findViewById(R.id.grid);
		if (gridView != null) {
			gridView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Show the screenshot window (used during flip transitions), and
	 * hide the OpenGL window containing the bubble-chart mood grid.
	 */
	public void showScreenshotInsteadOfOGLWindow() {
		moodIDController.setFlipTransitioning(true);
		GridView gridView = (GridView) findViewById(R.id.grid);
		if (gridView != null) {
			gridView.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Sets the active grid to the one indicated by the given param.
	 * 
	 * @param gridMode Indicates the desired grid type mode (myLibrary or discover).
	 */
	public void setGridType(int gridMode) {
		String oldGridType;
		if (activeMoodGrid != null) {
			oldGridType = activeMoodGrid.getName();
		}
		else {
			oldGridType = "NULL";
		}
		switch (gridMode) {
		case GRID_MODE_CHILL:
			activeMoodGrid = myLibraryGrid;
			break;
		case GRID_MODE_HEATMAP:
			activeMoodGrid = discoverGrid;
			break;
		}
		// Any gridMode other than the two known values leaves the previous active grid in place.
		OurLogger.info(TAG, "setGridType() old grid: " + oldGridType + ", new grid: " + activeMoodGrid.getName());
		GridView gv = (GridView) this.findViewById(R.id.grid);
		if (gv != null) {
			gv.setMoodGrid(activeMoodGrid);
		}
		initLastSelectedMood();
		// Must follow activeMoodGrid being set. Circle2 colours are static and shared, so the last
		// mode set wins for all grids.
		setMoodGridColors(gridMode);
		showShareButtonIfAvailable(gridMode);
		setSeparatorColor(gridMode);
		
		// Regenerate the grid bitmap for the switched-to grid.
		makeGridBitmap();
	}

	protected void setSeparatorColor(int gridMode) {
		if (isActive) {
			int color = 0x00000000;
			switch (gridMode) {
			case GRID_MODE_CHILL:
				color = activity.getResources().getColor(R.color.mood_circle_mylibrary);
				break;
			case GRID_MODE_HEATMAP:
				color = activity.getResources().getColor(R.color.mood_circle_discover);
				break;
			}
			View separator = this.findViewById(R.id.moodgrid_separator);
			// A colour of 0 means an unknown mode. The separator is left as it is then, and also
			// when a resource colour is fully transparent black.
			if (separator != null && color != 0x00000000) {
				separator.setBackgroundColor(color);
			}
		}
	}
	
	/**
	 * Erases and resets the Discover grid.
	 */
	public void clearDiscoverGrid() {
		// Clear out the old mood grid data.
		discoverGrid.clearGrid();
		
		// Also clear the discover data from disk.
		moodIDController.prefsPutString("discoverGridData", "");
		
		makeGridBitmap();
	}
	

	/**
	 * Return the mood ID of the most common square on the My Library grid,
	 * or 0 if there is no mood service.
	 *  
	 * @param gridLevel  1 = simple, 2 = detailed
	 */
	public int getMostCommonLibraryMoodId(int gridLevel) {
		if (moodService == null) {
			return 0;
		}
		
		int realXMostCommon = 0;
		int realYMostCommon = 0;
		
		switch (gridLevel) {
		case 1:
			realXMostCommon = myLibraryGrid.getMostCommonSimpleX();
			realYMostCommon = myLibraryGrid.getMostCommonSimpleY();
			break;
			
		case 2:
			realXMostCommon = myLibraryGrid.getMostCommonDetailedX();
			realYMostCommon = myLibraryGrid.getMostCommonDetailedY();
			break;
			
		}
		
		// Add one back to the array-0-based grid somewhere e.g.(0,0) and turn it 
		// into a real x,y (1,1) as visibly shown on the grid, add those to the 
		// mood service's gridToMoodId() method to get the aggregate Echonest ID code.
		return moodService.gridToMoodId((realXMostCommon+1), (realYMostCommon+1), gridLevel);
	}
	
	
	/**
	 * Return the mood ID of the most common square on the Discover grid,
	 * or 0 if there is no mood service.
	 *  
	 * @param gridLevel  1 = simple, 2 = detailed
	 */
	public int getMostCommonDiscoverMoodId(int gridLevel) {
		
		if (moodService == null) {
			return 0;
		}
		
		int realXMostCommon = 0;
		int realYMostCommon = 0;
		
		switch (gridLevel) {
			case 1:
				realXMostCommon = discoverGrid.getMostCommonSimpleX();
				realYMostCommon = discoverGrid.getMostCommonSimpleY();
				break;
				
			case 2:
				realXMostCommon = discoverGrid.getMostCommonDetailedX();
				realYMostCommon = discoverGrid.getMostCommonDetailedY();
				break;

		}
		
		// Add one back to the array-0-based grid somewhere e.g.(0,0) and turn it 
		// into a real x,y (1,1) as visibly shown on the grid, add those to the 
		// mood service's gridToMoodId() method to get the aggregate Echonest ID code.
		return moodService.gridToMoodId((realXMostCommon+1), (realYMostCommon+1), gridLevel);
	}
	
	
	/**
	 * Sets the color scheme of the grid title and circles.
	 * 
	 * @param gridMode Corresponds to either GRID_MODE_CHILL or GRID_MODE_HEATMAP.
	 */
	protected void setMoodGridColors(int gridMode) {
		// Instantiate the float arrays to hold the float-based colors.
		
		initMoodGridColors();
		TextView tv = (TextView) this.findViewById(R.id.grid_title);
		switch (gridMode) {
			case GRID_MODE_CHILL:
				if (tv != null) {
					tv.setTextColor(activity.getResources().getColor(R.color.mood_circle_mylibrary));
				}
				Circle2.setCircleColors(myLibraryCircleColors);
				break;
			case GRID_MODE_HEATMAP:
				if (tv != null) {
					tv.setTextColor(activity.getResources().getColor(R.color.mood_circle_discover));
				}
				Circle2.setCircleColors(discoverCircleColors);
				break;
		}
	}
	
	/**
	 * Initialize the last selected mood upon a config change, upon startup...
	 */
	public void initLastSelectedMood() {	
		int lastSelX = -1;
		int lastSelY = -1;
		
		int gridMode = MoodIDController.getGridMode();

		switch (gridMode) {
			case GRID_MODE_CHILL:
				lastSelX = MoodIDController.getInstance().prefsGetInt("myLibraryLastSelectedX", -1);
				lastSelY = MoodIDController.getInstance().prefsGetInt("myLibraryLastSelectedY", -1);
				break;
			case GRID_MODE_HEATMAP:
				lastSelX = MoodIDController.getInstance().prefsGetInt("discoverBrowseLastSelectedX", -1);
				lastSelY = MoodIDController.getInstance().prefsGetInt("discoverBrowseLastSelectedY", -1);
				break;
		}
		
		// activeMoodGrid is dereferenced without a check. The constructor sets it, so this only
		// relies on it never being reassigned to null.
		OurLogger.info(TAG, "initLastSelectedMood(): x: " + lastSelX + ", y: " + lastSelY + " (" + activeMoodGrid.getName() + "), gridMode: " + gridMode);
		// Stored selections are 1-based, as shown on the grid, while MoodGrid is 0-based, hence
		// the -1. When there is no selection, the stored -1 becomes -2 here.
		activeMoodGrid.setSelected((lastSelX-1), (lastSelY-1), true);

		if (isActive) {
			if (moodService != null) {
				// gridToMoodId() takes the 1-based coordinates, unlike setSelected() above. A
				// moodId of 0 or less makes changeGridTitleWithMoodID() show the "tap a mood
				// bubble" prompt.
				int moodId = moodService.gridToMoodId(lastSelX, lastSelY, getMoodGridLevel());
				
				// Show the selected mood's name as the grid title.
				changeGridTitleWithMoodID(moodId);	
			}
			else {
				setMoodGridTitle(activity.getText(R.string.tap_a_mood_bubble).toString());
			}
		}
	}
	
	public boolean isCoverArtFetchAllowed() {
		return COVER_ART_FETCH_ALLOWED;
	}
	
	/**
	 * Allows other controllers to know if the user is trying to profile
	 * music on their phone or not.
	 *
	 * @return
	 */
	public static boolean isProfiling() {
		return PROFILING;
	}
	
	
	/**
	 * Switches on/off the onscreen "Share" button.  It is only visible 
	 * on the My Library grid, and only if that grid has a most common mood.
	 * 
	 * @param gridMode
	 */
	public void showShareButtonIfAvailable(int gridMode) {
		if (gridMode == GRID_MODE_CHILL) {
			int mostCommonLibMood = getMostCommonLibraryMoodId(this.gridLevelSelected);
			// A mood ID of 0 means no most common mood; it is also what
			// getMostCommonLibraryMoodId() returns when there is no service.
			if (mostCommonLibMood != 0) {
				showShareButton(true);
				return;
			}
		}
		showShareButton(false);
	}
	
	/**
	 * Show/hide the onscreen Share button.
	 * 
	 * @param show
	 */
	public void showShareButton(boolean show) {
		if (isActive) {
			ImageView iv = (ImageView) findViewById(R.id.share_button);
			if (iv != null) {
				iv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}


	/**
	 * Update the song analysis text display.
	 */
	public void updateAnalyzingUI(final String artist, final String progressStr, final int progressPct, final int loadingResId) {
		// No artist name, no progress text and no progress percentage, so don't update the UI.
		if (!isActive || ((artist == null || artist.equals("")) && (progressStr == null || progressStr.equals("")) && progressPct == 0) ) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv;
				
				tv = (TextView) findViewById(R.id.analyzing_text);
				if (tv != null) {
					tv.setText(artist);
				}
				
				// Set the progress message label.
				tv = (TextView) findViewById(R.id.analyzing_text2);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(progressStr);
				}
				
				// Set the percent completed thermometer.
				ProgressBar pb = (ProgressBar) findViewById(R.id.analyzing_progress);
				if (pb != null) {
					// Clamped to 0..100 before being passed to the progress bar.
					int pct = progressPct;
					if (pct < 0) {
						pct = 0;
					}
					if (pct > 100) {
						pct = 100;
					}
					pb.setProgress(pct);
				}
			}
		});
	}
		
	
	/**
	 * Show the song analysis layout and set each of its component labels and 
	 * progress bars to visible.
	 */
	public void showAnalyzingUI() {
		if (!isActive) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv;
				
				tv = (TextView) findViewById(R.id.analyzing_text);
				if (tv != null) {
					tv.setText(R.string.beginning_analysis);
					tv.setVisibility(View.VISIBLE);
					tv.refreshDrawableState();
				}
				
				tv = (TextView) findViewById(R.id.analyzing_text2);
				if (tv != null) {
					tv.setText("");
					tv.setVisibility(View.INVISIBLE);
					tv.refreshDrawableState();
				}
				
				ProgressBar pb = (ProgressBar) findViewById(R.id.analyzing_progress);
				if (pb != null) {
					// Starts slightly above 0 so the bar shows as begun.
					pb.setProgress(2);
					pb.setVisibility(View.VISIBLE);
					pb.refreshDrawableState();
				}
				
			}
		});
	}
	

	/**
	 * Show the analysis results (succeeded vs. total files) in the song
	 * analysis layout, or hide the layout if nothing was analyzed.
	 */
	public void showAnalysisResults() {
		if (!isActive) {
			return;
		}

		if (moodService == null) {
			hideAnalyzingUI();
			return;
		}
		final int successFiles = moodService.getNumFilesAnalyzedSuccess();
		final int failedFiles = moodService.getNumFilesAnalyzedFailed();
		final int totalFiles = successFiles + failedFiles;
		
		// Nothing was analysed, so there are no results to show.
		if (totalFiles == 0) {
			hideAnalyzingUI();
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// moodService is rechecked because it may be replaced by null between posting and
				// running.
				if (moodService == null) {
					return;
				}

				TextView tv;
				
				tv = (TextView) findViewById(R.id.analyzing_text);
				if (tv != null) {
					tv.setText(R.string.analysis_done);
					tv.setVisibility(View.VISIBLE);
					tv.refreshDrawableState();
				}
				
				String results = String.format(activity.getString(R.string.analysis_results), successFiles, totalFiles);
				tv = (TextView) findViewById(R.id.analyzing_text2);
				if (tv != null) {
					tv.setText(results);
					tv.setVisibility(View.VISIBLE);
					tv.refreshDrawableState();
				}
				
				ProgressBar pb = (ProgressBar) findViewById(R.id.analyzing_progress);
				if (pb != null) {
					pb.setProgress(100);
					pb.setVisibility(View.VISIBLE);
					pb.refreshDrawableState();
				}

				// Now update our grid bitmap to reflect the change in the number
				// of songs we have per mood.
				makeGridBitmap();
			}
		});
	}
	
	
	public class MoodIDProfilingListener implements MoodMachineService.ProfilingListener {

		@Override
		public void profilingStarted() {
			// Ignores a start callback unless the service is really indexing.
			if (moodService == null || !moodService.isCurrentlyIndexing()) {
				return;
			}
			
			PROFILING = true;

			COVER_ART_FETCH_ALLOWED = false;
			OurLogger.info(TAG, "profilingStart() -- showing Analyzing UI");
			showAnalyzingUI();
			resumeProfilingUpdates();
		}

		@Override
		public void profilingFinished() {
			// PROFILING is set on start and cleared here, so isProfiling() is true while indexing.
			PROFILING = false;
			
			// Cover art fetching is allowed only after profiling ends.
			COVER_ART_FETCH_ALLOWED = true;
			if (isActive) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						OurLogger.info(TAG, "profilingFinished() -- showing Analyzing results");
						showAnalysisResults();
						
						// Call only when the thread is fully done indexing.
						stopAnimatingCircles();
						
						stopProfilingUpdates();
					}});
				
				// Results stay visible for 5 s, then the analysing UI is hidden. activity is
				// rechecked because it may be cleared during the wait.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ex) {
						}
						
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									OurLogger.info(TAG, "profilingFinished() -- hiding Analyzing UI");
									hideAnalyzingUI();
									showShareButtonIfAvailable(MoodIDController.getGridMode());
								}});
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Hide the song analysis layout and set each of its component labels and 
	 * progress bars to not visible.
	 */
	public void hideAnalyzingUI() {
		if (!isActive) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv;
				tv = (TextView) findViewById(R.id.analyzing_text);
				if (tv != null) {
					tv.setText("");
					tv.setVisibility(View.INVISIBLE);
					tv.refreshDrawableState();
				}
				tv = (TextView) findViewById(R.id.analyzing_text2);
				if (tv != null) {
					tv.setText("");
					tv.setVisibility(View.INVISIBLE);
					tv.refreshDrawableState();
				}			
				ProgressBar pb = (ProgressBar) findViewById(R.id.analyzing_progress);
				if (pb != null) {
					pb.setProgress(0);
					pb.setVisibility(View.INVISIBLE);
					pb.refreshDrawableState();
				}
			}
		});
	}

	  
	/**
	 * Stop animating the bubble circles of the active mood grid.
	 */
	public void stopAnimatingCircles() {
		if (!isActive) {
			return;
		}
		activeMoodGrid.stopAnimatingCircles();
	}
	
	
	/**
	 * Set the mood grid level, either simple (1) or detailed (2).
	 * 
	 * @param gridLevel 1 = simple, 2 = detailed.
	 */
	public void setMoodGridLevel(int gridLevel) {
		// Changing the level clears every stored selection, because coordinates from one level do
		// not match the other. Setting the same level does nothing.
		if (gridLevelSelected != gridLevel) {
			gridLevelSelected = gridLevel;
			// Reset all last-selected-mood positions back to "none."
			MoodIDController.getInstance().prefsPutInt("myLibraryLastSelectedX", -1);
			MoodIDController.getInstance().prefsPutInt("myLibraryLastSelectedY", -1);
			MoodIDController.getInstance().prefsPutInt("discoverBrowseLastSelectedX", -1);
			MoodIDController.getInstance().prefsPutInt("discoverBrowseLastSelectedY", -1);
			MoodIDController.getInstance().prefsPutInt("discoverSimilarLastSelectedX", -1);
			MoodIDController.getInstance().prefsPutInt("discoverSimilarLastSelectedY", -1);
			
			initLastSelectedMood();
			makeGridBitmap();
		}
	}
	
	/**
	 * Return the current mood grid level selected, either simple (1) or detailed (2).
	 * 
	 * @return 1 = simple, 2 = detailed.
	 */
	public int getMoodGridLevel() {
		return gridLevelSelected;
	}
	
	/**
	 * Ask the grid renderer to remake the grid bitmap.
	 */
	public void makeGridBitmap() {
		if (!isActive) {
			return;
		}
		
		// Rebuilding happens through the shared renderer and is skipped while inactive, so grid
		// changes made then show up only on the next rebuild.
		GridviewRenderer2.getInstance(activity.getApplicationContext()).makeGridBitmapSkipFrame();
	}
	

	/**
	 * Render the provided string as the grid title.
	 * 
	 * @param title
	 */
	public void setMoodGridTitle(final String title) {
		if (!isActive || activity == null) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv = (TextView) findViewById(R.id.grid_title);
				if (tv != null) {
					tv.setText(title);
				}	
			}
		});
	}

	
	/**
	 * Takes a two-dimensional array of counts and sets the
	 * count for each square of the given grid from it.
	 * 
	 * @param heatMapIn
	 * @param gridMode 
	 */
	public void setHeatMap(int[][] heatMapIn, int gridMode) {
		switch (gridMode) {
		case GRID_MODE_CHILL:
			myLibraryGrid.setHeatMap(heatMapIn);
			break;
			
		case GRID_MODE_HEATMAP:
			discoverGrid.setHeatMap(heatMapIn);
			break;
		}
		// Counts are stored even while inactive; only the view refresh is skipped.
		if (!isActive) {
			// If we're not active, drop the call.
			return;
		}
		
		// If the updated grid is showing currently, 
		// update the current view to show the new grid colors.
		if (gridMode == MoodIDController.getGridMode()) {
			GridView gv = (GridView) findViewById(R.id.grid);
			if (gv != null) {
				gv.refreshDrawableState();
			}
		}	   
		makeGridBitmap();
	}
	

	/**
	 * Return the song count for the given grid on the active grid.
	 *  
	 * @param x
	 * @param y
	 * @return number of songs in the x y square of the grid
	 */
	public int getGridCount(int x, int y) {
		return activeMoodGrid.getCount(x, y, gridLevelSelected);
	}

	/**
	 * Increase the count on a given mood square.
	 * 
	 * @param x The mood x grid coord.
	 * @param y The mood y grid coord.
	 */
	public void incrementGridCount(int x, int y) {
		activeMoodGrid.incrementGridCount(x, y);
		makeGridBitmap();
	}
	
	/**
	 * Increase the count on a given mood square on the named grid manually.
	 * 
	 * @param x	 				The mood x grid coord.
	 * @param y 				The mood y grid coord.
	 * @param whichGrid			Either GRID_MODE_CHILL or GRID_MODE_HEATMAP
	 **/
	public void incrementGridCount(int x, int y, int whichGrid) {
		switch (whichGrid) {
		case GRID_MODE_CHILL:
			myLibraryGrid.incrementGridCount(x, y);
			break;
			
		case GRID_MODE_HEATMAP:
			discoverGrid.incrementGridCount(x, y);
			break;
		}
		makeGridBitmap();
	}
	

	public void setTotalSongsToProcess(int totalSongs) {
		if (!isActive) {
			return;
		}

	}
	
	public void refreshDrawableState() {
		if (isActive) {
			GridView gv = (GridView) findViewById(R.id.grid);
			if (gv != null) {
				gv.refreshDrawableState();
			}
		}
	}
	
	
	/**
	 * Sets the grid title to the name of the given mood, or to the
	 * "tap a mood bubble" prompt if there is no mood.
	 * 
	 * @param moodId The ID of the tapped grid square.
	 */
	public void changeGridTitleWithMoodID(int moodId) {
		if (isActive) {
			String mood;
			if (moodId <= 0) {
				mood = activity.getString(R.string.tap_a_mood_bubble);
			}
			else {
			    mood = moodIDController.getMoodName(moodId);
		    }
	       	setMoodGridTitle(mood);
		}	
	}
	

	// Handler to queue up profiling label updates during analysis.
	private Handler handler = new Handler();

	// A mapping of percent-done-> resource id of loading animation.
	private int[] loadingIdArr = {
			R.drawable.loading_00,
			R.drawable.loading_01,
			R.drawable.loading_02,
			R.drawable.loading_03,
			R.drawable.loading_04,
			R.drawable.loading_05,
			R.drawable.loading_06,
			R.drawable.loading_07,
			R.drawable.loading_08,
			R.drawable.loading_09,
			R.drawable.loading_10,
			R.drawable.loading_11,
			R.drawable.loading_12,
			R.drawable.loading_13,
			R.drawable.loading_14,
			R.drawable.loading_15,
			R.drawable.loading_16,
			R.drawable.loading_16
		};
	
	// Handler to update the profiling statistics during indexing/analysis.
	private Runnable profilingUpdaterTask = new Runnable() {
		public void run() {
			if (moodService != null && moodService.isCurrentlyIndexing()) {
				
				// getCurrentProgress() is divided by 6 to pick one of the 18 loading frames: 0..5
				// gives frame 0, 96..101 gives frame 16, and 100 maps to index 16. The last frame
				// is listed twice so that indexes 16 and 17 both resolve. A progress value below 0
				// would give a negative index.
				int resultIndex = moodService.getCurrentProgress() / 6;
				int resId = loadingIdArr[resultIndex];
				
				updateAnalyzingUI(moodService.getArtistString(),
								moodService.getProgressString(),
								moodService.getCurrentProgress(),
								resId);
				// Reposts itself every 100 ms only while the service reports indexing, so the loop
				// ends by itself once indexing stops, even if stopProfilingUpdates() is never
				// called.
				handler.postDelayed(this, 100);
			}
		}
	};

	// Remove pending profiling update callbacks.
	private void stopProfilingUpdates() {
		// Callbacks are only removed while active, so a loop that is still pending after
		// deactivation ends only when indexing stops.
		if (isActive && handler != null) {
			handler.removeCallbacks(profilingUpdaterTask);
		}
	}

	// Restart the periodic profiling updates.
	private void resumeProfilingUpdates() {
		if (isActive && handler != null) {
			// Get rid of all the handler callbacks.
			handler.removeCallbacks(profilingUpdaterTask);
			handler.post(profilingUpdaterTask);
		}
	}

	// If the MoodID Profiling listener doesn't exist, we have to hard stop
	// the profiling UI updates.
	public void hardStopWhenProfilingListenerIsNull() {
		if (isActive) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Resets the same state profilingFinished() would, including cover art
					// permission and the share button, on the UI thread.
					PROFILING = false;
					COVER_ART_FETCH_ALLOWED = true;
					hideAnalyzingUI();
					stopAnimatingCircles();
					stopProfilingUpdates();
					showShareButtonIfAvailable(MoodIDController.getGridMode());
				}
			});
		}
	}

	public class ShareOnClickListener implements View.OnClickListener
	{
		public void onClick(View v) {
			View grid = findViewById(R.id.grid_layout);
			 // The grid layout is captured through its drawing cache. createBitmap copies it
			 // before the cache is disabled and released.
			 grid.setDrawingCacheEnabled(true);
			 grid.buildDrawingCache(); 
			 Bitmap shareBM = Bitmap.createBitmap(grid.getDrawingCache());
			 grid.setDrawingCacheEnabled(false);
			 
			 Bundle objectsToSend = new Bundle();
	          
	         ByteArrayOutputStream stream = new ByteArrayOutputStream();
	         // Encoded as lossless PNG bytes so the image can travel in a Bundle to the share
	         // dialog.
	         shareBM.compress(Bitmap.CompressFormat.PNG, 100, stream);
	         byte[] byteArray = stream.toByteArray();
	         objectsToSend.putByteArray("bitmapArray", byteArray);
	         
	         moodIDController.showShareDialog(objectsToSend);
		}
	}

	public class SettingsOnClickListener implements View.OnClickListener
	{
		public void onClick(View v) {
			moodIDController.showSettingsDialog();
		}
	}
}
