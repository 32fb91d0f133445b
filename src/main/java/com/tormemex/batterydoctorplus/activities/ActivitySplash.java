/*
 * Splash screen that counts app launches in shared preferences, starts two app services and locks
 * orientation by screen size. After three seconds it opens the tablet or phone main screen and
 * finishes itself. The handler is shared between onCreate, which posts the delayed launch, and
 * onDestroy, which drops it.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

public class ActivitySplash extends ActionBarActivity{
	/**
	 * Kept as a field so onDestroy can drop the pending launch.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if(((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))
	    {
	    	   // Same orientation rule as ActivityShowChargingDet: large screens landscape, small
	    	   // and normal portrait.
	    	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
	    if(((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
	    		|| ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL))
	    {
	    	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
		// commit() writes synchronously, so the incremented count is stored before the splash
		// continues. A splash recreated by the orientation lock is the same launch and is not
		// counted again.
		if (savedInstanceState == null) {
			SharedPreferences prefs = getSharedPreferences("prefs",MODE_PRIVATE);
			Editor prefEditor = prefs.edit();
			int count = prefs.getInt("app_enter_count", 0);
			prefEditor.putInt("app_enter_count", ++count);
			prefEditor.commit();
		}
		
		setContentView(R.layout.activity_splash);
		// Both services are started on every creation, including one recreated after the
		// orientation lock; starting a service that is already running does not create a second
		// one.
		Intent service = new Intent(ActivitySplash.this, ServiceActiveMode.class);
		startService(service);
		service = new Intent(ActivitySplash.this, ServiceNotification.class);
		startService(service);
		// onDestroy drops this callback, so a splash that is left or recreated opens nothing.
		handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent mIntent;
				// Large screens go to TabletActivity and all others to ViewPagerActivity; finish
				// removes the splash from the back stack.
				if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE))
				{
				 mIntent = new Intent(ActivitySplash.this, TabletActivity.class);
				}
				else
				{
				 mIntent = new Intent(ActivitySplash.this, ViewPagerActivity.class);
				}
				startActivity(mIntent);
				finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
}
