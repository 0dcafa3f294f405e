/*
 * Shows the shared prompt layout with rating texts and two buttons. Rate opens this package's
 * store page and then stores play_rating_flag = 1. Later only closes the screen, leaving the flag
 * untouched so the prompt can come back.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmirrorcamera.R;

/**
 * Asks the user to rate the app. Started by MainActivity.onBackPressed() in Play Store mode; a
 * rating sets play_rating_flag so the prompt is not shown again.
 */
public class PlayRatingActivity extends Activity
{
	TextView messageView ;
	Button rateButton ;
	Button laterButton ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same layout as ShareAppActivity; the texts are set in code below.
		setContentView(R.layout.activity_prompt);

		messageView = (TextView)findViewById(R.id.tv_prompt_message) ;
		rateButton = (Button)findViewById(R.id.btn_prompt_ok) ;
		laterButton = (Button)findViewById(R.id.btn_prompt_later) ;

		messageView.setText(R.string.rating_prompt_message) ;
		rateButton.setText(R.string.rating_prompt_rate) ;
		laterButton.setText(R.string.prompt_later) ;

		rateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rate() ;
			}
		}) ;
		laterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				later() ;
			}
		}) ;
	}

	// Opens the store page of this app and remembers that the user rated
	void rate()
	{
		try
		{
			// The store page is chosen by this app's package name, so the link follows whatever
			// package the build has.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))) ;
		}
		catch (ActivityNotFoundException e)
		{
			// No store app on this device
			Toast.makeText(this, getString(R.string.store_app_missing), Toast.LENGTH_SHORT).show() ;
		}

		// Read back by AppPreferences.loadPlayRating()
		SharedPreferences prefs = getSharedPreferences("JK.Fantasy_PlayRating", MODE_PRIVATE) ;
		SharedPreferences.Editor editor = prefs.edit() ;
		editor.putInt("play_rating_flag", 1) ;
		// commit() writes before returning, so the flag is on disk before finish().
		editor.commit() ;

		finish() ;
	}

	// Asks again another time
	void later()
	{
		finish() ;
	}
}
