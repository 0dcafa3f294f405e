/*
 * Shows the camera preference screen, bound to its own named preferences file.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calletor.camera.jkpmirrorcamera.R;

/**
 * Camera settings, stored in "JK.Fantasy_SettingPreference". MainActivity reloads them when this
 * screen returns (request 1024).
 */
@SuppressWarnings("deprecation")
public class SettingCameraPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The file name must match AppPreferences.loadSettings()
		getPreferenceManager().setSharedPreferencesName("JK.Fantasy_SettingPreference");
		// Must come after the file name is set; preferences added earlier would bind to the
		// default file.
		addPreferencesFromResource(R.xml.pref_camera_settings);
	}
}
