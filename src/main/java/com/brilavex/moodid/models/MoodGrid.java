/*
 * Keeps per-cell drop counts for a GRID_X_UNITS by GRID_Y_UNITS (10 by 10) mood grid and derives
 * the busiest cell at two levels: the detailed level reads one cell, and the simplified level sums
 * every detailed cell whose mood is a child of the same simplified entry in MoodGridEnums. Counts
 * arrive by incrementGridCount, by an int matrix or by a comma-separated string, and each path
 * refreshes the largest-count and most-common fields. The setHeatMap paths call
 * updateLargestCountSimple only after filling gridCount, because that scan reads the counts.
 * Selection and highlight are kept apart from counts, and a selection is written to controller
 * preferences under keys chosen by the static grid mode.
 */
package com.brilavex.moodid.models;

import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.mediamodel.ThreeStateDataModels;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.utils.OurLogger;

public class MoodGrid {
	private static final String TAG = "MoodGrid";
	
	/**
	 * The grid modes choose which preference keys saveLastSelectedForState writes.
	 */
	public static final int GRID_MODE_CHILL = 0;
	public static final int GRID_MODE_HEATMAP = 1;
	
	/**
	 * Array sizes, loop bounds and range checks all derive from these.
	 */
	private static int GRID_X_UNITS = 10;
	private static int GRID_Y_UNITS = 10;	
	
	protected String name;
	private MoodIDController moodIdController;

	// raw drop counts (from any moods) at each coordinate
	public int[][] gridCount;

	// mood look-up strings for each coordinate "mood position", e.g. "1@9"
	public String[][] gridLookupStrings;
	
	int gridCoordinates[];
	/**
	 * Per-cell float values, set one at a time by updateHeatMapCoordinate and replaced by a zeroed
	 * array in setHeatMap(int[][]); none of the count methods read it.
	 */
	private float [][] mHeatMap;
	
	
	// highest counts found on the grid
	public volatile int largestCountSimple = 0;
	public volatile int largestCountDetailed = 0;
	// the mood position holding the highest count
	public volatile int mostCommonSimpleX = -1;
	public volatile int mostCommonSimpleY = -1;
	public volatile int mostCommonDetailedX = -1;
	public volatile int mostCommonDetailedY = -1;

	// the last CLICKED on position by the user
	private volatile int selectedX = -1;
	private volatile int selectedY = -1;
	
	// the mood position that is currently highlighted
	private volatile int highlightedX = -1;
	private volatile int highlightedY = -1;

	public MoodGrid(String name, MoodIDController moodIdController){
		this.name = name;
		this.moodIdController = moodIdController;
		gridCount = new int[GRID_X_UNITS][GRID_Y_UNITS];
		gridLookupStrings = new String[GRID_X_UNITS][GRID_Y_UNITS];
		mHeatMap = new float[GRID_X_UNITS][GRID_Y_UNITS];
		
		for (int x=0; x<GRID_X_UNITS; x++) {
			for (int y=0; y<GRID_Y_UNITS; y++) {
				gridCount[x][y] = 0;
				// Lookup keys are 1-based, so cell [0][8] gets "1@9", the same key form that
				// getMoodNumber builds for the MoodGridEnums XY maps.
				gridLookupStrings[x][y] = (x+1) + "@" + (y+1);
			}
		}		
	}

	public MoodIDController getMoodIDController() {
		return moodIdController;
	}

	public String getName() {
		return name;
	}

	public void stopAnimatingCircles() {
		
	}

	public void startAnimatingCircles() {
		
	}

	public void resetSelection() {
		OurLogger.info(TAG, "resetGrid(): (" + name + ")");

		selectedX = -1;
		selectedY = -1;
		highlightedX = -1;
		highlightedY = -1;
	}
		

	/**
	 * Level 1 returns the summed simplified count for the cell's simplified entry, or 0 when it
	 * has none; any other level returns the raw cell count. Level 1 indexes the lookup array
	 * directly, so x or y outside the grid throws ArrayIndexOutOfBoundsException there, while the
	 * detailed path returns 0.
	 */
	public int getCount(int x, int y, int level){		
		int			numMediaItems;
		
		// level 1 is the simplified grid
		if(level == 1){
			String lookupString = gridLookupStrings[x][y];
	
			MoodGridEnums.MoodGridSimplifiedInfo sinfo = MoodGridEnums.getSimplifiedXYGridMap().get(lookupString);
			if (sinfo != null) {
				numMediaItems = getCountSimple(sinfo);
			}
			else {
				numMediaItems = 0;
			}
		}
		else{
			numMediaItems = getCountDetailed(x, y);
		}

		return numMediaItems;
	}
	
	
	/**
	 * Coordinates outside the grid give 0 instead of throwing.
	 */
	public int getCountDetailed(int gridX, int gridY) {
		int count;
		if (gridX >= 0 && gridX < GRID_X_UNITS && gridY >= 0 && gridY < GRID_Y_UNITS) {
			count = gridCount[gridX][gridY];
		}
		else {
			count = 0;
		}
		return count;
	}
	
	/**
	 * Sums the raw counts of each child mood, turning its 1-based energy and valence into 0-based
	 * x and y; children that fall outside the grid add nothing. Example: children at energy 2,
	 * valence 3 and energy 2, valence 4 with counts 5 and 1 give 6. A null child array gives 0.
	 */
	public int getCountSimple(MoodGridEnums.MoodGridSimplifiedInfo sinfo) {
		
		int totalChildCount = 0;
		int[] childMoodIDs = sinfo.moodChildCatIds();
		if (childMoodIDs != null) {
			for (int i=0; i<childMoodIDs.length; i++) {
				MoodGridEnums.MoodGridDetailedInfo dinfo = MoodGridEnums.getDetailedMoodGridMap().get(childMoodIDs[i]);
				int gridX = dinfo.energy()-1;
				int gridY = dinfo.valence()-1;
				if (gridX >= 0 && gridX < GRID_X_UNITS && gridY >= 0 && gridY < GRID_Y_UNITS) {
					totalChildCount += gridCount[gridX][gridY];
				}
			}
		}

		return totalChildCount;
		
	}
	
	/**
	 * Rescans every cell; the strict greater-than keeps the first cell reached in x-then-y order
	 * on ties, and a grid with no positive simplified count leaves the position at -1,-1. Several
	 * cells can share one simplified entry, so the recorded position is the first cell of that
	 * group the scan meets.
	 */
	protected void updateLargestCountSimple() {
		largestCountSimple = 0;
		mostCommonSimpleX = -1;
		mostCommonSimpleY = -1;
		int countSimple;
		for (int x=0; x<GRID_X_UNITS; x++) {
			for (int y=0; y<GRID_Y_UNITS; y++) {
				String lookupString = gridLookupStrings[x][y];	
				MoodGridEnums.MoodGridSimplifiedInfo sinfo = MoodGridEnums.getSimplifiedXYGridMap().get(lookupString);
				if (sinfo != null) {
					countSimple = getCountSimple(sinfo);
					if (countSimple > largestCountSimple) {
						largestCountSimple = countSimple;
						mostCommonSimpleX = x;
						mostCommonSimpleY = y;						
					}
				}
				
			}
		}
	}
	
	public int getLargestCountSimple() {
		return largestCountSimple;
	}

	public int getLargestCountDetailed() {
		return largestCountDetailed;
	}

	public int getMostCommonDetailedX() {
		return mostCommonDetailedX;
	}

	public int getMostCommonDetailedY() {
		return mostCommonDetailedY;
	}

	public int getMostCommonSimpleX() {
		return mostCommonSimpleX;
	}

	public int getMostCommonSimpleY() {
		return mostCommonSimpleY;
	}

	/**
	 * Returns the 1-based position whose circle centre at the current grid level is nearest to (x,
	 * y) by straight-line distance, or null when no centre lies closer than 999. Cells with no
	 * entry in the level's map keep the centre -999,-999 and only win when the point is nearer to
	 * it than to every real centre.
	 */
	public int[] getMoodNumber(float x, float y) {
		
		double closestDistance = 999;
		int closestX = -1;
		int closestY = -1;
		int gridLevel = moodIdController.getMoodGridController().getMoodGridLevel();
		float circleX;
		float circleY;
		double dist;
		for (int i=0; i<GRID_X_UNITS; i++) {
			for (int j=0; j<GRID_Y_UNITS; j++) {
				circleX = -999;
				circleY = -999;
				MoodGridEnums.MoodGridDetailedInfo dinfo;
				MoodGridEnums.MoodGridSimplifiedInfo sinfo;
				switch (gridLevel) {
				case 1:
					sinfo = MoodGridEnums.getSimplifiedXYGridMap().get((i+1) + "@" + (j+1));
					if (sinfo != null) {
						circleX = sinfo.gridX();
						circleY = sinfo.gridY();
					}
					break;
				default:
					dinfo = MoodGridEnums.getDetailedXYGridMap().get((i+1) + "@" + (j+1));
					if (dinfo != null) {
						circleX = dinfo.gridX();
						circleY = dinfo.gridY();
					}				
					break;					
				}

				dist = Math.sqrt(Math.pow(x-circleX, 2) + Math.pow(y-circleY, 2));

				if (dist < closestDistance) {
					closestDistance = dist;
					closestX = i+1;
					closestY = j+1;
				}
			}
		}

		return ((closestX != -1 && closestY != -1) ? new int[]{closestX,closestY} : null);
	}

	/**
	 * Zeroes counts and maxima but leaves the selection, the highlight and the float heat map as
	 * they are.
	 */
	public void clearGrid() {
		OurLogger.info(TAG, "clearGrid(): (" + name + ")");
		
		largestCountDetailed = 0;
		largestCountSimple = 0;
		mostCommonDetailedY = -1;
		mostCommonDetailedX = -1;
		mostCommonSimpleY = -1;
		mostCommonSimpleX = -1;
		
		for (int x=0; x<GRID_X_UNITS; x++) {
			for (int y=0; y<GRID_Y_UNITS; y++) {
				gridCount[x][y] = 0;
			}
		}		
	}
	
	/**
	 * No range check: indexes outside the grid throw ArrayIndexOutOfBoundsException.
	 */
	public void updateHeatMapCoordinate(int x, int y, float v ){		
		OurLogger.info(TAG, "updateHeatMapCoordinate() x: "+x+", y: "+y+", v: "+v + "(" + name + ")");
		mHeatMap[x][y] = v;
	}
	
	public float[][] getHeatMap() {
		return mHeatMap;
	}
		
	/**
	 * A null map counts as an all-zero grid. Counts are copied into the existing gridCount array,
	 * while mHeatMap is replaced by a fresh zeroed array. A non-null map must be at least
	 * GRID_X_UNITS by GRID_Y_UNITS.
	 */
	public void setHeatMap(int[][] map) {
		OurLogger.info(TAG, "setHeatMap() (" + name + "), " + "map=" + ((map == null) ? "NULL" : "[][]") + "(" + name + ")");

		if (map == null) {
			map = new int[GRID_X_UNITS][GRID_Y_UNITS];
			for (int x=0; x<GRID_X_UNITS; x++) {
				for (int y=0; y<GRID_Y_UNITS; y++) {
					map[x][y] = 0;
				}
			}			
		}
		
		largestCountDetailed = 0;
		mostCommonDetailedX = -1;
		mostCommonDetailedY = -1;

		mHeatMap = new float[GRID_X_UNITS][GRID_Y_UNITS];
				
		for (int x=0; x<GRID_X_UNITS; x++) {
			for (int y=0; y<GRID_Y_UNITS; y++) {
				gridCount[x][y] = map[x][y];
				if (gridCount[x][y] > largestCountDetailed) {
					largestCountDetailed = gridCount[x][y];
					mostCommonDetailedX = x;
					mostCommonDetailedY = y;						
				}
			}
		}

		updateLargestCountSimple();
	}

	/**
	 * Emits 0-based x,y,count triples for cells with a positive count, in x-then-y order, with no
	 * trailing comma. Example: 5 at [2][3] and 2 at [7][1] give "2,3,5,7,1,2", and an empty grid
	 * gives the empty string. This is the format setHeatMap(String) parses.
	 */
	public String getHeatMapAsString() {
		StringBuffer sb = new StringBuffer();
		for (int x=0; x<GRID_X_UNITS; x++) {
			for (int y=0; y<GRID_Y_UNITS; y++) {
				int count = gridCount[x][y];
				if (count > 0) {
					sb.append(x);
					sb.append(',');
					sb.append(y);
					sb.append(',');
					sb.append(count);
					sb.append(',');
				}
			}
		}
		
		int length = sb.length();
		if (length > 0) {
			if (sb.charAt(length-1) == ',') {
				sb.deleteCharAt(length-1);
			}
		}
		
		String heatMapString = sb.toString();
		OurLogger.info(TAG, "getHeatMapAsString(): map: " + heatMapString);
		
		return heatMapString;
	}
	
	public void setHeatMap(String heatMap) {
		OurLogger.info(TAG, "setHeatMap() map: " + heatMap);

		// expected format is X,Y,Z,X,Y,Z,X,Y,Z, etc. where X is the X-coordinate, Y is the Y-coordinate, and Z is the count

		if (heatMap == null || heatMap.equals("")) {
			return;
		}
		String[] vals = heatMap.split("\\,");

		// Input with fewer than three values, like null or empty input, leaves the current grid
		// untouched.
		if (vals.length < 3) {
			return;
		}

		// A new array replaces gridCount, so a reference held to the old public array stops seeing
		// updates; cells left out of the string stay 0.
		gridCount = new int[GRID_X_UNITS][GRID_Y_UNITS];
		largestCountDetailed = 0;
		mostCommonDetailedX = -1;
		mostCommonDetailedY = -1;
		
		// Parsing stops at the first non-numeric value or out-of-range index and keeps the triples
		// already applied. A trailing incomplete triple is ignored: for "2,3,5,7,1" the loop ends
		// once 1*3+2 is no longer below 5.
		try {
			int i = 0;
			int x,y;
			int val;
			while (i*3+2 < vals.length) {
				x = Integer.parseInt(vals[i*3+0]);
				y = Integer.parseInt(vals[i*3+1]);
				val = Integer.parseInt(vals[i*3+2]);
				gridCount[x][y] = val;
				if (gridCount[x][y] > largestCountDetailed) {
					largestCountDetailed = gridCount[x][y];
					mostCommonDetailedX = x;
					mostCommonDetailedY = y;						
				}
				i++;
			}
		}
		catch (Exception e) {
		}

		updateLargestCountSimple();
		OurLogger.info(TAG, "largestCountSimple: " + largestCountSimple);
		OurLogger.info(TAG, "largestCountDetailed: " + largestCountDetailed);
		// Called only for its log output; the returned string is discarded.
		getHeatMapAsString();
		
	}
	
	/**
	 * Reports the coordinate to ThreeStateDataModels before counting. x and y must lie inside the
	 * grid, and the cell's lookup string must have an entry in the detailed XY map.
	 */
	public void incrementGridCount(int x, int y) {
		OurLogger.info(TAG, "incrementGridCount(): (" + name + ")");
		ThreeStateDataModels.getInstance().addGridCoord(x, y, 0);
		gridCount[x][y]++;
		if (gridCount[x][y] > largestCountDetailed) {
			largestCountDetailed = gridCount[x][y];
			mostCommonDetailedX = x;
			mostCommonDetailedY = y;
		}

		int countSimple;
		int id;
		// Counts only rise, so only the changed cell's simplified parent can reach a new maximum
		// and only its total is rechecked. The stored position comes from the parent's own energy
		// and valence, not from the incremented cell.
		String lookupString = gridLookupStrings[x][y];
		MoodGridEnums.MoodGridSimplifiedInfo sinfo;
		MoodGridEnums.MoodGridDetailedInfo dinfo;
		dinfo = MoodGridEnums.getDetailedXYGridMap().get(lookupString);
		id = dinfo.moodParentCatId();

		sinfo = MoodGridEnums.getSimplifiedMoodGridMap().get(id);
		if (sinfo != null) {
			countSimple = getCountSimple(sinfo);
			if (countSimple > largestCountSimple) {
				largestCountSimple = countSimple;
				mostCommonSimpleX = sinfo.energy()-1;
				mostCommonSimpleY = sinfo.valence()-1;						
			}
		}

		OurLogger.info(TAG, "Grid count at position [" + x + "][" + y + "] is " + gridCount[x][y]);
	}

	/**
	 * Receives 1-based positions, or -1,-1 for no selection; a grid mode other than the two
	 * constants saves nothing.
	 */
	protected void saveLastSelectedForState(int gridX, int gridY) {
		int gridMode = MoodIDController.getGridMode();
		OurLogger.info(TAG, "saveLastSelectedForState(): x: " + gridX + ", y: " + gridY + " (" + name + "), gridMode: " + gridMode);

		switch (gridMode) {
		case GRID_MODE_CHILL:
			MoodIDController.getInstance().prefsPutInt("myLibraryLastSelectedX", gridX);
			MoodIDController.getInstance().prefsPutInt("myLibraryLastSelectedY", gridY);			
			break;
		case GRID_MODE_HEATMAP:
			MoodIDController.getInstance().prefsPutInt("discoverBrowseLastSelectedX", gridX);
			MoodIDController.getInstance().prefsPutInt("discoverBrowseLastSelectedY", gridY);			
			break;
		default:
			break;
		}
	}

	/**
	 * Always selects, even a cell whose count is zero.
	 */
	public void setSelected(int x, int y) {
		setSelected(x, y, true);
	}
	
	/**
	 * At level 1 the tested count is the summed simplified count when the cell has a simplified
	 * entry, and the raw cell count otherwise. An empty cell without forceSelection, or a cell
	 * outside the grid, clears the selection and saves -1,-1.
	 */
	public void setSelected(int x, int y, boolean forceSelection) {

		if (x >= 0 && x < GRID_X_UNITS && y >= 0 && y < GRID_Y_UNITS) {
			int count = gridCount[x][y];
			switch (moodIdController.getMoodGridController().getMoodGridLevel()) {
			case 1:
				MoodGridEnums.MoodGridSimplifiedInfo sinfo = MoodGridEnums.getSimplifiedXYGridMap().get(gridLookupStrings[x][y]);
				if (sinfo != null) {
					count = getCountSimple(sinfo);
				}
			default:
				break;
			}
			if (count != 0 || forceSelection) {
				selectedX = x;
				selectedY = y;
				// Saved positions are 1-based, while selectedX and selectedY stay 0-based.
				saveLastSelectedForState(x+1, y+1);
				return;
			}
		}
		
		selectedX = -1;
		selectedY = -1;
		saveLastSelectedForState(-1, -1);
	}

	/**
	 * Takes values as given, with no range check; -1 means no highlight, as resetSelection sets.
	 */
	public void setHighlighted(int x, int y) {
		highlightedX = x;
		highlightedY = y;		
	}

	public int getHighlightedX() {
		return highlightedX;
	}

	public int getHighlightedY() {
		return highlightedY;
	}

	public int getSelectedX() {
		return selectedX;
	}

	public int getSelectedY() {
		return selectedY;
	}

}
