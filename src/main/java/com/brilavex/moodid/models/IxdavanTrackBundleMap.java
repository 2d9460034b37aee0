/*
 * Process-wide single instance holding IxdavanTrackBundle objects keyed by string plus five
 * integer-to-string lookup tables for tempo, genre, origin, era and artist type. The getters hand
 * out the live HashMaps, so changes made through them or through the addTo methods are seen by
 * every caller. Two static strings hold file paths apart from the instance.
 */
package com.brilavex.moodid.models;

import com.ixdavan.brilavex.IxdavanTrackBundle;

import java.util.HashMap;

public class IxdavanTrackBundleMap {
    //use HashMap to store the different TrackBundles
    private static IxdavanTrackBundleMap mInstance;
    private HashMap<String, IxdavanTrackBundle> tbMap = new HashMap<String, IxdavanTrackBundle>();
    private HashMap<Integer, String> tempoMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> genreMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> originMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> eraMap = new HashMap<Integer, String>();
    /**
     * Reached through getArtistType and addToArtistTypeMap despite the shorter field name.
     */
    private HashMap<Integer, String> artistType = new HashMap<Integer, String>();

    /**
     * Static and empty at start, so they exist before and independently of the instance.
     */
    public static String fifthToLastFilepath = "";
    public static String lastFilepath = "";
    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private IxdavanTrackBundleMap() {}

    /**
     * First call creates the instance; every later call returns that same object.
     */
    public static IxdavanTrackBundleMap getInstance(){
        if(mInstance==null)
        {
            mInstance = new IxdavanTrackBundleMap();
            return mInstance;
        }
        else
            return mInstance;
    }

    /**
     * Returns the map itself, not a copy, so callers can edit its contents.
     */
    public HashMap<String, IxdavanTrackBundle> getBundleMap()
    {
        return tbMap;
    }
    public HashMap<Integer, String> getTempoMap()
    {
        return tempoMap;
    }
    public HashMap<Integer, String> getOriginMap()
    {
        return originMap;
    }
    public HashMap<Integer, String> getEraMap()
    {
        return eraMap;
    }
    public HashMap<Integer, String> getArtistType()
    {
        return artistType;
    }
    public HashMap<Integer, String> getGenreMap()
    {
        return genreMap;
    }

    /**
     * HashMap.put replaces any earlier value stored under the same key; the other addTo methods
     * behave the same on their own tables.
     */
    public void addToTempoMap(Integer key, String data)
    {
        tempoMap.put(key, data);
    }
    public void addToOriginMap(Integer key, String data)
    {
        originMap.put(key, data);
    }
    public void addToEraMap(Integer key, String data)
    {
        eraMap.put(key, data);
    }
    public void addToArtistTypeMap(Integer key, String data)
    {
        artistType.put(key, data);
    }
    public void addToGenreMap(Integer key, String data)
    {
        genreMap.put(key, data);
    }
}
