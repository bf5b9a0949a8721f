/*
 * Hosts the Cordova web app and passes it request data (amount, key, merchant, email, reply URL)
 * that arrives with the launching intent. On each resume the intent's extras are read, or its URI
 * query string when there are no extras. A valid request is stored in the UrlData singleton; a
 * missing amount or key shows an error modal in the page instead. The used flag makes each intent
 * be consumed once, and onNewIntent swaps in the new intent and clears that flag. Separately, the
 * screen is kept on until 150 seconds pass without interaction, and coarse location permission is
 * checked at every resume.
 */
package com.jaldevo.Wallet_E;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jaldevo.Wallet_E.cordova.plugin.BTController;
import com.jaldevo.Wallet_E.utils.UrlData;

import org.apache.cordova.CordovaActivity;

import java.util.Locale;

public class Wallet_Abile extends CordovaActivity
{

	private static final String LOG_TAG = "Wallet_Abile";
	/**
	 * Request code passed with the permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 0;
	/**
	 * Starts true for each new instance; onCreate clears it when it loads the start page.
	 */
	private boolean loaded = true;
	/**
	 * Set once the current intent's data has been stored, so later resumes skip it; onNewIntent
	 * resets it for the next intent.
	 */
	private boolean used = false;
	protected WebView webView;
	
	/**
	 * Delay in milliseconds for postDelayed: 150000 ms is 150 seconds (2.5 minutes) without
	 * interaction before the keep-screen-on flag is dropped.
	 */
	private static long IDLE_TIMEOUT = 150000;
	
	/**
	 * Created on the UI thread; this class uses it only to post and remove idleCallback.
	 */
	private Handler idleHandler = new Handler()  {
         @Override
         public void handleMessage(Message msg) {
         }
     };
	
	
	/**
	 * Reads the current intent once and, when it carries an amount and a key, stores the request
	 * in UrlData; then checks location permission.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// All values stay null unless a branch below fills them, and the check after the try
		// decides on those nulls alone.
		String amount= null,
			   merchant= null,
			   key= null,
			   email= null,
			   url= null;
		Uri data= null;
		Bundle bundle= null;
		try 
		{
			// When used is true, processExtraData returns null, so this call throws and the
			// generic catch runs. Every value then stays null, which skips both storing and the
			// error modal.
			bundle= processExtraData().getExtras();
			data= processExtraData().getData();
			
			Log.d(LOG_TAG, "-&onResume>>>>>>>>>>>>>>"+used);
			
			// An intent with any extras is read from its Bundle; only an intent without extras
			// falls back to its URI query string. A null URI here makes the log line throw, which
			// the generic catch absorbs.
			if (bundle == null)
			{
				Log.d(LOG_TAG, "URI received: "+ data.toString());
				// checking querystring
				if (checkQueryString(data))
				{
					Log.d(LOG_TAG, "URI valid");
					amount= data.getQueryParameter("amount");
					// Accepts a comma as the decimal separator and normalises to two decimals in
					// US format: "12,5" becomes "12.5", parses to 12.5 and is stored as "12.50".
					amount= amount.replace(",", ".");
					Float changedFloat= Float.valueOf(amount);
					// Float.valueOf accepts the text "NaN", so it is turned into a
					// NumberFormatException and handled like unparsable text.
					if(Float.isNaN(changedFloat))
					{
						throw new NumberFormatException();
					}
					amount= String.format(Locale.US, "%.2f",changedFloat);
					merchant= data.getQueryParameter("merchant");
					key= data.getQueryParameter("key");
					email= data.getQueryParameter("email");
					url= data.getQueryParameter("url");
				}
				else
				{
					Log.e(LOG_TAG, "URI not valid");
				}
			}
			else
			{
				amount= bundle.getString("amount");
				merchant= bundle.getString("merchant");
				key= bundle.getString("key");
				email= bundle.getString("email");
				url= bundle.getString("url");
			}
		} 
		catch (NumberFormatException  n)
		{
			n.printStackTrace();
			// A bad amount clears only amount, so the request is rejected below even if key was
			// read.
			amount= null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.d(LOG_TAG, "amount: "+ amount);
		
		// Amount and key are required. Email and merchant are set only when non-empty; otherwise
		// their setters are not called.
		if ( (amount != null) && (!amount.isEmpty()) && (key != null) )
		{
			UrlData.getInstance().setIncomingAmount(amount);
			UrlData.getInstance().setKey(key);
			UrlData.getInstance().setUrlToResponse(url);
			if ((email != null) && (!email.isEmpty()))
				UrlData.getInstance().setCardHolderEmail(email);
			
			if ((merchant != null) && (!merchant.isEmpty()))
				UrlData.getInstance().setMerchantCode(merchant);
			
			UrlData.getInstance().setActivity(getApplicationContext());
			
			// Marks this intent as consumed so the next onResume does not store it again.
			used= true;
		}
		else
		{
			Log.d(LOG_TAG, "is data null? "+ String.valueOf(data == null) +" is bundle null? "+ String.valueOf(bundle == null));
			
			// The error modal appears only when an intent was actually read but lacked amount or
			// key; with neither URI nor extras, nothing is shown.
			if ( data != null || bundle != null )
			{
				Log.e(LOG_TAG, "Amount or Key are null or empty");
				// Calls the page's makeModal function through a javascript: URL; the message text
				// comes from the web app's own strings.
				appView.loadUrl("javascript: makeModal(\"Wallet-ABILE\", lingue[lan].urlnotvalid, \"OK\", function () {\n" +
						"$('#modalcontainer').hide();\n" +
						"$('#modal').removeClass('fadeIn');\n"+
					"});");
			}
		}

		
		// Runs at every resume, so the permission prompt can come back until it is granted.
		checkPermissions();
		
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.d(LOG_TAG, "NewAmount: "+ intent.getBundleExtra("amount"));
		// Makes getIntent return the new intent and clears used so the onResume that follows reads
		// it; the value returned by processExtraData here is not kept.
		setIntent(intent);
		used= false;
		processExtraData();
	}
	
	
	/**
	 * Returns the current intent while it is unconsumed and null once used is set, so callers must
	 * expect null.
	 */
	private Intent processExtraData()
	{
	    Intent intent= null ;
	    if (! used)
	    	intent= getIntent();
	    return intent;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		super.init();
		Log.d(LOG_TAG, "onCreate >>>>>>>>>>>>");
		Log.d(LOG_TAG, "savedInstanceState >>>>>>>>>>>>"+ savedInstanceState);

		
		// Sets the keep-screen-on flag at creation; idleCallback is the only place it is cleared.
		startForceScreenOn();
		
		// Only the first onCreate of an instance loads the start page from the app's assets.
		if (loaded)
		{
			Log.d(LOG_TAG, "loadUrl >>>>>>>>>>>>");
			loaded= false;
			super.loadUrl("file:///android_asset/www/index.html");
		}
		else
		{
			webView.restoreState(savedInstanceState);
			Log.d(LOG_TAG, "restoreState >>>>>>>>>>>>");
		}
		
		// start bluetooth intent to set bluetooth on
		BTController.checkEnableBlueTooth();
	
	}
	

	private void stopForceScreenOn()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void startForceScreenOn()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	
	/**
	 * Every touch or key event sets the keep-screen-on flag again and restarts the 150-second
	 * countdown.
	 */
	@Override
	public void onUserInteraction()
	{
		startForceScreenOn();
		resetIdleTimer();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels the pending idle callback while the activity is stopped; onRestart schedules it
	 * again.
	 */
	@Override
	public void onStop()
	{
	    super.onStop(); 
	    Log.d(LOG_TAG, "onStop() >>>>>>>>>>>>");
	    stopIdleTimer();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();  // Always call the superclass method first
		Log.d(LOG_TAG, "onRestart() >>>>>>>>>>>>");
		resetIdleTimer();
		
		// start bluetooth intent to set bluetooth on
		BTController.checkEnableBlueTooth();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();  // Always call the superclass method first
		Log.d(LOG_TAG, "onDestroy() >>>>>>>>>>>>");
	}

    /**
     * Removing before posting leaves at most one pending idleCallback, so the delay always counts
     * from the latest call.
     */
    public void resetIdleTimer() {
        idleHandler.removeCallbacks(idleCallback);
        idleHandler.postDelayed(idleCallback, IDLE_TIMEOUT);
    }
  
    public void stopIdleTimer()
    {
        idleHandler.removeCallbacks(idleCallback);
    }
    
  	/**
  	 * Fires IDLE_TIMEOUT after the last reset and lets the screen turn off; the next interaction
  	 * sets the flag again.
  	 */
  	private Runnable idleCallback = new Runnable()
  	{
        @Override
        public void run() 
        {
        	stopForceScreenOn();
        	Log.d(LOG_TAG, "stopForceScreenOn() >>>>>>>>>>>>");
        	
        }
    };

    /**
     * Acts only on Android 6.0 (API 23) and later, where location permission is granted at run
     * time. If the permission is missing, it either shows an explanation dialog whose button makes
     * the request, or requests it directly.
     */
    private void checkPermissions()
    {
    	int adk_version = android.os.Build.VERSION_CODES.M;
    	if (android.os.Build.VERSION.SDK_INT >= adk_version)
    	{
			int permissionCheck = ContextCompat
					.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION);
			
			Log.d(LOG_TAG, "ADK version greater than "+ adk_version +" checking ACCESS_COARSE_LOCATION permission");
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				// True when the user has refused before, so the reason is shown before asking
				// again.
				boolean show_rp = ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_COARSE_LOCATION);
				
				if (show_rp)
				{
					Log.d(LOG_TAG, "ACCESS_COARSE_LOCATION denied asking user to grant it with explanation");
					// Gives the dialog the device-default light alert theme.
					ContextThemeWrapper ctw = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert );
					
					// Kept in a final local so the click listener can pass the activity to
					// requestPermissions.
					final Activity abile= this;

					new AlertDialog.Builder(ctw)
		            .setTitle(R.string.ATTENTION)
		            .setMessage(R.string.GRANT_ACCESS_COARSE_LOCATION)
		            .setPositiveButton(R.string.SET, new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		            		ActivityCompat.requestPermissions(abile,
		    						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
		    						ACCESS_COARSE_LOCATION_REQUEST_CODE);
		                	
		                }

		            })
		            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		            {
		                // Cancelling only logs; the prompt returns at the next resume.
		                public void onClick(DialogInterface dialog, int which) 
		                {
		    				Log.e(LOG_TAG, "User not answered to grant ACCESS_COARSE_LOCATION permission");
		                }
		            })
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .show();

				}
				else
				{
					Log.d(LOG_TAG, "ACCESS_COARSE_LOCATION denied asking user to grant it");
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, ACCESS_COARSE_LOCATION_REQUEST_CODE); 
				}
			}
			else
			{
				Log.d(LOG_TAG, "ACCESS_COARSE_LOCATION permission already granted");
			}
			
			
    	}
    }
	
    
	/**
	 * Only logs the outcome; nothing else in this class depends on whether the permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		      int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	        case ACCESS_COARSE_LOCATION_REQUEST_CODE:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && 
	                grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	    			Log.d(LOG_TAG, "User has chosen to grant ACCESS_COARSE_LOCATION permission");
	            } 
	            else 
	            {
	    			Log.e(LOG_TAG, "User has chosen to deny ACCESS_COARSE_LOCATION permission");
	            }
	            return;
	        }
	    }
	}
    
	/**
	 * Returns true only for a non-null query in which every parameter has a non-empty value; for
	 * example, ?amount=5&key= fails at key, and a URI without a query fails at once.
	 */
	private boolean checkQueryString(Uri data)
	{
		boolean ret = false;
		String query= data.getQuery();
		
		Log.d(LOG_TAG, "CHECKING QUERY: Query received: "+ query);
		
		if (query != null)
		{
			// valid unless some parameter has an empty value
			ret = true;
			for (String key : data.getQueryParameterNames())
			{
				String value = data.getQueryParameter(key);
				if (!value.isEmpty())
				{
					ret = true;
				}
				else
				{
					Log.e(LOG_TAG, "CHECKING QUERY: Empty parameter value received");
					ret = false;
					break;
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "CHECKING QUERY: Empty query received");
		}
		return ret;
	}

}
