package com.tormemex.batterydoctorplus.activities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

public class ServiceNotification extends Service {

	BatteryLevelReceiver batteryLevelReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private SharedPreferences getMyPrefrences(Context mContext) {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			return getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		} else {
			return getSharedPreferences("prefs", Context.MODE_PRIVATE);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One receiver per service instance, registered on the application context; later start
		// commands reuse it. ACTION_BATTERY_CHANGED can only be received by receivers registered
		// in code.
		batteryLevelReceiver = new BatteryLevelReceiver();
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		getApplicationContext().registerReceiver(batteryLevelReceiver,
				intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts the service after a kill, whose onCreate registers the receiver again.
		return START_STICKY;
	}
	
	 
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        getApplicationContext().unregisterReceiver(batteryLevelReceiver);
	    }

}
