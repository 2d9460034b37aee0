package com.brilavex.moodid;

import com.brilavex.utils.OurLogger;

import java.util.Hashtable;

/**
 * A simple class for tracking event durations.  Each timing is given a unique name
 * for accessing the start and end points.
 * Example:

        TimingTracker.startTiming("MyTestTiming");
        Thread.sleep(200);
        TimingTracker.endTiming("MyTestTiming");
        
 */
public class TimingTracker {
    protected static final String TAG = "TimingTracker";
    protected static TimingTracker singleton = null;
    
    /**
     * Hashtable makes each put, get and remove synchronized. A get followed by remove in endTiming
     * is still not atomic.
     */
    protected Hashtable<String, Long> timings = new Hashtable<String, Long>();
    
    public static synchronized TimingTracker getInstance() {
        if (singleton == null)
            singleton = new TimingTracker();
        
        return singleton;
    }
    
    public static void startTiming(String name) {
        TimingTracker me = TimingTracker.getInstance();
        // Starting a name that is already running replaces its start time, so only the latest
        // start is measured.
        me.timings.put(name, new Long(System.currentTimeMillis()));
    }
    
    /**
     * @return A long containing the number of milliseconds the timing ran for, or -1
     * if there was no timing to end. 
     */
    public static long endTiming(String name) {
        return endTiming(name, null);
    }
    
    /**
     * A name can be ended only once: it is removed here, and a second end returns -1. For example,
     * a start at 1000 ms and an end at 1200 ms logs "name: 200ms." and returns 200.
     */
    public static long endTiming(String name, String extraInfo) {
        TimingTracker me = TimingTracker.getInstance();
        
        // Get the timing object for this name
        Long startTime = me.timings.get(name);
        if (startTime == null) {
            return -1;
        }
        
        // Remove the timing from the table
        me.timings.remove(name);
        
        // Log the timing and return it
        long timediff = System.currentTimeMillis() - startTime.longValue();
        String extraStr = extraInfo == null ? "" : " - " + extraInfo;
        OurLogger.info(TAG, name + ": " + timediff + "ms. " + Thread.currentThread() + extraStr);
        return timediff;
    }
}
