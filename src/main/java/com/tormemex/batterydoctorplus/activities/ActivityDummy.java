/*
 * Reads a brightness value from the launching intent, writes it to the system brightness setting,
 * applies it to its own window as well, and then finishes at once without ever setting a layout.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class ActivityDummy extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("in dummy", "yes");
	
		// A missing extra gives 0.
		int progress = getIntent().getIntExtra("brightness", 0);
		// Apply the requested brightness system-wide and to this window
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, progress);
		WindowManager.LayoutParams layoutParams = getWindow()
				.getAttributes();
		// Window brightness is a 0 to 1 fraction, so the 0 to 255 setting value is divided by 255;
		// for example, 128 becomes about 0.50.
		layoutParams.screenBrightness = progress / 255f;
		getWindow().setAttributes(layoutParams);
		finish();

	}

}
