package com.ixdavan.brilavex;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.ixdavan.ConnectedClient.DECODERJNI;
import com.ixdavan.ConnectedClient.DEVICESDKJNI;
import com.ixdavan.mmid.MobileSDK.GNAlbumIdAttributes;
import com.brilavex.mediamodel.CoverArtData;
import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.utils.OurLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Identification related methods for audio files and albums, backed by the eMMS native
 * library and the IxdavanSDKRunner, plus mood grid and display string helpers.
 * 
 * INITIALIZING -- call initSDK(...) to initialize the eMMS library and the decoder.
 * 
 */

public class IxdavanSDKManager implements MoodIdResultCallback
{
  /**
   * logTag is unused here; logging goes through TAG.
   */
  private final static String logTag = "GNSDKManger";

  private static final String TAG = "IxdavanSDKManager";
  private static final boolean DEBUG = false;
	
  private final static String mSDKDirectory = "ixdavan";

  private SDKManagerCallback mCallback;

  // eMMS library handle
  private static DEVICESDKJNI handle=null;
  /**
   * Both handles are static and shared by every manager instance, so initSDK on one replaces them
   * for all.
   */
  private static DECODERJNI dec=null;

  // size of the metadata result array for a single file lookup
  private static final int TOTAL_IXDAVAN_FIELD_RESULTS_STRING=12;
  
  // display categories for nativeRetrieveDisplayString
  private static final int GN_SDK_GENRE  = 4;
  private static final int GN_SDK_ORIGIN = 5;
  private static final int GN_SDK_ERA    = 6;
  private static final int GN_SDK_ARTISTTYPE = 7;
  private static final int GN_SDK_TEMPO = 8;
  private static final int GN_SDK_GENREL1	= 9;
  private static final int GN_SDK_GENREL2	= 10;
  private static final int GN_SDK_GENREL3 = 11;
  
  /**
   * Holds the error from the most recent trackBundleFilled callback.
   */
  private int errorCode=-1;
  private IxdavanSDKRunner mRunner;
  /**
   * Maps each file path to the list position given to identifySongRaw so the callback can report
   * where it belongs; entries are never removed.
   */
  private HashMap<String, Integer> mCursorPositionMap = new HashMap<String, Integer>();
  

  //////////////////////////////////////
  //// start of identification code ////
  //////////////////////////////////////

  /**
   * The callback interface, in which it lets the class that implements this interface
   * to receive a notification after all the asynchronous identification requests
   * are completed.
   *
   */
  public interface SDKManagerCallback
  {
      /**
       * Called when the metadata lookup for a single file has finished.
       * 
       * @param filename
       * @param error
       * @param cursorPositionMap 
       */
      void callbackWithStringArray(String filename, int error, HashMap<String, Integer> cursorPositionMap);
      

      /**
       * Receive a callback from SDK Manager that a full list of results has been obtained.
       * @param fileList
       * @param errorResponses 
       * @param noMatchesList 
       */
      void callbackWithBundleList(ArrayList<String> fileList, HashMap<String, String> errorResponses, ArrayList<String> noMatchesList);

    void callbackWithFailure(String filepath);
  }

      // a single locale value is used for every locale string
      private int getLocaleEnum(String localeString)
      {
           // The localeString argument is not consulted; every display-string lookup uses 1.
          return 1;
      }
      
      /**
       * initSDK
       * <p>
       * This method will initialize the eMMS handle and the decoder, and set the locale.
       * @ param  savedLocale string indicating locale for all SDK requests ( e.g. "en-US" )
       *
       *
       */
  public  void initSDK(String savedLocale)
  {
    // Only lengths 1 to 31 are converted; an empty or longer string uses the default init(). A
    // null string throws NullPointerException.
    if (savedLocale.length()>0 && savedLocale.length()<32)
    {
    	handle =DEVICESDKJNI.init(LocaleConversion.convertAndroidToIxdavanLocale(savedLocale));

    }
    else
    {
    	handle = DEVICESDKJNI.init();
    }
  
    // With the missing-library path the native call throws before this check, so it is never
    // reached in that case.
    if (handle.getErrorCode()!=0)
    {
        OurLogger.info(TAG, "Failed to initialize eMMS library:" +Integer.toString(handle.getErrorCode()));
    }
    else
    {
        OurLogger.info(TAG, "eMMs library online and initialized.");
    	dec = new DECODERJNI();
	    	// A new DECODERJNI always has error 0, so this check always logs success.
	    	if (dec.getErrorCode()!=0)
	    	{
	            OurLogger.info(TAG, "Failed to initialize decoder library.");
	    	}
	    	else
	    	{
	            OurLogger.info(TAG, "Decoder library online and initialized.");
	    	}
    }
  }
    
/**
  * Shut down eMMS Library when the calling object terminates.
  * 
  */

  public  void shutdownSDK()
  {
    // Throws NullPointerException if initSDK was never called, since handle starts null.
    if (handle.shutdown()!=0)
    {
        OurLogger.error(TAG, "Failed to shutdown eMMS library!");
    }
  }
  
  /**
   * 
   * Starts the lookup of a single file through the IxdavanSDKRunner; the result
   * arrives through the MoodIdResultCallback methods.
   * 
   */
 private void processOneFile(String filename, String[] metaDataResultPointer)
 {
	// The runner is fetched lazily; every entry point repeats this check.
	if (mRunner == null) {
	  mRunner = IxdavanSDKRunner.getInstance();
	}

	// Returns at once; results arrive through the MoodIdResultCallback methods on this object.
	mRunner.doSDKFileLookupAndSaveResultToArray(filename, metaDataResultPointer, this);
 }

 /**
  * This implementation for MoodIdResultCallback interface does nothing.
  */
 @Override
 public void trackBundleAddedToHashMap(boolean finished, String filename) {
 }

 /**
  * This implementation for MoodIdResultCallback interface passes up the stack the 
  * filename passed in by the IxdavanSDKRunner class, using the SDKManagerCallback API. 
  */
 @Override
 public void trackBundleFilled(String filepath, int error) {
   errorCode=error;
   // mCallback must be set with setSDKManagerCallback first, or this throws NullPointerException.
   mCallback.callbackWithStringArray(filepath, errorCode, mCursorPositionMap);
 }

 /**
  * This implementation for MoodIdResultCallback interface passes the file list, the
  * error responses and the no-matches list up via the SDKManagerCallback API. 
  */
 @Override
 public void trackBundleListFilled(ArrayList<String> fileList, HashMap<String, String> errorResponses, ArrayList<String> noMatchesList) {
   mCallback.callbackWithBundleList(fileList, errorResponses, noMatchesList);
 }

/**
 * This implementation for MoodIdResultCallback interface passes up the stack the 
 * filename passed in by the IxdavanSDKRunner class, using the SDKManagerCallback API. 
 */
 @Override
 public void trackBundleFailed(String filename) {
   mCallback.callbackWithFailure(filename);
 }

 /**
  * This implementation for MoodIdResultCallback interface does nothing.
  */
 @Override
 public void moodidRetrievalFinished() {
 }

/**
  * Placeholder for cover art identification; always returns a one-byte array.
  *
  */
  public byte [] identifyArt(String localPath)
  {
    // Length 1, contents zero.
    return new byte[1];
  }

  public void identifySongListWithAlbumId(ArrayList<String> fileList, ArrayList<CoverArtData> albumArts)
  {
	if (mRunner == null) {
	  mRunner = IxdavanSDKRunner.getInstance();
	}

    // albumArts is not passed on to the runner.
    mRunner.doSDKAlbumIdFileLookupAndSaveResultToArray(fileList, this);
  }

    public void identifySongsWithGnIds(ArrayList<GNAlbumIdAttributes> gnIdsList)
    {
	if (mRunner == null) {
	  mRunner = IxdavanSDKRunner.getInstance();
	}

	mRunner.doSDKAlbumIdListLookup(gnIdsList, this);
    }

    public void identifySongWithTrackId(String gnIdTag)
    {
      if (mRunner == null) {
        mRunner = IxdavanSDKRunner.getInstance();
      }

      mRunner.doSDKTrackIdLookupAndSaveResultToArray(gnIdTag, this);
    }

    public void requestCoverArt(String gnIdTag)
    {
      if (mRunner == null) {
        mRunner = IxdavanSDKRunner.getInstance();
      }

      // The -1 second argument is passed as given.
      mRunner.doSDKGnIdLookupAndSaveCoverArt(gnIdTag, -1, this);
    }

    public void identifySongRaw(String localPath, int position)
    {
      String metaDataResultPointer[] = new String[TOTAL_IXDAVAN_FIELD_RESULTS_STRING];

      // A repeat path overwrites its earlier position, so only the latest position is reported.
      mCursorPositionMap.put(localPath, position);

      processOneFile(localPath, metaDataResultPointer);
    }
    
    ///////////////////////////////////////////////////////////
    //// start of identification code: mood related APIs ////
    ///////////////////////////////////////////////////////////

    /**
     * 
     * gridToMoodID
     * <p>
     * this function will convert the supplied x,y co-ordinate to a specific
     * mood ID from the detailed mood grid.
     * 
     * @param x grid co-ordinate
     * @param y grid co-ordinate
     * @return mood ID at the specified parameters
     * 
     */
    public int gridToMoodID(int x, int y)
    {
        int moodID = 0;
        Map<String, MoodGridEnums.MoodGridDetailedInfo> map = MoodGridEnums.getDetailedXYGridMap();
        // Grid keys are "x@y", e.g. (3, 5) is looked up as "3@5".
        MoodGridEnums.MoodGridDetailedInfo xyGridInfo = map.get(x + "@" + y);

        if (xyGridInfo != null) {
            moodID = xyGridInfo.moodCategoryId();
        } else {
            OurLogger.error(TAG, "XY mood was not identified for (" + x + "," + y + ")");
        }

        // Returns 0 when the cell is not in the detailed grid.
        return moodID;
    }

/**
 * gridToMoodID
 * <p>
 * This method will provide the mood ID from the x,y
 * co-ordinates provided.
 * 
 * @param x grid co-ordinate
 * @param y grid co-ordinate
 * @param scale mood grid scale ( 1 = simplified, 2 = detailed )
 * 
 * @return mood ID at the specified parameters
 * 
 */
    public int gridToMoodID(int x, int y, int scale)
    {
        int moodCategoryID = 0;

        // Any scale other than 1 or 2 returns 0.
        switch (scale)
        {
        case 1:
            {
                Map<String, MoodGridEnums.MoodGridSimplifiedInfo> map = MoodGridEnums.getSimplifiedXYGridMap();
                MoodGridEnums.MoodGridSimplifiedInfo xySimpleGridInfo = map.get(x + "@" + y);
                if (xySimpleGridInfo != null) {
                    moodCategoryID = xySimpleGridInfo.moodCategoryId();
                }
                break;
            }
        case 2:
            {
                Map<String, MoodGridEnums.MoodGridDetailedInfo> map = MoodGridEnums.getDetailedXYGridMap();
                MoodGridEnums.MoodGridDetailedInfo xyGridInfo = map.get(x + "@" + y);
                if (xyGridInfo != null) {
                    moodCategoryID = xyGridInfo.moodCategoryId();
                }
                break;
            }
        default:
            {
                break;
            }
        }
        return moodCategoryID;
    }






/**
  * 
  * moodIdToGridX
  * <p>
  * This method will provide the horizontal position in the mood grid from the supplied
  * mood ID.   
  * 
  * @param moodId mood ID
  * 
  * @return horizontal location for mood ID
  * 
  */

    public int moodIdToGridX(int moodId)
    {
        // Lookup order is detailed map, then master code map, then simplified map; 0 is returned
        // when none contain the ID.
        int energyPosition = 0;
        int[] moodChildIds = null;

        Map<Integer, MoodGridEnums.MoodGridDetailedInfo> map = MoodGridEnums.getDetailedMoodGridMap();
        MoodGridEnums.MoodGridDetailedInfo detailedInfo = map.get(moodId);

        if (detailedInfo != null)
        {
            energyPosition = detailedInfo.energy();
        }
        else
        {
            Map<Integer, MoodGridEnums.MoodGridDetailedInfo> masterCodeMap = MoodGridEnums.getDetailedMasterCodeMap();
            MoodGridEnums.MoodGridDetailedInfo moodGridDetailedInfo = masterCodeMap.get(moodId);

            if (moodGridDetailedInfo != null)
            {
                energyPosition = moodGridDetailedInfo.energy();
            }
            else
            {
                Map<Integer, MoodGridEnums.MoodGridSimplifiedInfo> simpleMap = MoodGridEnums.getSimplifiedMoodGridMap();
                MoodGridEnums.MoodGridSimplifiedInfo simpleInfo = simpleMap.get(moodId);

                if (simpleInfo != null)
                {
                    moodChildIds = simpleInfo.moodChildCatIds();

                    if (moodChildIds != null)
                    {
                        // the first child category stands for the simplified mood
                        int firstChildId = moodChildIds[0];
    
                        // Uses the detailed map's energy when the first child is listed; otherwise
                        // the simplified entry's own energy.
                        MoodGridEnums.MoodGridDetailedInfo firstChildInfo = map.get(firstChildId);
                        if (firstChildInfo != null)
                        {
                            energyPosition = firstChildInfo.energy();
                        }
                        else
                        {
                            energyPosition = simpleInfo.energy();
                        }
                    }
                    else
                    {
                        energyPosition = simpleInfo.energy();
                    }
                }
            }
        }
        return energyPosition;
    }

    /**
     * moodIdToGridY
     * <p>
     * This method will provide the vertical position in the mood grid from the supplied
     * mood ID.   
     * 
     * @param moodId mood ID
     * 
     * @return vertical location for mood ID
     * 
     */
    public int moodIdToGridY(int moodId)
    {
        // Same search order as moodIdToGridX, yielding valence instead of energy; 0 if not found.
        int valencePosition = 0;
        int[] moodChildIds = null;

        Map<Integer, MoodGridEnums.MoodGridDetailedInfo> map = MoodGridEnums.getDetailedMoodGridMap();
        MoodGridEnums.MoodGridDetailedInfo detailedInfo = map.get(moodId);

        if (detailedInfo != null)
        {
            valencePosition = detailedInfo.valence();
        }
        else
        {

            Map<Integer, MoodGridEnums.MoodGridDetailedInfo> masterCodeMap = MoodGridEnums.getDetailedMasterCodeMap();
            MoodGridEnums.MoodGridDetailedInfo moodGridDetailedInfo = masterCodeMap.get(moodId);

            if (moodGridDetailedInfo != null)
            {
                valencePosition = moodGridDetailedInfo.valence();
            }
            else
            {
                Map<Integer, MoodGridEnums.MoodGridSimplifiedInfo> simpleMap = MoodGridEnums.getSimplifiedMoodGridMap();
                MoodGridEnums.MoodGridSimplifiedInfo simpleInfo = simpleMap.get(moodId);

                if (simpleInfo != null)
                {
                    moodChildIds = simpleInfo.moodChildCatIds();

                    if (moodChildIds != null)
                    {
                        // the first child category stands for the simplified mood
                        int firstChildId = moodChildIds[0];

                        MoodGridEnums.MoodGridDetailedInfo firstChildInfo = map.get(firstChildId);
                        if (firstChildInfo != null)
                        {
                            valencePosition = firstChildInfo.valence();
                        }
                        else
                        {
                            valencePosition = simpleInfo.valence();
                        }
                    }
                    else
                    {
                        valencePosition = simpleInfo.valence();
                    }
                }
	       }
        }
        return valencePosition;
    }

    /**
     * 
     * moodIdL3toL2
     * <p>
     * This method will provide the level 2 mood ID for a level 3 mood ID.   
     * 
     * @param moodId source mood ID
     * @return the mood ID for the supplied mood ID at the requested level.
     * 
     */
    
    public int moodIdL3toL2(int moodId)
    {
        // Returns 0 unless moodId is a key of the detailed mood grid map.
        return convertMoodIdLevel( moodId,  3,  2);
    }
    
    /**
     * 
     * moodIdL3toL1
     * <p>
     * This method will provide the level 1 mood ID for a level 3 mood ID.   
     * 
     * @param moodId source mood ID
     * @return the mood ID for the supplied mood ID at the requested level.
     * 
     */

    public int moodIdL3toL1(int moodId)
    {
        return convertMoodIdLevel( moodId,  3,  1);
    }


    /**
     * moodIDToDisplayString
     * <p>
     * this function will convert the supplied mood ID to the string text representation.
     * the user can define the depth of the string, e.g. 1st, 2nd or 3rd mood level. 
     * A depth of 0 returns an empty string.
     * @param moodId source mood ID
     * @param moodDepth depth of text to return (1..3)
     * @param strLanguage user select language (e.g. "en-US")
     * @return the string representation of the moodID
     * 
     */
    public String moodIDToDisplayString (int moodId, int moodDepth, String strLanguage)
    {
        String moodStr = "";
        int moodConv = 0;
        MoodGridEnums.MoodWordSimple simpMood = null;
        MoodGridEnums.MoodWordDetail detMood = null;
        
        // Depth 0, unknown depths and failed lookups all return the empty string; strLanguage is
        // not used.
        switch (moodDepth)
        {
            case 0:
                break;
            case 1:
                // a level 3 moodId is converted to level 1; a level 1 moodId is used as is
                moodConv = MoodGridEnums.getDetailedMoodGridMap().containsKey(moodId) ? moodIdL3toL1(moodId) : moodId;
                // An ID of 0 is skipped, giving the empty string.
                if (moodConv != 0)
                {
                    simpMood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(moodConv);
                    if (simpMood != null) {
                        moodStr = simpMood.getWord();
                    } else {
                        OurLogger.error(TAG, "simplified mood word not found for moodId: " + moodId);
                    }
                    
                }
                break;
            case 2:
                // convert to level 2 supplied moodId
                moodConv = moodIdL3toL2(moodId);
                if (moodConv != 0)
                {
                    detMood = MoodGridEnums.getDetailedMoodWordMap().get(moodConv);
                    if (detMood != null) {
                        moodStr = detMood.getWord();
                    } else {
                        OurLogger.error(TAG, "detailed mood word not found for moodId: " + moodId);
                    }
                }
                break;
            case 3:
                // get detailed list, if it fails get the simplified.
                moodConv = convertMoodIdLevel(moodId, 3, 3);
                if (moodConv != 0)
                {
                    detMood = MoodGridEnums.getDetailedMoodWordMap().get(moodConv);
                    if (detMood != null) {
                        moodStr = detMood.getWord();
                    } else {
                        // Falls back to the simplified word map with the same converted ID.
                        simpMood = MoodGridEnums.getSimplifiedMoodWordLocaleMap().get(moodConv);
                        if (simpMood != null) {
                            moodStr = simpMood.getWord();
                        } else {
                            OurLogger.error(TAG, "3rd level detaild mood word not found for moodId: " + moodId);
                        }
                    }
                }
                break;
            default:
                OurLogger.error(TAG, "moodDepth " + moodDepth + " was not recognized.");
                break;
        }
        
        return moodStr;
    }
    
   /**
    * tempoIDToDisplayString
    * <p>
    * this function will convert the supplied Tempo ID to the string text representation.
    * 
    * @param TempoID Tempo ID to be converted
    * @param strLanguage requested language (e.g. "en-US")
    * @returns the string representation of the TempoID
    * 
    */
     public String tempoIDToDisplayString (int tempoID, String strLanguage)
     {
         // These display-string helpers throw NullPointerException if initSDK has not set handle.
         return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_TEMPO, tempoID);
     }

    
   /**
    * genreIDToDisplayString
    * <p>
    * this function will convert the supplied Genre ID to the string text representation.
    * 
    * @param GenreID Genre ID to be converted
    * @param strLanguage requested language (e.g. "en-US")
    * @returns the string representation of the GenreID
    * 
    */
    public String genreIDToDisplayString (int genreID, String strLanguage)
    {
        return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_GENRE, genreID);
    }
    
    public String genreLevelOneIDToDisplayString (int genreId, String strLanguage)
    {
        return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_GENREL1, genreId);
    }
    
    public String genreLevelTwoIDToDisplayString (int genreId, String strLanguage)
    {
    	return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_GENREL2, genreId);
    }    

    public String genreLevelThreeIDToDisplayString  (int genreId, String strLanguage)
    {
    	return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_GENREL3, genreId);
    }
    
    /**
     * originIDToDisplayString
     * <p>
     * this function will convert the supplied artist origin ID to the string text representation.
     * 
     * @param originID artist origin ID to be converted
     * @param strLanguage requested language (e.g. "en-US")
     * @returns the string representation of the originID
     * 
     */
    public String originIDToDisplayString (int originID, String strLanguage)
    {
    	return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_ORIGIN, originID);
    }

/**
  * eraIDToDisplayString
  * <p>
  * this function will convert the supplied ERA ID to the string text representation.
  * @param eraID ID to be converted
  * @param strLanguage requested language (e.g. "en-US")
  * @returns the string representation of the eraID
  * 
  */

    public String eraIDToDisplayString (int eraID, String strLanguage)
    {
    	return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_ERA, eraID);
    }

  /**
   * artistTypeIDToDisplayString
   * <p>
   * this function will convert the supplied artist type ID to the string text representation.
   * 
   * @param artistType ID to be converted
   * @param strLanguage requested language (e.g. "en-US")
   * @returns the string representation of the artistTypeID
   * 
   */
    public String artistTypeIDToDisplayString (int artistTypeID, String strLanguage)
    {
    	return handle.nativeRetrieveDisplayString(getLocaleEnum(strLanguage), GN_SDK_ARTISTTYPE, artistTypeID);
    }
    
    public void setSDKManagerCallback(SDKManagerCallback callback) {
      mCallback = callback;
    }

    public void installSDKSupportFiles(Context context) {
      String ixdavanDirectory = ixdavanDirectory(context) + "/";

      File ixdavanDir = new File(ixdavanDirectory);

      // Assets are copied and the config set up only when the directory is missing; an existing
      // directory is left as is, even if incomplete.
      if (!(ixdavanDir.exists() && ixdavanDir.isDirectory())) {
        ixdavanDir.mkdir();

        AssetManager assets = context.getAssets();
        String[] dirContents = null;

        try {
          dirContents = assets.list(mSDKDirectory);
        }
        catch (IOException e) {
          // If listing fails, dirContents stays null and the loop below throws
          // NullPointerException.
          OurLogger.error(TAG, "error: " + e.getMessage());
        }

        for (int i = 0; i < dirContents.length; i++)
        {
          InputStream in;
          try {
            in = assets.open(mSDKDirectory + "/" + dirContents[i]);
            // A failure on one file is logged and the loop moves to the next; the streams of that
            // file are not closed.
            OutputStream fout = new FileOutputStream(ixdavanDirectory + "/" + dirContents[i]);
            copyFile(in, fout);
            in.close();
            fout.flush();
            fout.close();
          }
          catch (Exception e) {
            OurLogger.error(TAG, "error copying file...: " + e.getMessage());
          }
        }

        if (mRunner == null) {
          mRunner = IxdavanSDKRunner.getInstance();
        }
        // Runs only after the asset copy so the config finds the installed files.
        mRunner.setupGNConfig(context, IxdavanSDKRunner.DEFAULT);
      }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
      byte[] buffer = new byte[1024];
      int read;
      // Writes only the bytes read in each pass, so the last partial buffer is copied exactly.
      while((read = in.read(buffer)) != -1){
        out.write(buffer, 0, read);
      }
    }

    public static String ixdavanDirectory(Context context) {
      // Resolves to <data dir>/data/<package>/ixdavan, e.g. /data/data/<package>/ixdavan.
      return new File(new File(Environment.getDataDirectory(), "data/" + context.getPackageName()), mSDKDirectory).getAbsolutePath();
    }

    /**
     * convertMoodIdLevel
     * <p>
     * This method will provide the target mood ID for input mood ID at a specified mood level.
     *
     * @param moodId source mood
     * @param inputMoodLevel current mood level of ID
     * @param targetLevel desired mood level
     * @return mood ID at target mood level
     *
     */


    private int convertMoodIdLevel(int moodId, int inputMoodLevel, int targetLevel)
      {
          int targetMoodId = 0;

          Map<Integer, MoodGridEnums.MoodGridDetailedInfo> detailedMoodMap = MoodGridEnums.getDetailedMoodGridMap();
          MoodGridEnums.MoodGridDetailedInfo detailedInfo = detailedMoodMap.get(moodId);

          if (detailedInfo != null)
          {
              // The result depends only on targetLevel; inputMoodLevel merely must be 1, 2 or 3,
              // else 0 is returned.
              switch (inputMoodLevel)
              {
                  case 1:
                  {
                      switch (targetLevel)
                      {
                          // Target 1 is the parent category, 2 the category, 3 the master code,
                          // all read from the detailed entry.
                          case 1:
                              targetMoodId = detailedInfo.moodParentCatId();
                              break;
                          case 2:
                              targetMoodId = detailedInfo.moodCategoryId();
                              break;
                          case 3:
                              targetMoodId = detailedInfo.moodMasterCode();
                              break;
                          default:
                              break;
                      }
                      break;
                  }
                  case 2:
                  {
                      switch (targetLevel)
                      {
                          case 1:
                              targetMoodId = detailedInfo.moodParentCatId();
                              break;
                          case 2:
                              targetMoodId = detailedInfo.moodCategoryId();
                              break;
                          case 3:
                              targetMoodId = detailedInfo.moodMasterCode();
                              break;
                          default:
                              break;
                      }
                      break;
                  }
                  case 3:
                  {
                      switch (targetLevel)
                      {
                          case 1:
                              targetMoodId = detailedInfo.moodParentCatId();
                              break;
                          case 2:
                              targetMoodId = detailedInfo.moodCategoryId();
                              break;
                          case 3:
                              targetMoodId = detailedInfo.moodMasterCode();
                              break;
                          default:
                              break;
                      }
                      break;
                  }
                  default:
                      break;
              }
          }
          else
          {
            OurLogger.info(TAG, "detailedInfo was not found. We have issues.");
          }

          // 0 means not found or an unsupported level.
          return targetMoodId;
      }

}
