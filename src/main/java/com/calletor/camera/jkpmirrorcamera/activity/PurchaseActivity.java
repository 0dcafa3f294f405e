/*
 * Owns a BillingClient for the screen's lifetime: it connects in onCreate and is released in
 * onDestroy. Buy asks the client for the professional item and closes with RESULT_OK. If the
 * client throws a CodedException, its error message is shown and the screen stays open. Close
 * finishes with the default RESULT_CANCELED.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.billing.BillingClient;
import com.calletor.camera.jkpmirrorcamera.billing.CodedException;

/**
 * Offers the professional upgrade. Started by MainActivity with request 103, which queries the
 * purchases again on return whatever the result.
 */
public class PurchaseActivity extends Activity
{
	//----------------------------------------------------------------------------------------------------
	// Layout elements
	//----------------------------------------------------------------------------------------------------
	TextView statusView ;
	Button buyButton ;
	Button closeButton ;

	BillingClient billingClient ;				// Created in onCreate, released in onDestroy

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);

		statusView = (TextView)findViewById(R.id.tv_purchase_status) ;
		buyButton = (Button)findViewById(R.id.btn_purchase_buy) ;
		closeButton = (Button)findViewById(R.id.btn_purchase_close) ;

		buyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buy() ;
			}
		}) ;
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close() ;
			}
		}) ;

		// Connect to the billing service
		billingClient = new BillingClient(this) ;
		// Connecting starts when the screen is created, before the user can press Buy.
		billingClient.startConnection() ;
	}

	@Override
	protected void onDestroy()
	{
		// The reference is cleared after release so the client is never released twice.
		if(billingClient != null)
		{
			billingClient.release() ;
			billingClient = null ;
		}
		super.onDestroy();
	}

	// Buys the professional item; a failure is shown and the screen stays
	void buy()
	{
		try
		{
			// The result and finish only run if purchase() returns without throwing.
			billingClient.purchase(this, BillingClient.ITEM_PROFESSIONAL) ;
			setResult(RESULT_OK) ;
			finish() ;
		}
		catch (CodedException e)
		{
			// Stays on this screen so the user can retry or close.
			statusView.setText(e.getError().getMessage()) ;
		}
	}

	// Leaves without buying (RESULT_CANCELED)
	void close()
	{
		finish() ;
	}
}
