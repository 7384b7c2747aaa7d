/*
 * Shows the app's settings screen, built from the myprefs XML resource, with values kept in the
 * default shared preferences.
 */
package com.rennolix.activities.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rennolix.R;

public class NavPreferencesActivity extends PreferenceActivity {
	    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.myprefs);
	    }
	

}
