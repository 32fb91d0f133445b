package com.tormemex.batterydoctorplus.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a full-charge alert while charging and a low-battery alert while unplugged, and stores the
 * latest battery readings in shared preferences.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
	/**
	 * These fields carry state between broadcasts only while the same receiver instance is reused.
	 * The values 105 and 0 are the reset values that let the next low or full alert fire.
	 */
	int lowBattery;
	int MAX_CHARGE = 100;
	int oldLowBattery = 105;
	int oldMaxCharge = 0;
	int oldLowBatteryFromDB = 0;
    int LOW_BATTERY_NOTIFICATION_ID = 2;
    int FULL_BATTERY_NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Get the shared preferences
		SharedPreferences prefs;
		// From API 11 the file is opened in multi-process mode, so values written by another
		// process are reread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			prefs = context.getSharedPreferences(ConstantsModeNames.PREFS_NAME,
					Context.MODE_MULTI_PROCESS);
		} else {
			prefs = context.getSharedPreferences(ConstantsModeNames.PREFS_NAME,
					Context.MODE_PRIVATE);
		}
		
		// The key is the prefix plus the selected mode name, e.g. "setting_low_batteryNormal". A
		// missing mode falls back to Normal and a missing value to 20.
		lowBattery = prefs.getInt(
				ConstantsModeNames.SETTING_LOW_BATTERY
						+ prefs.getString(ConstantsModeNames.SELECTED_MODE_NAME,
								ConstantsModeNames.modeNormal), 20);	//default value set as 20

    	// Get battery level
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts to a percentage, e.g. level 150 of scale 200 gives 75. A missing or invalid
        // extra gives 0.
        level = (level >= 0 && scale > 0) ? (level * 100) / scale : 0;

        // Save battery level to preference
        Bundle bundle = intent.getExtras();
        // Without extras nothing is stored and no alert is shown.
        if (bundle != null) {
        	int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        	int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        	int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        	// This is read before the commit overwrites it, so it holds the plug type of the
        	// previous broadcast. A value of 0 means not plugged in.
        	int oldPlugType = prefs.getInt(ConstantsModeNames.PLUG_TYPE, 0);
        	
        	//Save the current values and plug type to be used in other activities
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(ConstantsModeNames.BATTERY_LEVEL, level);
			prefEditor.putInt(ConstantsModeNames.PLUG_TYPE, plugType);
			prefEditor.putInt(ConstantsModeNames.BatteryHealth, intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
			prefEditor.putInt(ConstantsModeNames.BatteryTemp, temp);
			prefEditor.putInt(ConstantsModeNames.BatteryVoltage, voltage);
			String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			prefEditor.putString(ConstantsModeNames.BatteryTech, technology);
			prefEditor.commit();
			
			// The cancels run first, so the values they reset let this broadcast's alert fire once.
			if (oldPlugType == 0 && plugType != 0) {
				cancelNotificationOnPowerConnected(context);
			}
			if (oldPlugType != 0 && plugType == 0) {
				cancelNotificationOnPowerDisconnected(context);
			}
			showBatteryNotification(context, level, plugType);
        }
    }

	void cancelNotificationOnPowerConnected(Context mContext) {
		// Cancel the notification in case it has already been put up.
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Plugging in clears the low-battery alert.
		mNotificationManager.cancel(LOW_BATTERY_NOTIFICATION_ID);
		// Reinitialize all the values
		oldLowBattery = 105;
		oldMaxCharge = 0;
		oldLowBatteryFromDB = 0;
	}

    void cancelNotificationOnPowerDisconnected(Context mContext) {
		// Cancel the notification in case it has already been put up.
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Unplugging clears the full-charge alert.
		mNotificationManager.cancel(FULL_BATTERY_NOTIFICATION_ID);
		// Reinitialize all the values
		oldLowBattery = 105;
		oldMaxCharge = 0;
		oldLowBatteryFromDB = 0;
	}

	// Creates notification when the battery is charged to 100% or drops to
	// the low battery value set in settings
	// Notification id is 1 for battery fully charged
	// Notification id 2 is for battery low
	void showBatteryNotification(Context mContext, int level, int plugType) {
		// Notify the user
		NotificationCompat.Builder mBuilder;
		if (level >= MAX_CHARGE && plugType != 0) {
			// With oldMaxCharge at 0 a level of 100 passes. Once it is set to the level the check
			// fails, so the alert fires once until a reset.
			if ((level - oldMaxCharge) >= MAX_CHARGE) {
				oldMaxCharge = level;
				mBuilder = new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.battery_doctor_app_icon)
						.setContentTitle("BatteryDoctorPlus: Battery fully Charged")
						.setContentText(" Unplug charger");
				int mNotificationId = FULL_BATTERY_NOTIFICATION_ID;
				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotifyMgr.notify(mNotificationId, mBuilder.getNotification());
				PlaySound.playAlertSound(mContext);
			}
		}
		/*
		 * Between the low battery value and full charge, reset the stored
		 * values so that the next low or full battery notification is shown.
		 */
		if (level > lowBattery && level < MAX_CHARGE) {
			oldLowBattery = 105;
			oldMaxCharge = 0;
		}
		if (level <= lowBattery && plugType == 0) {
			// With the sentinel 105 any threshold up to 100 passes, e.g. 105 - 20 = 85. Once set
			// to lowBattery the difference is 0, so the alert fires once until a reset.
			if ((oldLowBattery - lowBattery) >= 5) {
				oldLowBattery = lowBattery;
				mBuilder = new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.battery_doctor_app_icon)
						.setContentTitle("BatteryDoctorPlus: Low Battery")
						.setContentText("Plug in a charger");
				int mNotificationId = LOW_BATTERY_NOTIFICATION_ID;
				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotifyMgr.notify(mNotificationId, mBuilder.getNotification());
				PlaySound.playAlertSound(mContext);
			}
		}

	}
}
