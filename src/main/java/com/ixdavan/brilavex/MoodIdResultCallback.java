package com.ixdavan.brilavex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the results of the lookups IxdavanSDKRunner starts: one identified file, a list of
 * files identified together, or a file that could not be identified.
 */
public interface MoodIdResultCallback {

	void trackBundleAddedToHashMap(boolean finished, String filename);

	/**
	 * The bundle for filepath is in IxdavanTrackBundleMap.
	 */
	void trackBundleFilled(String filepath, int error);

	/**
	 * One call covers the whole batch of files identified together, not one call per file.
	 */
	void trackBundleListFilled(ArrayList<String> fileList, HashMap<String, String> errorResponses, ArrayList<String> noMatchesList);

	void trackBundleFailed(String filename);

	void moodidRetrievalFinished();
}
