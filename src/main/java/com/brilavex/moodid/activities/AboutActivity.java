package com.brilavex.moodid.activities;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.fragments.AboutFragment;

public class AboutActivity extends MoodIDBaseActivity
 {
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  
	  setContentView(R.layout.about_activity);
	  AboutFragment frag = new AboutFragment();
      // The intent extras pass through unchanged as the fragment's arguments. They may be null
      // when the launching intent carried no extras.
      Bundle bundle = getIntent().getExtras();
      frag.setArguments(bundle);
	  
      // After a configuration change the fragment manager restores the AboutFragment itself, so
      // it is added only on the first create. The tag is the only handle for finding it again.
      if (savedInstanceState == null)
    	  getSupportFragmentManager().beginTransaction().add(R.id.about_fragment_container, frag, "AboutFragment").commit();
      
   	  getSupportActionBar().setDisplayShowTitleEnabled(true);
  	  getSupportActionBar().setTitle(R.string.app_menu_about);
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
	     switch (item.getItemId()) 
	     {
	     // Respond to the action bar's Up/Home button
	     case android.R.id.home:
	         // Up goes to the parent activity within this task rather than simply finishing, so
	         // the back stack above the parent is cleared.
	         NavUtils.navigateUpFromSameTask(this);
	         return true;

			default:
				return super.onOptionsItemSelected(item);
	     }
    }
	
}
