/*
 * Settings screen that records itself as the app context and puts a GeneralSettingsFragment in
 * content_frame. Menu handling is left to BaseActivity.
 */
package com.norrarix.tire.activities;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.norrarix.tire.R;
import com.norrarix.tire.sensors.GeneralSettingsFragment;
import com.norrarix.tire.utils.Application;

public class GSettings extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Registered before the fragment is attached, so the fragment's code sees this activity as
        // the current context.
        Application.setContext(this);
       
        FragmentManager fm = getFragmentManager();
        // Display the fragment as the main content.
        fm.beginTransaction().replace(R.id.content_frame,
                new GeneralSettingsFragment())
                .commit();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

}
