/*
 * Shares the shared prompt layout with the rating prompt. Share sends a plain-text message with
 * the app's store link through a chooser, then stores share_app_flag = 1. Later only closes the
 * screen. The flag goes into the same preferences file as play_rating_flag, under its own key.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.R;

/**
 * Offers to share a link to the app. Started by MainActivity.onBackPressed() in Play Store mode; a
 * share sets share_app_flag so the prompt is not shown again.
 */
public class ShareAppActivity extends Activity
{
	TextView messageView ;
	Button shareButton ;
	Button laterButton ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prompt);

		messageView = (TextView)findViewById(R.id.tv_prompt_message) ;
		shareButton = (Button)findViewById(R.id.btn_prompt_ok) ;
		laterButton = (Button)findViewById(R.id.btn_prompt_later) ;

		messageView.setText(R.string.share_prompt_message) ;
		shareButton.setText(R.string.share_prompt_share) ;
		laterButton.setText(R.string.prompt_later) ;

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share() ;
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

	// The text sent: a sentence and the store link of this app
	String shareText()
	{
		// The result is the translated sentence, a space, and the store details link for this
		// package name.
		return getString(R.string.share_prompt_text) + " https://play.google.com/store/apps/details?id=" + getPackageName() ;
	}

	// Shares the link through a chooser and remembers that the user shared
	void share()
	{
		Intent send = new Intent(Intent.ACTION_SEND) ;
		send.setType("text/plain") ;
		send.putExtra(Intent.EXTRA_TEXT, shareText()) ;
		try
		{
			// A chooser is used so the user picks the target app each time.
			startActivity(Intent.createChooser(send, getString(R.string.share_prompt_chooser))) ;
		}
		catch (ActivityNotFoundException e)
		{
			// A failure to start the chooser is only logged; the flag below is still set.
			e.printStackTrace() ;
		}

		// Read back by AppPreferences.loadPlayRating()
		SharedPreferences prefs = getSharedPreferences("JK.Fantasy_PlayRating", MODE_PRIVATE) ;
		SharedPreferences.Editor editor = prefs.edit() ;
		// Written after the share attempt whatever its outcome, and committed before finish().
		editor.putInt("share_app_flag", 1) ;
		editor.commit() ;

		finish() ;
	}

	// Asks again another time
	void later()
	{
		finish() ;
	}
}
