package com.brilavex.moodid.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.fragments.HtmlFragment;

public class HtmlActivity extends MoodIDBaseActivity 
{
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.html_activity);
	  
	  Bundle bundle = getIntent().getExtras();
	  // getExtras() returns null when the intent carries no extras, so this activity must always
	  // be started with a bundle, holding at least a url for the fragment.
	  if( bundle.containsKey(EXTRA_TITLE) )
		  this.setTitle(bundle.getString(EXTRA_TITLE));
	  HtmlFragment frag = new HtmlFragment();
      
      frag.setArguments(bundle);
	  
      // The fragment reads the same extras bundle, so EXTRA_URL set by the caller is what it
      // loads. After a configuration change the restored fragment is kept instead.
      if (savedInstanceState == null)
    	  getSupportFragmentManager().beginTransaction().add(R.id.html_fragment_container, frag, "HtmlFragment").commit();
      
   	  getSupportActionBar().setDisplayShowTitleEnabled(true);
  	  // This runs after the EXTRA_TITLE check, so the action bar always shows the help string. A
  	  // title passed in only reaches the activity's own title.
  	  getSupportActionBar().setTitle(R.string.app_menu_help);
	}	
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	     switch (item.getItemId()) 
	     {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
	         // Up navigates to the declared parent activity instead of just finishing this one.
	         NavUtils.navigateUpFromSameTask(this);
	         return true;

			default:
				return super.onOptionsItemSelected(item);
		 }
	}	

}
