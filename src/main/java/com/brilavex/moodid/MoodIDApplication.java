/*
 * Sets up app-wide state when the process starts and owns the bindings to the mood and music
 * services. At most one bind is outstanding per service. A request either starts a bind and
 * remembers the listener to call on connect, or, if the service is already connected, calls the
 * new listener at once. Only one listener per service is held, so a later request replaces an
 * earlier one. Release calls the connection's own disconnect handler before unbinding, so the
 * listener is told and the service reference is cleared.
 */
package com.brilavex.moodid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.brilavex.mediamodel.CoverArt;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.controllers.SettingsController;
import com.brilavex.moodid.services.MoodMachineService;
import com.brilavex.moodid.services.MusicMachineService;
import com.brilavex.utils.GravityUUID;
import com.brilavex.utils.OurLogger;
import com.brilavex.utils.Region;

public class MoodIDApplication 
    extends Application
{
    private static final String TAG = "MoodIDApplication";
    
    public static final String sapiAppVersion = "2.0.0";
    /**
     * Filled in onCreate() from GravityUUID and empty until then.
     */
    public static String sapiUserID = "";
    
    /**
     * Filled on first use by getMoodIDController() from the controller's own singleton.
     */
    private static MoodIDController mMoodIDController = null;
    
    /**
     * Non-null from the start of a bind until release. It therefore marks a bind in progress even
     * before mMoodService is set.
     */
    private ServiceConnection mMoodServiceConnection = null;
    private MoodMachineService mMoodService = null;
    /**
     * Written by request and disconnect paths and read by connection callbacks. volatile makes
     * each write visible to other threads.
     */
    private volatile MoodServiceListener mMoodServiceListener = null;
    
    /**
     * Set when a bind starts and used only to log how long the connection took.
     */
    private long requestMoodServiceTime = 0;
    private long requestMusicServiceTime = 0;

    private ServiceConnection mMusicServiceConnection = null;
    private MusicMachineService mMusicService = null;
    private volatile MusicServiceListener mMusicServiceListener = null;
    
    // Used to get a Context from anywhere in the app. Example:
    // MoodIDApplication.getAppContext()
    public static Context getAppContext() {
        // When the container holds no context, logs an error and returns null, so callers must
        // check the result.
        Context context;
        if (AppContextContainer.getInstance().isContextNull()){
            OurLogger.error(TAG, "Context ref is null.");
            context = null;
        } else {
            context = AppContextContainer.getInstance().getAppContext();
        }
        return context;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in the container before the other setup steps, so
        // getAppContext() can return it from here on.
        AppContextContainer.getInstance(getApplicationContext());
        Region.loadRegion();
        getMoodIDController(); 
        
        sapiUserID = GravityUUID.getUUID(getApplicationContext());
        OurLogger.info(TAG, "GravityUUID: " + sapiUserID);

        OurLogger.debug(TAG, "onCreate(): requesting mood and music services with NULL.");
        // A null listener starts both binds early. A component that later asks with a listener is
        // called at once if its bind has finished, or on connect if it is still pending.
        requestMusicService(null);
        requestMoodService(null);

        CoverArt.coverArtSetup(getBaseContext());
    }
    
    public String getVersionNumber()
    {
        // Returned unchanged if the package lookup fails.
        String version = "1.1";
        
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            
            // A versionCode below 1 produces a label ending in developer. Otherwise the name and
            // code are joined, so name 2.1 and code 37 give "2.1 37".
            if (packageInfo.versionCode < 1) {
                version = packageInfo.versionName + " developer";
            } else {
                version = packageInfo.versionName + " " + packageInfo.versionCode;
            }
            
            OurLogger.info(TAG, "Version: " + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return version;
    }
    
    public int getVersionCode()
    {
        // Stays 0 if the lookup fails or returns no info.
        int version = 0;
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if(packageInfo != null)
            {
                version = packageInfo.versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    public static MoodIDController getMoodIDController() {
        if (mMoodIDController == null) {
            mMoodIDController = MoodIDController.getInstance();
        }
        
        return mMoodIDController;
    }
   
    public boolean areServicesActive(){
        // True only while both services are connected. Release or disconnect of either makes it
        // false.
        return (mMoodService != null && mMusicService != null)? true : false;
    }
    
    public SettingsController getApplicationSettingsController(){
        return SettingsController.getSettingsController();
    }

   /**
  	 * Receives a MoodServiceListener object that will listen for an event, which is
  	 * the connection to the MoodService being satisfied. 
     */
    public void requestMoodService(MoodServiceListener moodListener) {   
        // set the listener
        if (mMoodServiceListener != null) {
            OurLogger.warn(TAG, "requestMoodService(): overwriting existing listener.");
        }
        // A null listener keeps any listener already set, which is how onCreate() starts a bind
        // without one.
        if (moodListener != null)
            mMoodServiceListener = moodListener;
        
        // if the service isn't already bound or being bound, bind it
        if (mMoodService == null && mMoodServiceConnection == null) {
            OurLogger.info(TAG, "requestMoodService(): binding new service");
            requestMoodServiceTime = System.currentTimeMillis();
            mMoodServiceConnection = new MoodServiceConnection();
            Intent serviceIntent = new Intent(this, MoodMachineService.class);
            bindService(serviceIntent, mMoodServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // otherwise call the newly set listener with the connected service, or leave it
            // to the pending connection
            if (moodListener != null && mMoodService != null) {
                mMoodServiceListener.onMoodServiceConnected(mMoodService);
            }
        }
    }

    public class MoodServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Measured from the most recent bind start.
            long millisToConnect = System.currentTimeMillis() - requestMoodServiceTime;
            OurLogger.info(TAG, "MoodServiceConnection.onServiceConnected(): time to connect: " + millisToConnect);
            // The binder is cast to the service's local binder, which only works when the service
            // runs in this process.
            mMoodService = ((MoodMachineService.LocalBinder)service).getService();
            
            if (mMoodServiceListener != null) {
                mMoodServiceListener.onMoodServiceConnected(mMoodService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mMoodServiceListener != null) {
                mMoodServiceListener.onMoodServiceDisconnected(mMoodService);
            }
            // Both the service and the listener are dropped, so a component must request the
            // service again to hear of a later connect.
            mMoodService = null;
            mMoodServiceListener = null;
        }
    }

    /**
     * This provides activities, and other components a way to 
     * be notified when a service has bound. 
     * 
     */
    public interface MoodServiceListener{
        public void onMoodServiceConnected(MoodMachineService service);
        public void onMoodServiceDisconnected(MoodMachineService service);
    }

    /**
     * Use this to release the mood service connection
     */
    public void releaseMoodService(){
        releaseMoodServiceConnection();
    }

    public void releaseMoodServiceConnection(){
        if(mMoodServiceConnection != null){
            // unbindService does not deliver onServiceDisconnected, so the handler is called
            // directly. That notifies the listener and clears the service before the connection is
            // dropped.
            mMoodServiceConnection.onServiceDisconnected(new ComponentName(this, MoodMachineService.class));
            OurLogger.info(TAG, "releaseMoodServiceConnection(): unbinding service");
            unbindService(mMoodServiceConnection);
            // Clearing the connection lets the next requestMoodService() bind again.
            mMoodServiceConnection = null;
        }
    }
    
    public void requestMusicService(MusicServiceListener musicListener) {   
        // set the listener
        if (mMusicServiceListener != null) {
            OurLogger.warn(TAG, "MoodIDApplication.getMusicService(): overwriting existing listener.");
        }
        if (musicListener != null)
            mMusicServiceListener = musicListener;
        
        // if the service isn't already bound or being bound, bind it
        if (mMusicService == null && mMusicServiceConnection == null) {
            OurLogger.info(TAG, "requestMusicService(): binding new service");
            requestMusicServiceTime = System.currentTimeMillis();
            mMusicServiceConnection = new MusicServiceConnection();
            Intent serviceIntent = new Intent(this, MusicMachineService.class);
            bindService(serviceIntent, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // otherwise call the newly set listener with the connected service, or leave it
            // to the pending connection
            if (musicListener != null && mMusicService != null) {
                mMusicServiceListener.onMusicServiceConnected(mMusicService);
            }
        }
    }

    /**
     * Releases the connection whatever listener is passed.
     */
    public void releaseMusicService(MusicServiceListener musicListener) {   
        releaseMusicServiceConnection();
    }

    public void releaseMusicServiceConnection() {
        if (mMusicServiceConnection != null) {
            OurLogger.info(TAG, "releaseMusicServiceConnection(): unbinding service");
            mMusicServiceConnection.onServiceDisconnected(new ComponentName(this, MoodMachineService.class));
            unbindService(mMusicServiceConnection);
            // Clearing the connection lets the next requestMusicService() bind again.
            mMusicServiceConnection = null;
        }
    }

    public class MusicServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            long millisToConnect = System.currentTimeMillis() - requestMusicServiceTime;
            OurLogger.info(TAG, "MusicServiceConnection.onServiceConnected(): time to connect: " + millisToConnect);
            mMusicService = ((MusicMachineService.LocalBinder)service).getService();
            
            // the listener may not have been set yet
            if (mMusicServiceListener != null) {
                mMusicServiceListener.onMusicServiceConnected(mMusicService);
            }   
        }

        public void onServiceDisconnected(ComponentName className) {
            OurLogger.info(TAG, "MusicServiceConnection.onServiceDisonnected(): setting music service to NULL");
            // the listener may not have been set yet
            if (mMusicServiceListener != null) {
                mMusicServiceListener.onMusicServiceDisconnected(mMusicService);
            }
            // Unlike the mood connection, this keeps the listener, so it is notified again if the
            // service reconnects.
            mMusicService = null;
        }
        
    }
    
    public interface MusicServiceListener {
        public void onMusicServiceConnected(MusicMachineService service);
        public void onMusicServiceDisconnected(MusicMachineService service);
    }

    /**
     * Always returns EN, with no locale lookup.
     */
    public static String getLanguage() {
    	return "EN";
    }
}
