/*
 * Runs the main mood screen: a mood grid with a drop-down navigation list in the action bar and,
 * on tablets, a song list pane beside it. onCreate locks the orientation, builds the layout and
 * navigation, wires the controller to the fragments, and starts a license check. Choices made in
 * the drop-down or in tabs pass their position to moodIDController.handleTabButtonClicked and
 * rebuild the options menu. The song list fragment registers and unregisters itself through the
 * listener callbacks. That updates mSongListFragment and rewires the controller. On tablets the
 * right pane shows either a help page or a song list, and its title is styled to match the grid
 * mode.
 */
package com.brilavex.moodid.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.brilavex.habumusic.R;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.HtmlFragment;
import com.brilavex.moodid.fragments.SongListFragment;
import com.brilavex.utils.GravityUUID;
import com.brilavex.utils.OurLogger;
import com.brilavex.views.GravityTextView;

public class MoodIDActivity extends MoodIDBaseActivity 
			implements ActionBar.TabListener, SongListFragment.SongListFragmentListener
{	
    public static final String TAG = "MoodIDActivity";  
    private Tab myLibraryTab = null;
    private Tab discoverTab = null;
    /**
     * Read from a resource boolean in onCreate; it decides the locked orientation, which views are
     * looked up, which menu is inflated and whether the queue item acts.
     */
    private boolean mIsTablet = false;
    /**
     * Set by onSongListFragmentStarted and cleared only when that same instance stops, so every
     * use below null-checks it.
     */
    private SongListFragment mSongListFragment;
    /**
     * Looked up only on tablet layouts; on phones it stays null, so setTitleForTablet and
     * showTabletTitle do nothing there.
     */
    private GravityTextView mTabletTitle;
    /**
     * Assigned only on tablets; its id is the target of the replace in showFirstTimeUseTips and
     * injectSongListFragment, so those need the tablet layout.
     */
    private ViewGroup mSongListView;
    private ViewGroup mTabletSeparator;
    
    //placeholder salt; replace with the app's own random values
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Handed to LicenseChecker in doCheck, which uses it to verify the signed license responses.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;    
    
    /**
     * Built in setUpNavList; its field initializer reads resources from the enclosing activity
     * when the listener is constructed.
     */
    public class DropDownNavigationListener implements ActionBar.OnNavigationListener
    {        
    	/**
    	 * Same array resource that feeds the adapter in setUpNavList, so a position here indexes
    	 * the label shown at that row.
    	 */
    	String[] strings = getResources().getStringArray(R.array.moodgrid_action_list);
        @Override
        public boolean onNavigationItemSelected(int position, long itemId) 
        {
        	OurLogger.debug(TAG, "onNavigationItemSelected(): tab " + strings[position] + " clicked");
			// setUpNavList runs before initMoodIDController in onCreate, so a selection fired
			// while list mode is being set can arrive before the controller exists.
			if( moodIDController != null )
				moodIDController.handleTabButtonClicked(position);
			
			//this will call onPrepareOptionsMenu
			invalidateOptionsMenu();
			return true;
        }
    }
    
	/**
	 * Runs from onCreate and again each time the song list fragment starts. In landscape the
	 * controller gets the grid and the current song list fragment, which is null until the
	 * fragment registers; in portrait both other slots get MoodIDController.DISABLE.
	 */
	protected void initMoodIDController()
	{
		super.initMoodIDController();
		// Found by layout id, so this only works after setContentView has run.
		Fragment moodgrid = getSupportFragmentManager().findFragmentById(R.id.moodgrid_fragment);
		Fragment songlist = mSongListFragment;
		
		// Tests the configuration's actual orientation, not mIsTablet.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			moodIDController.initViewControllers(moodgrid, songlist, null);
		}
		else
		{
			moodIDController.initViewControllers(moodgrid, MoodIDController.DISABLE, MoodIDController.DISABLE);
		}
	}
	
	/*******************/
	/*** Activity ******/
	/*******************/

    @Override
    protected void onCreate(Bundle saveInstanceState) 
    {
        super.onCreate(saveInstanceState);
        
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        if( mIsTablet )
        {
        	// If the device is in the other orientation, Android recreates the activity to honour
        	// this lock.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        	
        }
    	
        // Constructs the contents of the activity
        setContentView(R.layout.moodid);

        if( mIsTablet )
        {
            mSongListView = (ViewGroup)findViewById(R.id.songlist_fragment_container);
            mTabletTitle = (GravityTextView)findViewById(R.id.list_title);   
        }
        // The navigation list is built before the controller exists; DropDownNavigationListener
        // guards against that.
        setUpNavList();
                
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        // The controller must be wired to the fragments before it receives onActivityCreated with
        // the saved state.
        initMoodIDController();
        moodIDController.onActivityCreated(this, saveInstanceState);
        
    	// When Discover is disabled this leaves list mode, shows the library title and forces
    	// position 0.
    	setDiscoverEnabled(moodIDController.isDiscoverEnabled());
    	
    	//initialize the activity
    	setFlipViewId(R.id.moodid_flip_view);

    	// Started on every onCreate, recreations included; the result arrives asynchronously in
    	// GravLicenseCheckerCallback.
    	doCheck();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();

    	int currentScreenId = moodIDController.prefsGetInt("lastVisitedScreen", 0);
    	
    	//restore the last selected grid mode
    	int gridModeTab = moodIDController.prefsGetInt("lastVisitedGridMode", 0);

    	// ActionBar throws if the bar is not in list mode, for example after Discover was
    	// disabled, so the failure is logged and start-up continues.
    	try
    	{
    		getSupportActionBar().setSelectedNavigationItem(gridModeTab);    	
    	}
    	catch(Exception e)
    	{
    		OurLogger.error(TAG, "Error setting nav item.", e);
    	}
        // On tablets a last visited mood of -1 means no mood was chosen yet, so the pane shows the
        // first-time tips instead of a song list.
        if( mIsTablet )
        {
        	//handle what's displayed on right-side/list-side
        	if( moodIDController.getLastVisitedMood() == -1 )
        	{
            	showFirstTimeUseTips();
        	}
        	else
        	{
            	moodIDController.showSongListForLastVisitedMood();        		
        	}
            
        }
    }   

    @Override
    protected void onStop()
    {
    	super.onStop();    		
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        moodIDController.showDialogOnceIfNetworkUnavailable();
    }    
    
    /**
     * Returning false keeps the menu hidden until a mood has been visited; the navigation handlers
     * call invalidateOptionsMenu so it can appear later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	//set up ActionBar menu items
    	boolean show = moodIDController.getLastVisitedMood() != -1;
    	
    	if( show )
    	{
    		MenuInflater inflater = getMenuInflater();
	    	if( mIsTablet )
	    	{
	    		inflater.inflate(R.menu.actionbar_menu_moodid_tablet, menu);	            
	    	}
	    	else
	    	{
		    	inflater.inflate(R.menu.actionbar_menu_moodid_smartphone, menu);	        		    			    		
	    	}
    	}
    	
        return show;
    }
    
    /**
     * Sets Discover mode to true or false.
     * @param enabled Enables discover mode if true.
     */
    public void setDiscoverEnabled(final boolean enabled)
    { 
    	// Posting through runOnUiThread lets non-UI threads call this; on the UI thread the
    	// runnable runs immediately.
    	runOnUiThread(
    		new Runnable(){

			@Override
			public void run()
			{
		    	if( enabled )
		    	{
		    		//actionbar nav dropdown
		    		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			    	//hide title
			    	getSupportActionBar().setDisplayShowTitleEnabled(false);
		    	}
		    	else
		    	{
		    		//turn off actionbar nav dropdown
		    		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			    	//show title
			    	getSupportActionBar().setDisplayShowTitleEnabled(true);
		    		// After the title is set, position 0 is clicked so the grid falls back to the
		    		// first navigation entry.
		    		getSupportActionBar().setTitle(getResources().getString(R.string.my_library));
		            //simulate click on mylibrary
			    	moodIDController.handleTabButtonClicked(0);
		    	}
			}});
    }
    
    /**
     * Creates and configures tabs in the action bar.
     */
    protected void setUpTabs()
    {
    	// Each tab added here calls onTabSelected, which forwards the tab position the same way
    	// the drop-down does.
    	getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); 
        
		//create tabs
    	myLibraryTab = getSupportActionBar().newTab();
    	myLibraryTab.setText(R.string.my_library);
        
    	discoverTab = getSupportActionBar().newTab();
    	discoverTab.setText(R.string.discover);   			            

        //set "clicked" listeners
        myLibraryTab.setTabListener(this);
        discoverTab.setTabListener(this);
        
        getSupportActionBar().addTab(myLibraryTab);
        getSupportActionBar().addTab(discoverTab);
        
        // CHILL selects the library tab and HEATMAP the discover tab; any other mode keeps
        // whichever tab the bar selected when they were added.
        int gridMode = MoodIDController.getGridMode();
        
        //select the tab matching the current grid mode
        if( gridMode == MoodGridController.GRID_MODE_CHILL )
        {
	        getSupportActionBar().selectTab(myLibraryTab);        	
        }
        else if ( gridMode == MoodGridController.GRID_MODE_HEATMAP )
        {
        	getSupportActionBar().selectTab(discoverTab);
        }

        
    }
    
    /**
     * Replaces actionbar tabs with a drop-down nav list.
     */
    protected void setUpNavList()
    {
    	// Failures are logged so that onCreate carries on without list navigation.
    	try
    	{
	    	//for action bar nav dropdown
	        ActionBar ab = getSupportActionBar();
	        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	
	        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.moodgrid_action_list,
		    R.layout.support_simple_spinner_dropdown_item);
	
	        ab.setListNavigationCallbacks(adapter, new DropDownNavigationListener());
    	}
    	catch(Exception e)
    	{
    		OurLogger.error(TAG, "error setting up nav list", e);
    	}
    }
    
    /** 
     * Called when an options item is clicked.
     * 
     * @param item MenuItem instance of the MenuItem that was clicked.
     * @return True if the action was handled here.  False if not.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {    	
         switch (item.getItemId()) 
         {
         	// The queue item works only on phones, and only while no flip is running, so a second
         	// flip cannot start mid-transition.
         	case R.id.menu_queue:
         		//only on smartphone and only while no flip is in progress
         		if( !mIsTablet && moodIDController.isFlipTransitioning() == false )
         		{
         			moodIDController.showSongListForLastVisitedMood();
         		}
         		break;
         		
         	case R.id.menu_remix:
         		if( mSongListFragment != null )
         			mSongListFragment.remixCurrentPlaylist();
 				break;

         default:
         	return super.onOptionsItemSelected(item);		                
         }
         // Both handled ids return true even when their guard skipped the action.
         return true;		
    }  
    
    /**
     * Calls into the title textview we have next to the Song List logo on tablet layout,
     * and sets the title and subtitle to match current mood and song list.
     * @param title Text to be displayed on the song list side.
     * @param subtitle Text to be displayed after the title, in parenthesis unless the title contains a colon.
     */
    public void setTitleForTablet(final String title, final String subtitle)
    {
    	// No-op on phones, where the title view is never looked up.
    	if( mTabletTitle != null )
    	{
	    	// The grid mode is read on the calling thread before the UI work is posted.
	    	final int gridMode = MoodIDController.getGridMode();
	    	runOnUiThread(
	        		new Runnable(){
	
						@Override
						public void run()
						{
					    	// CHILL and HEATMAP recolour the separator and title; any other mode
					    	// leaves their colours unchanged.
					    	View separator = findViewById(R.id.song_list_separator);
					    	switch(gridMode)
					    	{
					    	case MoodGridController.GRID_MODE_CHILL:
					    		separator.setBackgroundColor(getResources().getColor(R.color.mood_circle_mylibrary));
					    		mTabletTitle.setTextColor(getResources().getColor(R.color.mood_circle_mylibrary));
					    		break;
					    	case MoodGridController.GRID_MODE_HEATMAP:
					    		separator.setBackgroundColor(getResources().getColor(R.color.mood_circle_discover));
					    		mTabletTitle.setTextColor(getResources().getColor(R.color.mood_circle_discover));
					    		break;
					    	}

					    	//if the title already has a colon, don't wrap subtitle in ()
					    	if( title.contains(":") )
					    		mTabletTitle.setText(title + " " + subtitle);
					    	else
					    		mTabletTitle.setText(title + " (" + subtitle + ")");
					    	mTabletTitle.refreshDrawableState();
					    	
					    	// Shows the title and stops the song list wait animation.
					    	showTabletTitle(true);
						}});    		
    	}
    }
    
    public void showTabletTitle(boolean show)
    {
    	if( mTabletTitle != null )
    	{
        	View separator = findViewById(R.id.list_title_seperator);
	    	// Showing needs an attached song list fragment, otherwise nothing changes; hiding
	    	// always hides the title and starts the wait animation if a fragment exists.
	    	if( show )
	    	{
	    		
	        	if( mSongListFragment != null )
	        	{
		    		mSongListFragment.showWaitAnimation(false);
		    		mTabletTitle.setVisibility(View.VISIBLE);	        		
	        	}
	    	}
	    	else
	    	{
	    		mTabletTitle.setVisibility(View.GONE);
	    		if( mSongListFragment != null )
	    			mSongListFragment.showWaitAnimation(true);	    		
	    	}    		
    	}
    }
    
	/***********************************************/
	/*** SongListFragmentListener Implementation ***/
	/***********************************************/
    @Override
	public void onSongListFragmentStarted(SongListFragment fragment)
    {
    	mSongListFragment = fragment;
    	// Rewiring is needed because in landscape the controller holds the song list fragment,
    	// which is only known once it has started.
    	initMoodIDController();
    }
    
    @Override
	public void onSongListFragmentStopped(SongListFragment fragment)
    {
    	// The identity check keeps a replaced fragment that stops late from clearing its newer
    	// successor.
    	if( mSongListFragment == fragment )
    	{
    		mSongListFragment = null;
    	}
    }
    
    public void showFirstTimeUseTips()
    {
    	//hide song list title
    	showTabletTitle(false);

		HtmlFragment frag = new HtmlFragment();
		Bundle args = new Bundle();
		// Uses the same "url" key that HtmlActivity.EXTRA_URL names for its HtmlFragment.
		args.putString("url", "my_library_explanation.html");
		frag.setArguments(args);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Not added to the back stack, so Back never returns to the tips.
		fragmentTransaction.replace(mSongListView.getId(), frag);

		fragmentTransaction.commit();
    }
    
    @Override
	public void injectSongListFragment(SongListFragment frag, boolean rememberHistory)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(mSongListView.getId(), frag);
        
        //if coming from user selection, then add this position to back stack, so we can support back btn presses
        if( rememberHistory )
        	fragmentTransaction.addToBackStack(null);
        
        fragmentTransaction.commit();
    }
	
	/*****************************************/
	/*** TabListener Implmentation ***********/
	/*****************************************/
	
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft)
	{
    	OurLogger.debug(TAG, "tab " + tab.getPosition() + " re-clicked");
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft)
	{
		OurLogger.debug(TAG, "tab " + tab.getPosition() + " clicked");
		if( moodIDController != null )
			moodIDController.handleTabButtonClicked(tab.getPosition());
		//this will call onPrepareOptionsMenu
		invalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft)
	{
		OurLogger.debug(TAG, "tab " + tab.getPosition() + " un-clicked");
	}        		
	
	/**
	 * Relaunches the same intent with animations suppressed on both sides of finish, so the swap
	 * looks like an in-place reload.
	 */
	public void reloadActivity() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	private void doCheck()
	{
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + GravityUUID.getUUID(this);
        mLicenseCheckerCallback = new GravLicenseCheckerCallback();
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);
        
        mChecker.checkAccess(mLicenseCheckerCallback);    		
	}
	
	/**
	 * Every outcome is only logged or ignored; no path here blocks or closes the app.
	 */
	private class GravLicenseCheckerCallback implements LicenseCheckerCallback
	{

        public void allow(int reason) 
        {
           OurLogger.info(TAG, "valid license");
        }

        public void dontAllow(int reason) {
            // Returns early when the activity is finishing.
            if (MoodIDActivity.this.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        public void applicationError(int errorCode) 
        {
        	// Known error codes are logged by name; any other code falls through silently.
        	switch(errorCode)
        	{
        	case LicenseCheckerCallback.ERROR_MISSING_PERMISSION: 
        		// Missing permission to check license
        		OurLogger.info(TAG, "ERROR_MISSING_PERMISSION");
        		break;
        	case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME: 
        		// Incorrect package name
        		OurLogger.info(TAG, "ERROR_INVALID_PACKAGE_NAME");
        		break;
        	case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY: 
        		// Incorrect public key
        		OurLogger.info(TAG, "ERROR_INVALID_PUBLIC_KEY");
        		break;
        	case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS: 
        		// Licence check already in progress
        		OurLogger.info(TAG, "ERROR_CHECK_IN_PROGRESS");
        		break;
        	case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED: 
        		// No market linked
        		OurLogger.info(TAG, "ERROR_NOT_MARKET_MANAGED");
        		break;
        	case LicenseCheckerCallback.ERROR_NON_MATCHING_UID: 
        		// UIDs don't match
        		OurLogger.info(TAG, "ERROR_NON_MATCHING_UID");
        		break;

        	}
        }		
	}	
}
