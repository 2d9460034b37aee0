package com.ixdavan.ConnectedClient;

import com.brilavex.mediamodel.CoverArtData;

/**
 * A collection of JNI implementations, which reaches into the native eMMS library for
 * metadata lookups.
 * 
 * How to get started? 
 * (1) Obtain the single instance of this class through one of its init() methods. If a
 * locale is needed, pass it to init(String); otherwise use init() with no parameters.
 * 
 * (2) Call doOnlineLookupAndSaveResultToArray with a DECODERJNI object that has decoded
 * PCM data; the result strings are written into the passed string array, and cover art
 * data is placed in a separate buffer object.
 * 
 * (3) At the end of the program's life, call shutdown() to release the native resources.
 * 
 */
public class DEVICESDKJNI
{
    static 
    {
        try
        {
            // A missing library is kept here, and init() throws it.
            System.loadLibrary("emms_5_3");
        }
        catch(UnsatisfiedLinkError ex)
        {
        	loadError=ex;
        }
    }
	
    
    /*
     * ---------------------------------------------------------------
     * Following defined variables sets the current error status.
     * ---------------------------------------------------------------
     */
    
    // current error code
    private int error=0;
    
    // singleton instance of this object
    private static DEVICESDKJNI defaultInstance=null;
    
    // why the native library did not load, if it did not
    private static UnsatisfiedLinkError loadError;
    
    
    /*
     * Native method declaration.
     */
    public synchronized native int nativeInitialize();
    /**
     * The native methods are synchronized on the single instance, so calls into the library from
     * several threads run one at a time.
     */
    public synchronized native int nativeChangeLocale(String newLocale);
    public synchronized native int nativeShutdown();
    /**
     * The native side fills metaDataResult in place and stores cover art bytes in artHolder.art.
     */
    public synchronized native int nativeRetrieveGNMetadataOnline(byte[] pcm, int size, int channel, int sampleRate,
    		String path, String filename,
    		String[] metaDataResult,artHolder artHolder);
    
    public synchronized native String nativeRetrieveDisplayString(int localeID, int displayCategory, int displayID);

    /**
     * nativeRetrieveMoodDisplayString
     * <p>
     * this function will convert the supplied mood ID to the string text representation.
     * the user can define the depth of the string, e.g. 1st, 2nd or 3rd mood level.
     * 
     * @param  moodID mood master ID to be converted
     * @param  moodDepth depth of ID.
     * @param  localeID requested locale
     * 
     * @returns the string representation of the moodID
     * 
     */
    public native String nativeRetrieveMoodDisplayString(int moodID, int moodDepth, int localeID);
    
    /**
     * 
     * nativeRetrieveMoodIdFromGrid
     * <p>
     * This method will provide the mood ID from the x,y co-ordinates provided.   
     * 
     * @param x grid co-ordinate
     * @param y grid co-ordinate
     * @param scale mood grid scale ( simple or detailed )
     * 
     * @return mood ID at the specified parameters
     * 
     */
    public native int nativeRetrieveMoodIdFromGrid(int x, int y, int scale);    

    /**
     * 
     * nativeRetrieveGridXFromMoodId
     * <p>
     * This method will provide the horizontal position in the mood grid from the supplied
     * mood ID.   
     * 
     * @param moodId mood ID
     * 
     * @return horizontal location for mood ID
     * 
     */
    public native int nativeRetrieveGridXFromMoodId(int moodId);
    
    /**
     * 
     * nativeRetrieveGridYFromMoodId
     * <p>
     * This method will provide the vertical position in the mood grid from the supplied
     * mood ID.   
     * 
     * @param moodId mood ID
     * 
     * @return vertical location for mood ID
     * 
     */
    public native int nativeRetrieveGridYFromMoodId(int moodId);

    /**
     * nativeConvertMoodIdLevel
     * <p>
     * This method will provide the target mood ID for input mood ID at a specified mood level.   
     * 
     * @param moodId source mood
     * @param srcLevel current mood level of ID
     * @param targetLevel desired mood level
     * @return mood ID at target mood level
     * 
     */
    public native int nativeConvertMoodIdLevel(int moodId, int srcLevel, int targetLevel);
    
    /*
     * Private constructor with a locale string: the instance variable error 
     * code is set depending on the operating result.
     * 
     * @param
     *
     */
    private DEVICESDKJNI(String currentLocale)
    {
    	// The library is started first, then the locale is set; error holds the first failure.
    	error=nativeInitialize();
    	if (error==0)
    	{
    		error=nativeChangeLocale(currentLocale);
    	}
    }
    
    /*
     * Private constructor: the instance variable error code is set depending 
     * on the operating result.
     * 
     */
    private DEVICESDKJNI()
    {
    	error=nativeInitialize();
    }
    
    /**
     * 
     * Returns the error code of the last operation.
     * <p>
     * For decoding error codes, see the getErrorCode() method in the DECODERJNI class.
     * 
     * @return
     * 		0 = no error;
     *      other non-zero error codes are native engine-specific error codes describing the
     *	previous request result.
     * 
     */
    public int getErrorCode()
    {
    	return(error);
    }
    
    /**
     * Retreive the singular instance of this class. If this object has not been initialized,
     * itself, then the constructor is called.
     * 
     * @return
     * 		pointer to DEVICESDKJNI
     */
    public static DEVICESDKJNI init()
    {
    	if (loadError!=null)
    	{
    		throw loadError;
    	}
    	// The null check is not synchronized, so two threads calling at once can each construct an
    	// instance and run native initialisation twice.
    	if (defaultInstance==null)
    	{
    		defaultInstance= new DEVICESDKJNI();
    	}
    	
    	return(defaultInstance);
    }

    /**
     * Retreive the singular instance of this class using a specific locale. If this object
     * has already been initailized, the existing object is returned without change.
     * 
     * @param
     * 		localeCode : A string containing the locale, (e.g. "en-US")
     * 
     * @return
     * 		pointer to DEVICESDKJNI
     */
    public static DEVICESDKJNI init(String localeCode)
    {
    	if (loadError!=null)
    	{
    		throw loadError;
    	}
    	if (defaultInstance==null)
    	{
    		// The locale is applied only on first creation; once an instance exists, later locale
    		// codes are ignored.
    		defaultInstance= new DEVICESDKJNI(localeCode);
    	}
    	
    	return(defaultInstance);
    }

  /**
   * 
   * This function must be called before application terminates. The method
   * will release the resources held by the native library.
   * <p>
   * Do NOT make any eMMS native calls after this.
   * 
   * @return
   * 		error code if occurred, sets the current error code.
   * 		0 = shutdown is successful;
   *      other non-zero error codes are native engine-specific error codes describing the
   *	previous request result.
   * 
   */
    public int shutdown()
    {
    	// The singleton is kept after shutdown, so a later init() returns this shut-down instance
    	// without reinitialising.
    	error=nativeShutdown();
    	return error;
    }
    
    /**
     * 
     * <p>Do an online metadata lookup
     * <p>
     * The decoded PCM data and properties of the DECODERJNI object are passed into the native library.
     *    
     * @param dec
     * 		the DECODER decoder object, where PCM data can directly lifted, and passed off to
     * 		the eMMS library for identification purpose.
     * 
     * @param metaDataResult
     *   	string array receiving the retrieval result.
     *   
     * @param artData
     * 		CoverArtData object for holding the return buffer of the byte data representation of the 
     * 		return image.
     *   
     * @return
     * 		error code if occurred;
     * 		0 = lookup was successful, result is ready to be extracted;
     *      other non-zero error codes are native engine-specific error codes describing the
     *	previous request result.
     * 
     */
    public int doOnlineLookupAndSaveResultToArray(DECODERJNI dec, String[] metaDataResult, CoverArtData artData)
    {
    	// A new holder per lookup keeps art from a previous lookup from being handed out.
    	artHolder artBuffer= new artHolder();
    	
    	// Decoded PCM must exist: a null blob throws NullPointerException on the length argument.
    	error=nativeRetrieveGNMetadataOnline(
    			dec.getDecodedPCM(),
    			dec.getDecodedPCM().length,
    			dec.getChannel(),
    			dec.getSampleRate(), 
    			dec.getFilePath(), 
    			dec.getFileName(), 
    			metaDataResult,
    			artBuffer);
    	
    	// Art is copied out even on error; it stays null when the native side set nothing.
    	artData.setData(artBuffer.art);
    	return error;
    }
    
}
