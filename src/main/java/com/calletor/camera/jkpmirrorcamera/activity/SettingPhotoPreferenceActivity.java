/*
 * Shows the photo preference screen, bound to its own named preferences file.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calletor.camera.jkpmirrorcamera.R;

/**
 * Photo settings, stored in "JK.Fantasy_SettingPhotoPreference". MainActivity reloads them when
 * this screen returns (request 1025).
 */
@SuppressWarnings("deprecation")
public class SettingPhotoPreferenceActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The file name must match AppPreferences.loadPhotoPreference()
		getPreferenceManager().setSharedPreferencesName("JK.Fantasy_SettingPhotoPreference");
		// Must come after setSharedPreferencesName, or the preferences read and write the default
		// file instead.
		addPreferencesFromResource(R.xml.pref_photo_settings);
	}
}
