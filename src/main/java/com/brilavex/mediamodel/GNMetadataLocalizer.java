/*
 * Turns numeric metadata IDs for artist type, tempo, origin, mood, language, era and genre into
 * display text for a requested language. The text lives in seven static tables keyed "id,LANG".
 * Either initFromCsv parses CSV assets into them or initFromBin deserializes prebuilt .bin assets.
 * Both read assets through the stored Context, so one of them must run before any lookup.
 * saveToFilesystem serializes the current tables to external storage under the base names
 * initFromBin reads, and releaseData drops every table.
 */
package com.brilavex.mediamodel;

import android.content.Context;
import android.os.Environment;

import com.brilavex.utils.OurLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.Hashtable;

public class GNMetadataLocalizer
{
  private static final boolean DEBUG = false;
  
  static final String TAG = "GNMetadataLocalizer";	

  /**
   * Set by both init methods and used by the two loaders to open assets; if a loader runs before
   * any init, the resulting NullPointerException is caught and the loader returns null.
   */
  static Context context;
  /**
   * Each table maps "id,LANG" to localized text; the init methods replace the table objects
   * outright, and releaseData sets them to null.
   */
  static Hashtable<String, String> types = new Hashtable<String, String>();
  static Hashtable<String, String> tempos = new Hashtable<String, String>();
  static Hashtable<String, String> origins = new Hashtable<String, String>();
  static Hashtable<String, String> moods = new Hashtable<String, String>();
  static Hashtable<String, String> languages = new Hashtable<String, String>();
  static Hashtable<String, String> eras = new Hashtable<String, String>();
  static Hashtable<String, String> genres = new Hashtable<String, String>();

  /**
   * Logs one sample lookup from each of the seven tables, so it needs an init method to have
   * filled them first.
   */
  public static void test()
  {
    OurLogger.info(TAG, "ArtistType: 29422, NL: " + GNMetadataLocalizer.getArtistType("29422", "NL") );
    OurLogger.info(TAG, "Tempo: 34292, FR: " + GNMetadataLocalizer.getTempo("34292", "FR") );
    OurLogger.info(TAG, "Origin: 30163, ES: " + GNMetadataLocalizer.getOrigin("30163", "ES") );
    OurLogger.info(TAG, "Mood: 65356, DE: " + GNMetadataLocalizer.getMood("65356", "DE") );
    OurLogger.info(TAG, "Language: 44, JP: " + GNMetadataLocalizer.getLanguage("44", "JP") );
    OurLogger.info(TAG, "Era: 29529, ZH-T: " + GNMetadataLocalizer.getEra("29529", "ZH-T") );
    OurLogger.info(TAG, "Genre: 25946, PT: " + GNMetadataLocalizer.getGenre("25946", "PT") );    
  }

  /**
   * Replaces every table with its deserialized asset from gnmetadata/ and logs the elapsed
   * milliseconds; a table whose asset cannot be read or is not a Hashtable becomes null.
   */
  public static void initFromBin(Context con)
  {
    context = con;

    long start = System.currentTimeMillis();
    
    types = loadHashtableFromBin("types");
    tempos = loadHashtableFromBin("tempos");
    languages = loadHashtableFromBin("languages");
    moods = loadHashtableFromBin("moods");
    eras = loadHashtableFromBin("eras");
    origins = loadHashtableFromBin("origins");
    genres = loadHashtableFromBin("genres");

    long end = System.currentTimeMillis();
    
    OurLogger.info(TAG, "time to populate from .bin: " + (end-start) );
  }

  /**
   * Same flow as initFromBin but parses CSV assets; the base names are capitalized here and genres
   * come from a differently named file.
   */
  public static void initFromCsv(Context con)
  {
    context = con;
    
    long start = System.currentTimeMillis();
    
    types = loadHashtableFromCsv("Types");
    tempos = loadHashtableFromCsv("Tempos");
    languages = loadHashtableFromCsv("Languages");
    moods = loadHashtableFromCsv("Moods");
    eras = loadHashtableFromCsv("Eras");
    origins = loadHashtableFromCsv("Origins");
    genres = loadHashtableFromCsv("Genre-Global-Simplified");
    
    long end = System.currentTimeMillis();

    OurLogger.info(TAG, "time to populate from .csv: " + (end-start));    
  }
  
  /**
   * Writes each table under the lowercase base name that initFromBin loads from assets.
   */
  public static void saveToFilesystem( )
  {
    saveHashtable(types, "types");
    saveHashtable(tempos, "tempos");
    saveHashtable(origins, "origins");    
    saveHashtable(moods, "moods");
    saveHashtable(languages, "languages");
    saveHashtable(eras, "eras");
    saveHashtable(genres, "genres");    
  }
  
  public static void saveHashtable(Hashtable<String, String> hash, String name)
  {
    // Files go to a habumusic directory at the root of external storage.
    String filePath = Environment.getExternalStorageDirectory() + "/habumusic/" + name + ".bin";
    
    File file = new File(filePath);
    
    // A non-empty old file is removed first; an empty one is left in place, and ensureFileExists
    // then reports it as present.
    if (file.exists() && file.length() > 0)
    {
      file.delete();
    }
    
    // Writing happens only if the file exists or could be created; any exception while writing is
    // caught and dropped, so the caller gets no sign of the outcome.
    if (ensureFileExists(filePath))
    {
      try (FileOutputStream fos = new FileOutputStream(file))
      {
        ObjectOutputStream oos = new ObjectOutputStream(fos);
      
        oos.writeObject(hash);
      
        oos.close();
      }
      catch (Exception ex)
      {
      }
    }
  }

  /**
   * Make sure file path and file exists
   *
   * @param path the complete path to the file
   */
  private static boolean ensureFileExists(String path)
  {
    // Stays true when the file already exists, so an existing file is reported as ready without
    // further checks.
    boolean rvalue = true;
    
    File file = new File(path);
    
    if (file.exists() == false)
    {
      // The first slash after index 0 marks the top-level directory, e.g.
      // "/storage/x/habumusic/types.bin" gives 8 and "/storage". Searching from 1 returns either
      // at least 1 or -1, so the check below catches only a path with no later slash.
      int firstSlash = path.indexOf('/', 1);
      
      if (firstSlash < 1)
      {
        rvalue = false;
      }
      else
      {
        String firstLevel = path.substring(0, firstSlash);
        
        File firstLevelDir = new File(firstLevel);
        
        // Missing directories are created only beneath a top-level directory that already exists.
        if (firstLevelDir.exists() == false)
        {
          rvalue = false;
        }
        else
        {
          file.getParentFile().mkdirs();
          try
          {
            // createNewFile returns false if the file appeared after the exists check, and that
            // result is passed on.
            rvalue = file.createNewFile();
          }
          catch (IOException ioe)
          {
            OurLogger.error("MetadataLocalizer", "File creation failed", ioe);
            rvalue = false;
          }
        }
      }
    }
    
    return rvalue;
  }

  /**
   * After this every getter needs a fresh init call, since lookups read the tables directly.
   */
  public static void releaseData()
  {
    types = null;
    tempos = null;
    origins = null;
    moods = null;
    languages = null;
    eras = null;
    genres = null;
  }
  
  /**
   * Reads one serialized object from assets under gnmetadata/<name>.bin; a missing asset, a read
   * failure or an object of another type all give null.
   */
  public static Hashtable<String,String> loadHashtableFromBin(String name)
  {
    String filePath = "gnmetadata/" + name + ".bin";

    try (InputStream stream = context.getResources().getAssets().open(filePath))
    {
      ObjectInputStream s = new ObjectInputStream(stream);

      Object o = s.readObject();

      // Only the outer type is checked; keys and values are cast to String without checking each
      // entry.
      if (o instanceof Hashtable<?,?>)
      {
        return ( (Hashtable<String,String>)o );
      }

      s.close();
    }
    catch (Exception ex)
    {
    }

    return null;
  }

  /**
   * Builds a table from assets under gnmetadata/<name>.csv, taking column 0 as the ID, column 1 as
   * the language and column 2 as the text.
   */
  public static Hashtable<String, String> loadHashtableFromCsv(String name)
  {
    String filePath = "gnmetadata/" + name + ".csv";

    Hashtable<String, String> hash = null;
    
    String line;

    try
    {
    	// If opening fails, hash is still null and null is returned; a failure partway through the
    	// file returns the rows read so far.
    	InputStream is = context.getResources().getAssets().open(filePath);
    	
    	BufferedReader reader = new BufferedReader( new InputStreamReader (is, "UTF-8") ) ;

        hash = new Hashtable<String, String>();
    	
        while ( ( line = reader.readLine() ) != null)
        {
            // Every comma splits, so columns past the third are ignored and lines with fewer than
            // three columns are skipped.
            String values[] = line.split(",");
            
            if (values != null && values.length >= 3)
            {
              //remove quotes and erase any whitespace
              values[1] = values[1].replace('\"', ' ').trim();
              // A cell such as "\"EN\"" becomes " EN " and then "EN". Column 0 is not cleaned, and
              // the language is stored in its file case, while getters uppercase the requested
              // language.
              values[2] = values[2].replace('\"', ' ').trim();
            
              //concatenate ID and language
              hash.put(values[0] + "," + values[1], values[2]);
            }
        }
        
        is.close();
    }
    catch (Exception ex)
    {
    }

    return hash;
  }

  /**
   * Null or empty arguments give null. The language is uppercased and looked up as "id,LANG", e.g.
   * ("42","nl") tries "42,NL" and then "42,EN". The table must have been loaded.
   */
  public static String getArtistType(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = types.get( id + "," + ucLang );

    // The English fallback is skipped when English was the language asked for, since that key was
    // just tried.
    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = types.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the tempos table.
   */
  public static String getTempo(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = tempos.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = tempos.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the origins table.
   */
  public static String getOrigin(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = origins.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = origins.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the moods table.
   */
  public static String getMood(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = moods.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = moods.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the languages table.
   */
  public static String getLanguage(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = languages.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = languages.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the eras table.
   */
  public static String getEra(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = eras.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = eras.get( id + "," + "EN" );
    }

    return rvalue;
  }

  /**
   * Same lookup and English fallback as getArtistType, against the genres table.
   */
  public static String getGenre(String id, String language)
  {
    if (id == null || language == null || "".equals(id) || "".equals(language) )
      return null;

    String rvalue = null;

    String ucLang = language.toUpperCase();

    rvalue = genres.get( id + "," + ucLang );

    if (rvalue == null && ucLang.equals("EN") == false)
    {
      //couldn't find the correct language value, default to english
      rvalue = genres.get( id + "," + "EN" );
    }

    return rvalue;
  }

}
