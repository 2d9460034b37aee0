/*
 * Keeps one random identifier mirrored in two stores: a text file in a hidden public
 * external-storage folder, and a private SharedPreferences file. getUUID reads both copies and
 * prefers the external file. It copies whichever value exists into the empty store, and creates a
 * new UUID only when both are empty. Both file helpers build the same folder and filename, so
 * reads and writes always use one file. I/O failures are passed to OurLogger and never thrown.
 */
package com.brilavex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class GravityUUID
{
	private static final String LogTag = "GravityUUID";
	private static final String UUID_FILENAME = "gravity_uuid.txt";
	private static final String PREF_UUID = "UUID";
	private static final String PREFS_NAME_UUID = "GravityUUID";	

	
	public static String getUUID(Context c)
	{	
		String stoUUID = "";
		String prefUUID = readUUIDfromSharedPrefs(c);
		String sdUUID = readUUIDfromExStorage();
		
		// The external copy wins. If both copies are non-empty and differ, the file value is
		// returned and preferences are left unchanged.
		if(sdUUID != null && !sdUUID.equalsIgnoreCase(""))
		{
			stoUUID = sdUUID;
			if(prefUUID == null || prefUUID.equalsIgnoreCase("")) // if one exists and one does not, overwrite one.
				writeUUIDtoSharedPrefs(c, stoUUID);
		}
		else //external storage uuid is null or empty 
		{
			if(prefUUID != null && !prefUUID.equalsIgnoreCase("")) // if there is a shared pref uuid still rewrite to external storage 
			{
				writeUUIDtoExStorage(prefUUID);
				stoUUID = prefUUID; 				
			}
			else //both uuids are either empty or null
			{
				// This branch runs when neither store has a value, for example on first run or
				// when the file could not be read, and the new UUID is written to both stores.
				stoUUID = createNewUUID(c);
			}
		}	
		
		return stoUUID;
	}
	
	private static String createNewUUID(Context c)
	{		
		// randomUUID yields a 36-character string of hex groups sized 8-4-4-4-12, separated by
		// hyphens.
		String uuid = UUID.randomUUID().toString();
		writeUUIDtoExStorage(uuid);
		writeUUIDtoSharedPrefs(c, uuid);					
		return uuid; 
	}
	
	
	private static String readUUIDfromExStorage()
	{
		String uuid = "";
		
		File path = Environment.getExternalStoragePublicDirectory("/.brilavex/");
		File file = new File(path, UUID_FILENAME);
		
		if(file.exists())
		{
			try (BufferedReader buf = new BufferedReader(new InputStreamReader (new FileInputStream(file),"UTF-8"))) {
				// Only the first line is read. An empty file gives null, which getUUID treats the
				// same as a missing value.
				uuid = buf.readLine();
				buf.close();
			} catch (IOException e) {
				OurLogger.error(LogTag,"Unable to read from file: " +file.getAbsolutePath() + "\n"+ e.getMessage());
			} 			
		}		
		return uuid;
	}
	
	private static void writeUUIDtoExStorage(String uuid)
	{
		File path = Environment.getExternalStoragePublicDirectory("/.brilavex/");
		File file = new File(path, UUID_FILENAME);
		// mkdirs creates the hidden folder on first write. An existing file is truncated and
		// overwritten by the FileOutputStream below, not appended to.
		if(!file.exists())
		{
			try {
				path.mkdirs();
				file.createNewFile();
					
			} catch (IOException e) {
				OurLogger.error(LogTag,"Cannot create file: " +file.getAbsolutePath() + "\n"+ e.getMessage());
				return; // if you cannot create the file, you can't write to it. 
			} 			
		}
		
		try {

			BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF-8"));
			buf.write(uuid);
			buf.close();
		} catch (IOException e) {
			OurLogger.error(LogTag, "Unable to write to file: " +file.getAbsolutePath() + "\n"+ e.getMessage());
		}
	}
	
	 private static void writeUUIDtoSharedPrefs(Context c,String uuid)
	 {
		 SharedPreferences sp = c.getSharedPreferences(PREFS_NAME_UUID, Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = sp.edit();
		 // clear() removes every other key in this preferences file, so it holds only the UUID.
		 // commit() writes synchronously.
		 editor.clear().putString(PREF_UUID, uuid);
		 editor.commit();
	 }
	 
	 private static String readUUIDfromSharedPrefs(Context c)
	 {		 
		 // A missing key returns "", which getUUID treats as absent.
		 return c.getSharedPreferences(PREFS_NAME_UUID, Context.MODE_PRIVATE)
                 .getString(PREF_UUID, "");
	 }
}
