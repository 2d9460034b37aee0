/*
 * Lazily created single holder of state shared across screens: a growing list of grid positions
 * tagged with mood ids, a float heat map, a discover mood id, a map of DiscoverData by string key
 * and an artist-title string. Getters hand back the stored list, array and map themselves, so
 * changes made by callers are visible to every other user.
 */
package com.brilavex.mediamodel;

import com.brilavex.discover.DiscoverData;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreeStateDataModels {
	
	private static final String TAG = ThreeStateDataModels.class.getSimpleName();
	
	private static ThreeStateDataModels instance;
	
	private ArrayList<GridCoords> gridCoords = new ArrayList<GridCoords>();
	private float[][] mLibHeatMap;
	/**
	 * Starts at -1 until setDiscoverMoodId is called.
	 */
	private int discoverMoodId = -1;
	/**
	 * Mutable static with no assignment in this class; it reads 0 until something else sets it.
	 */
	public static int TOTAL_SONGS;
	/**
	 * Inner (non-static) class, so each GridCoords is bound to the enclosing singleton instance.
	 */
	public class GridCoords { //contains grid position and mood id
		
		int x;
		int y;
		int moodid;
		
		public  GridCoords(int x, int y, int moodid) {
			
			this.x = x;
			this.y = y;
			this.moodid = moodid;
		}
		
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public int getMoodId() {
			return moodid;
		}
	}
	
	private HashMap<String, DiscoverData> mDiscoverDataMap = new HashMap<String, DiscoverData>();
	private String simArtistTitleMash;
	
	private ThreeStateDataModels() { }
	
	/**
	 * Creates the instance on first call without synchronization and returns the same one
	 * afterwards.
	 */
	public static ThreeStateDataModels getInstance() {
		if (instance == null) {
			instance = new ThreeStateDataModels();
		}
		return instance;
	}
	
	public void setDiscoverMoodId(int moodid) {
		discoverMoodId = moodid;
		
	}
	
	public int getDiscoverMoodId() {
		return discoverMoodId;
		
		
	}
	
	
	public void setLibHeatMap(float[][] map) {
		mLibHeatMap = map;
	}
	
	public float[][] getLibHeatMap() {
		return mLibHeatMap;
	}
	
	/**
	 * Appends without checking for duplicates; the same position and mood can be stored more than
	 * once.
	 */
	public void addGridCoord(int x, int y, int moodid) { 
		gridCoords.add( new GridCoords(x, y, moodid));
	}
	
	public ArrayList<GridCoords> getGridCoords() {
		return gridCoords;
	}
	
	public HashMap<String, DiscoverData> getDiscoverDataMap() {
		return mDiscoverDataMap;
	}
	
	/**
	 * Replaces any value under the key and returns the previous DiscoverData, or null if the key
	 * was new.
	 */
	public DiscoverData addToDiscoverDataMap(String key, DiscoverData dd) {
		return mDiscoverDataMap.put(key,  dd);
	}
	
	public String getArtistTitleMash() {
		return simArtistTitleMash;
	}
	
	public void setArtistTitleMash(String mash) {
		simArtistTitleMash = mash;		
	}
}
