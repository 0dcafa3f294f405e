/*
 * Has no layout: it only hands off to a store search and then closes itself.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calletor.camera.jkpmirrorcamera.R;

/**
 * Opens the store on a search for the maker's other apps, then finishes. It has no layout.
 */
public class PromoteActivity extends Activity
{
	// A store search for the maker's package namespace
	static final String STORE_SEARCH_URI = "market://search?q=com.calletor.camera" ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_SEARCH_URI))) ;
		}
		catch (ActivityNotFoundException e)
		{
			// No store app on this device
			Toast.makeText(this, getString(R.string.store_app_missing), Toast.LENGTH_SHORT).show() ;
		}
		// Called after both outcomes, so this screen is never left showing.
		finish() ;
	}
}
