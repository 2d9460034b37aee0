package com.ixdavan.ConnectedClient;

/**
 * 
 * A collection of decoding related JNI implementations, which reaches into the 
 * native decoder library.
 * 
 * The set of API open the possibilty to decode an input media file, either, wav,
 * mp3, aac/mp4 file and spits out the raw PCM output. The decoded PCM can then be
 * fed into the metadata lookup API.
 * 
 * How to get started? 
 * (1) Create one instance of this class. This object can be re-used multiple times for
 * subsequent PCM decoding requests. As described in the setSource(...) method, several formats of
 * input files can be processed, as long as their file extensions are set properly.
 * 
 * (2) Prepare the input file path, and call setSource(...) in the object obtained from step 1.
 * 
 * (3) Then, call decode() method to obtain the PCM output.
 * 
 * (4) After the PCM decoding has completed, make sure to check for error codes, and if
 * none is found, extract the information using all the getDecodedPCM(), getChannel(), and getSampleRate()
 * methods.
 * 
 */
public class DECODERJNI
{
    static 
    {
        try
        {
            // If loading fails, the class still loads, and decode() throws the load error.
            System.loadLibrary("dec");
        }
        catch(UnsatisfiedLinkError ex)
        {
        	loadError=ex;
        }
    }	
    
    /*
     * BlobHolder is used by the native code to form a 
     * return package of the decoded information so that 
     * user could later extract it, using the public method 
     * getters.
     * 
     * NOTE: Do NOT use this variable for any purpose, it 
     * is simply a bounce-back structure for the native code.
     * 
     */
    private BlobHolder pcmInfo;
    
    // why the native library did not load, if it did not
    private static UnsatisfiedLinkError loadError;
      
    /*
     * Supported media file formats for decoding process.
     * 
     */
    private final static int SRC_WAV = 0;
    /**
     * These codes are chosen by setFileType from the path suffix and pick the native decoder in
     * decode().
     */
    private final static int SRC_MP3 = 1;
    private final static int SRC_AAC = 2;
    private final static int SRC_UNKNOWN = -1;
    
    /*
     * Native decoders; each fills the passed BlobHolder with the decoded PCM.
     * 
     */
    public native int nativeDecodeWAV(String fullPath, Object obj);
    /**
     * Each returns 0 on success and fills the passed holder's blob, channel and sampleRate fields.
     */
    public native int nativeDecodeMP3(String fullPath, Object obj);
    public native int nativeDecodeAAC(String fullPath, Object obj);
    
    /*
     * Default constructor: public, available for instantiation 
     * in other module. Sets pcm info. and the file format to 
     * undetermined, as it would be overwritten when later 
     * input file format is detected.
     * 
     */
    public DECODERJNI()
    {
    	// Until decode() runs, pcmInfo is null, so the PCM getters throw NullPointerException if
    	// called first.
    	this.pcmInfo=null;
    	this.fileType=SRC_UNKNOWN;
    	this.error=0;
    }

    /**
     * Sets the input source file for the decoding process into the object.
     * 
     * 
     * @param inFilePath
     * 
     * @return
     * 		0 = file type set to the input file path, decoding can start;
     *      1 = file type not supported;
     *  
     */
    public int setSource(String inFilePath)
    {
    	// Returns 1 only when the suffix matched none of the known extensions; existence of the
    	// file is not checked here.
    	int fileSourceErrCode = 0;
    	
    	// set the internal source transport
    	this.fullPath = inFilePath;
    	
    	// set the source file type (format)
    	this.setFileType(fullPath);
    	
    	if (this.fileType!=SRC_UNKNOWN)
    	{
    		fileSourceErrCode = 0;
    	}
    	else
    	{
    		fileSourceErrCode = 1;
    	}
    	return fileSourceErrCode;
    }
    
    private void setFileType(String fullPath)
    {
    	// Suffix matching is case sensitive, so "SONG.MP3" is classed as SRC_UNKNOWN and setSource
    	// returns 1.
    	if(fullPath.endsWith(".mp3"))
    	{
    		this.fileType=SRC_MP3;
    	}
    	else if(fullPath.endsWith(".mp4") || fullPath.endsWith(".m4a") || fullPath.endsWith(".3gp"))
    	{
    		this.fileType=SRC_AAC;
    	}
    	else if(fullPath.endsWith(".wav"))
    	{
    		this.fileType=SRC_WAV;
    	}
    	else
    	{
    		this.fileType=SRC_UNKNOWN;
    	}
    }
    
    /**
     * The main PCM decoder method.
     *  
     * @return
     * 		0 = decoding was successful, raw PCM is ready to be extracted;
     *      1 = file type not supported;
     * 
     */
    public int decode()
    {
    	if (loadError!=null)
    	{
    		throw loadError;
    	}
    	/* initiate and pass in an object, and wait for the decoding 
         * process to return.
         * 
         */
    	
    	/* reset: set the return internal object to null 
    	   then re-instantiate again.                    */
    	this.pcmInfo=null;
    	// A fresh holder per call keeps a previous file's PCM from being returned after a later
    	// decode.
    	this.pcmInfo=new BlobHolder();

        // With SRC_UNKNOWN no decoder runs; error is 1, file type not supported, as setSource
        // reports it, and the new holder stays empty.
        switch(this.fileType)
        {
        case SRC_MP3:
        	this.error=nativeDecodeMP3(this.fullPath, this.pcmInfo);
        	break;
        case SRC_WAV:
        	this.error=nativeDecodeWAV(this.fullPath, this.pcmInfo);
        	break;        		
        case SRC_AAC:
        	this.error=nativeDecodeAAC(this.fullPath, this.pcmInfo);
        	break;
        default:
        	this.error=1;
        	break;
        }
    	
    	// The same value is later returned by getErrorCode().
    	return this.error;
    }    
    
    private String fullPath=null;
    private int fileType=SRC_UNKNOWN;
    private int error=0;
    
    /**
     * 
     * Decoding error codes will generally be returned in this return type. Use 
     * the setSource(...) method and its return type to detect if the source file 
     * input is acceptable. Use this to return how
     * the decoding process has ended. If no error had occured, then the accompanied
     * method decode() will return 0.
     * 
     * Other non-zero error codes come from the native decoder.
     * 
     * @return
     * 		0 = decoding was successful, no error met thoughout the the entire decoding process;
     *	other, non-zero error codes are native engine-specific error codes describing the
     *	decoding process status.
     * 
     */
    public int getErrorCode()
    {
    	return this.error;
    }
    
    /**
     * The public method that returns the decoded PCM in the form of a Java byte array.
     * 
     * Before using this, make sure to check error code using getErrorCode() method to make sure 
     * no formal error has occurred in the decoding process.
     * 
     * @return
     * 		decoded PCM byte array
     * 
     */
    public byte[] getDecodedPCM()
    {
    	// Null when the native decoder did not fill the holder, for example after a failed or
    	// skipped decode.
    	return (pcmInfo.blob);
    	
    }
    
    /**
     * Retrieves the number of channels in the PCM data returned from the decoding process.
     * 
     * @return
     *  	1 = 1-channel mono audio format;
     *      2 = 2 channel stereo audio format;
     * 
     */
    public int getChannel()
    {
    	// Zero until a successful decode sets it.
    	return (pcmInfo.channel);
    	
    }
    
    /**
     * Retrieves the sample rate in the PCM data returned from the decoding process.
     * 
     * @return
     * 		Sample rate of audio data in Hz. For example, some 8KHz sample audio data
     * 		will return 8000 with this method call.
     * 
     */
    public int getSampleRate()
    {
    	return (pcmInfo.sampleRate);
    	
    }
    
    /**
     * Retrieves only the path portion of the current file path. Returns the entire string
     * before the last file path delimeter '/' from left to right order. Includes the last
     * '/' character. Used by DEVICESDKJNI for metadata lookups.
     * 
     * @return
     * 		Only the path portion of the match, not including the file name. Includes ending
     *      '/' delimeter.
     *      
     */
    public String getFilePath()
    {
    	// With no '/' lastIndexOf gives -1, so this returns "" for a bare file name; e.g.
    	// "/sd/a.mp3" gives "/sd/".
    	int lastSlash = this.fullPath.lastIndexOf('/');
    	// Throws NullPointerException if setSource was never called, since fullPath starts as
    	// null.
    	return (this.fullPath.substring(0, lastSlash + 1));
    }
    
    /**
     * Retrieves only the file name portion of the current file path. Returns the entire string
     * after the last file path delimeter '/' from left to right order. Not includes the last
     * '/' character.
     * 
     * @return
     * 		Only the file name portion of the match, but not the path portion, not including
     * 		the ending '/' delimeter character.
     * 		
     */
    public String getFileName()
    {
    	// For "/sd/a.mp3" this returns "a.mp3"; with no '/' the whole path is returned.
    	int lastSlash = this.fullPath.lastIndexOf('/');
    	return (this.fullPath.substring(lastSlash + 1));
    }
    
}
