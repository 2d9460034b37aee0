package com.brilavex.utils;

import com.brilavex.discover.SAPI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Universal class for retrieving information about the User's country (and some other region).  Region must be loaded asynchronously via
 * the loadRegion() method.  Use a RegionLoadedCallback to obtain region
 */
public class Region 
{
	public static final String TAG = "Region";

	public static class Country
	{
		public static final int USA = 0;
		public static final int GERMANY = 1;
		public static final int UK = 2;
		public static final int FRANCE = 3;
		public static final int NETHERLANDS = 4;
		public static final int SPAIN = 5;
		public static final int CANADA = 6;
		public static final int JAPAN = 7;
		public static final int OTHER = 8;
		public static final int NONE = 9;
	}
	
	/**
	 * NONE doubles as the "not loaded" flag checked by loadRegion() and enable7Digital().
	 */
	private static volatile int usersRegion = Country.NONE;
	private static volatile String countryCode = "";
	private static volatile boolean isLoading = false;
	
	private static volatile List<RegionLoadedCallback> loadingCallbacks = new CopyOnWriteArrayList<Region.RegionLoadedCallback>();

	/**
	 * Will start loading the region in the background, or will skip loading if the region is already loaded
	 */
	public static void loadRegion()
	{
		loadRegion(null);
	}

	/**
	 * Will start loading the region in the background, or will skip loading if the region is already loaded.
	 * If region is in process of loading, the callback will be added to list of callbacks to be called when the region is finished loading
	 */
	public static void loadRegion(RegionLoadedCallback regionLoadedCallback)
	{
		// Once set, the region never returns to NONE, so later callers get their callback at once,
		// on their own thread.
		if (usersRegion != Country.NONE) // if we already loaded the region, don't do it again
		{
			OurLogger.info(TAG, "loadRegion(): already loaded, calling callbacks and returning");
			if (regionLoadedCallback != null)
				regionLoadedCallback.regionLoaded();
		}
		else
		{
			// The callback is queued before the isLoading check, so the running load thread picks
			// it up as well.
			if (regionLoadedCallback != null)
				loadingCallbacks.add(regionLoadedCallback);

			if (isLoading)
				OurLogger.info(TAG, "loadRegion(): already loading, adding callback and returning");
			else
			{
				isLoading = true;
				OurLogger.info(TAG, "loadRegion(): start loading");
				
				// get the user's country from the sapi
				new Thread() {
					@Override
					public void run() 
					{
						try {
							long preTime = System.currentTimeMillis();
							String code = SAPI.getCountryCode();
							countryCode = code;
							long postTime = System.currentTimeMillis();
							OurLogger.info(TAG, "loadRegion(): Country Code: " + code + ", time to load: " + (postTime-preTime) + "ms");

							// Any code not listed here, including an empty one, maps to OTHER. A
							// null code throws, is caught below, and leaves the region NONE so a
							// later call starts a new load.
							if (code.equalsIgnoreCase("US"))
								usersRegion = Country.USA;
							else if (code.equalsIgnoreCase("DE"))
								usersRegion = Country.GERMANY;
							else if (code.equalsIgnoreCase("GB"))
								usersRegion = Country.UK;
							else if (code.equalsIgnoreCase("FR"))
								usersRegion = Country.FRANCE;
							else if (code.equalsIgnoreCase("NL"))
								usersRegion = Country.NETHERLANDS;
							else if (code.equalsIgnoreCase("ES"))
								usersRegion = Country.SPAIN;
							else if (code.equalsIgnoreCase("CA"))
								usersRegion = Country.CANADA;
							else if (code.equalsIgnoreCase("JP"))
								usersRegion = Country.JAPAN;
							else
								usersRegion = Country.OTHER;
							
							// Callbacks run on this background thread, not the caller's. One
							// failing callback is logged and does not stop the rest.
							for(RegionLoadedCallback cb : loadingCallbacks)
							{
								try
								{
									cb.regionLoaded();
								}
								catch (Exception cbEx)
								{
									OurLogger.error(TAG, "setRegionCode(): Error calling RegionLoadedCallback: ", cbEx);
								}
							}
						} 
						catch (Exception e)
						{
							OurLogger.error(TAG, "setRegionCode(): Error loading region: ", e);
						}
						
						// This also runs after a failed load, so the queued callbacks are dropped
						// and never called.
						loadingCallbacks.clear();
						isLoading = false;
					}
				}.start();
			}
		}
	}
	
	
	public interface RegionLoadedCallback
	{
		/**
		 * Called when the asynch loading of the country code is finished
		 */
		public void regionLoaded();
	}
	
	/**
	 * Returns the int representation of the current user's region.  Will be Country.NONE if region is still loading.
	 */
	public static int getRegion()
	{
		return usersRegion;
	}
	
	
	/**
	 * Returns the 2-letter country code of the user, or an empty string if loading is still in progress
	 */
	public static String getCountryCode()
	{
		return countryCode;
	}

	
	/**
	 * Return false if 7digital should be disabled (Japan, other countries, or region not loaded)
	 */
	public static boolean enable7Digital()
	{
		// NONE counts as disabled, so this returns false until loading completes.
		switch (usersRegion)
		{
			case Country.JAPAN:
			case Country.OTHER:
			case Country.NONE:
				return false;
			default:
				return true;
		}		
	}

	public static boolean isInJapan()
	{
		switch (usersRegion)
		{
			case Country.JAPAN:
				return true;
			default:
				return false;
		}		
	}

	
}
