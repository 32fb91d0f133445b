/*
 * Shows how far the battery is from full and which charging stage it is in. On each resume the
 * activity registers receivers for power connect and disconnect; each of them, like onResume
 * itself, calls showRemTime. showRemTime reads one battery broadcast and builds a reflective power
 * profile. It estimates the minutes to full from the capacity, the input rate and a summed drain
 * of radios, screen, CPU and sensors, then sets the stage texts. The same handler restarts a
 * background task that animates the three stage bars, and onStop cancels that task. The profile
 * object in mPowerProfile_ is shared state that getBatteryCapacity must create before any other
 * power lookup runs.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ActivityShowChargingDet extends ActionBarActivity {
	TextView tvFastCharge, tvTrickleCharge, tvOverCharge;
	ProgressBar pBarFastCharge, pBarTrickleCharge, pBarOverCharge;
	IntentFilter batteryLevelFilter, powerDisconnectionFilter, powerConnectionFilter;
	BroadcastReceiver batteryLevelReceiver, powerDisconnectReceiver, powerConnectReceiver;
	ShowChargingType showChargingType;
	/**
	 * Internal platform class reached only through reflection; every getAveragePower call looks up
	 * its class and method again by this name.
	 */
	String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
	/**
	 * Set by getBatteryCapacity and used as the receiver of every later getAveragePower call, so
	 * it must be built before the drain lookups run; onDestroy clears it.
	 */
	private Object mPowerProfile_;
	/**
	 * Battery percentages below 93 count as fast charge, 93 to 99 as trickle charge and 100 as
	 * over charge, both in showRemTime and in the bar animation.
	 */
	int FAST_CHARGE_THRESHOLD = 93;
	int TRICKLE_CHARGE_THRESHOLD = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Large screens are locked to landscape and small or normal ones to portrait; any other
		// size keeps the default orientation.
		if (((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
				|| ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_charging_det);
		tvFastCharge = (TextView) findViewById(R.id.tv_fast_charge);
		tvTrickleCharge = (TextView) findViewById(R.id.tv_trickle_charge);
		tvOverCharge = (TextView) findViewById(R.id.tv_over_charge);
		pBarFastCharge = (ProgressBar) findViewById(R.id.pbar_fast_charge);
		pBarTrickleCharge = (ProgressBar) findViewById(R.id.pbar_trickle_charge);
		pBarOverCharge = (ProgressBar) findViewById(R.id.pbar_over_charge);
		initActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling with interruption wakes the task from its sleep, and its loop then sees
		// isCancelled and exits.
		if (showChargingType != null && !showChargingType.isCancelled()) {
			showChargingType.cancel(true);
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mPowerProfile_ = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each unregister is wrapped on its own, so a receiver that was never registered, because
		// onResume threw before reaching it, does not stop the other from being removed.
		try {
			unregisterReceiver(powerConnectReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(powerDisconnectReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// New connect and disconnect receivers are made on every resume, matching the two
			// removed in onPause, and showRemTime fills the screen at once instead of waiting for
			// a plug change.
			onPowerConnected();
			onPowerDisconnected();
			showRemTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	double getChargeInputRate(int plugType) {

		// Only AC uses the AC rate; USB, any other plug type and no plug at all use the USB rate.
		if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
			return ConstantsModeNames.ACChargeInput;
		} else {
			return ConstantsModeNames.usbChargeInput;
		}
	}

	void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("  Charging Details");
	}
	
	public void showRemTime() {
		batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Battery-changed is a sticky broadcast, so registering delivers the current state
				// at once; unregistering here keeps each receiver to that single reading.
				context.unregisterReceiver(this);

				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = 0;

				// A missing or zero scale leaves level at 0. Example: level 45 of scale 100 gives
				// 45, and level 90 of scale 200 also gives 45.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}

				int plugType = intent.getIntExtra("plugged", 0);
				double remainingRawCapacity = 100 - level;
				// This call also creates mPowerProfile_, which the drain lookups below need, so it
				// has to stay before getChargeDrainRate.
				double totalRawCapacity = getBatteryCapacity(ActivityShowChargingDet.this);
				try {
					// Example: at 45% the remaining 55 times a capacity of 2000 gives 110000,
					// divided by 100 is 1100; with input minus drain of 550 the result is 2 hours,
					// shown as 120 minutes and formatted as "2  hour".
					double remainingRawCapacityPercentage = (remainingRawCapacity * totalRawCapacity);
					remainingRawCapacityPercentage = remainingRawCapacityPercentage / 100;

					double remainingTime = remainingRawCapacityPercentage / (getChargeInputRate(plugType) - getChargeDrainRate(context));
					TextView tvRemTime = (TextView) findViewById(R.id.tv_show_rem_time);
					// On battery (plug type 0), or with a negative value, where the estimated drain
					// is greater than the input, the battery is discharging.
					if (plugType != 0 && remainingTime >= 0) {
						remainingTime = remainingTime * 60;// from hours to
															// minutes
						tvRemTime.setText(formatTime((int) remainingTime) + " remaining to full charge.");
					} else
						tvRemTime.setText("Battery is discharging.");

					// Either branch cancels the running bar task before starting a new one, so
					// only one animation writes to the bars. On battery the task gets level 0 and
					// plug 0, which keeps all three bars at zero.
					if (plugType == 0) {
						if (showChargingType != null && !showChargingType.isCancelled()) {
							showChargingType.cancel(true);
						}
						showChargingType = new ShowChargingType(ActivityShowChargingDet.this);
						showChargingType.execute(0, plugType);
						showDetAtDischarge();
					} else {
						if (showChargingType != null && !showChargingType.isCancelled()) {
							showChargingType.cancel(true);
						}
						showChargingType = new ShowChargingType(ActivityShowChargingDet.this);
						showChargingType.execute(level, plugType);

						// Example: level 95 falls in the trickle range, so fast charge shows
						// completed and trickle shows on.
						if (level < FAST_CHARGE_THRESHOLD) {
							showDetAtFastChrg();
						} else if (level >= FAST_CHARGE_THRESHOLD && level < TRICKLE_CHARGE_THRESHOLD) {
							showDetAtTrickleChrg();
						} else {
							showDetAtOverChrg();
						}
					}

				} catch (Exception e) {
					// Any exception from the reflective power lookups lands here, so neither the
					// time text nor the stages are updated for this reading.
					e.printStackTrace();
				}
			}
		};

		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		this.registerReceiver(batteryLevelReceiver, batteryLevelFilter);

	}

	public void onPowerDisconnected() {
		// Fires on unplugging and reruns showRemTime, which registers a fresh one-shot battery
		// receiver for the new state.
		powerDisconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showRemTime();
			}
		};
		powerDisconnectionFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(powerDisconnectReceiver, powerDisconnectionFilter);
	}

	public void onPowerConnected() {
		powerConnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showRemTime();
			}
		};
		powerConnectionFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		this.registerReceiver(powerConnectReceiver, powerConnectionFilter);
	}

	double getChargeDrainRate(Context mContext) throws Exception {
		// Sum of the profile's average values for every component found active, subtracted from
		// the input rate in showRemTime; any lookup that throws aborts the whole sum.
		return getBluetoothPower() + getGpsPower(mContext) + getRadioPower(mContext) + getScreenPower(mContext) + getWifiPower(mContext) + getCpuPower() + getTotalSensorPower(mContext);
	}

	double getRadioPower(Context mContext) throws Exception {
		double hardwarePower = 0;
		ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		DetailedState state = null;

		// When no mobile network info is returned, this call throws and the radio adds 0.
		try {
			state = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getDetailedState();
		} catch (Exception e) {
			return hardwarePower;
		}

		// The three checks are exclusive, so at most one radio entry is added: idle uses radio.on,
		// scanning uses radio.scanning, and connected or connecting uses radio.active.
		if (state == DetailedState.IDLE) {
			String hardware = "radio.on";
			hardwarePower = hardwarePower + (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			Log.d("radio on", Double.toString(hardwarePower));
		}
		if (state == DetailedState.SCANNING) {
			String hardware = "radio.scanning";
			hardwarePower = hardwarePower + (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			Log.d("radio scan", Double.toString(hardwarePower));
		}
		if (state == DetailedState.CONNECTED || state == DetailedState.CONNECTING) {
			String hardware = "radio.active";
			hardwarePower = hardwarePower + (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		}

		return hardwarePower;
	}

	double getCpuPower() throws Exception {
		String hardware = "cpu.active";
		// The active, idle and normal CPU entries are all added regardless of current load.
		double cpuPower = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		hardware = "cpu.idle";
		cpuPower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		hardware = "cpu.normal";
		cpuPower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		return cpuPower;
	}

	double getGpsPower(Context mContext) throws Exception {
		double hardwarePower = 0;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean is_gps_enabled = lm.isProviderEnabled("gps");
		// GPS is counted whenever its provider is enabled.
		if (is_gps_enabled) {
			String hardware = "gps.on";
			hardwarePower = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		}
		return hardwarePower;
	}

	double getScreenPower(Context mContext) throws Exception {
		double hardwarePower = 0;
		PowerManager powermanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// With the screen off, the screen adds 0.
		if (powermanager.isScreenOn()) {
			String hardware = "screen.on";
			hardwarePower = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			float curBrightnessValue = 0;
			Log.d("screenPower", Double.toString(hardwarePower));

			try {
				curBrightnessValue = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// The brightness setting runs from 0 to 255, so this gives a fraction: 128 becomes
				// about 0.5, adding half of the screen.full value to screen.on.
				curBrightnessValue = curBrightnessValue / 255;// in %
				Log.d("br value", Float.toString(curBrightnessValue));
				hardware = "screen.full";
				hardwarePower += curBrightnessValue * (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			} catch (Settings.SettingNotFoundException e) {
				// Without a brightness setting only the screen.on value is used.
				e.printStackTrace();
			}
		}
		return hardwarePower;
	}

	double getWifiPower(Context mContext) throws Exception {
		double hardwarePower = 0;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		DetailedState state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
		// wifi.on depends on the radio being enabled, while scan and active depend on the
		// connection state read above; those two states are exclusive, so at most one of them is
		// added.
		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				String hardware = "wifi.on";
				hardwarePower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			}
			if (state == DetailedState.SCANNING) {
				String hardware = "wifi.scan";
				hardwarePower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			}
			if (state == DetailedState.CONNECTED || state == DetailedState.CONNECTING) {
				String hardware = "wifi.active";
				hardwarePower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
			}
		}

		return hardwarePower;
	}

	double getBluetoothPower() throws Exception {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		double hardwarePower = 0;
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {

				String hardware = "bluetooth.on";
				hardwarePower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });

				// The adapter's own state is only on or off; a connection shows in its profiles.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
						|| mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
					hardware = "bluetooth.active";
					hardwarePower += (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
				}
			}
		}

		return hardwarePower;
	}

	float getTotalSensorPower(Context mContext) {
		// Five sensor types are summed whether or not anything is listening to them.
		float sensorPower = 0;
		sensorPower = sensorPower + getSensorPower(Sensor.TYPE_ACCELEROMETER, mContext);
		sensorPower = sensorPower + getSensorPower(Sensor.TYPE_MAGNETIC_FIELD, mContext);
		sensorPower = sensorPower + getSensorPower(Sensor.TYPE_PROXIMITY, mContext);
		sensorPower = sensorPower + getSensorPower(Sensor.TYPE_ORIENTATION, mContext);
		sensorPower = sensorPower + getSensorPower(Sensor.TYPE_AMBIENT_TEMPERATURE, mContext);
		return sensorPower;
	}

	private float getSensorPower(int sensorType, Context mContext) {
		float sensorPowerRequired = 0;

		SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// A sensor type the device lacks gives a null sensor, whose getPower call throws and is
		// counted as 0.
		if (sensorType != 0) {
			try {
				Sensor mSensor = mSensorManager.getDefaultSensor(sensorType);
				sensorPowerRequired += mSensor.getPower();
			} catch (Exception e) {
				sensorPowerRequired += 0;
			}
		}
		return sensorPowerRequired;
	}

	double getBatteryCapacity(Context mContext) {
		double totalBatteryCapacity = 0;
		String hardware = "battery.capacity";
		try {
			// Building the profile here stores it for the other lookups; if construction or lookup
			// fails, the capacity stays 0.
			mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS).getConstructor(Context.class).newInstance(mContext);
			totalBatteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS).getMethod("getAveragePower", new Class[] { String.class }).invoke(mPowerProfile_, new Object[] { hardware });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalBatteryCapacity;
	}

	String formatTime(int remTime) {
		String tempStr = "";
		// Example: 45 gives "45  min", 120 gives "2  hour" and 125 gives "2 hour 5 min".
		if (remTime < 60) {
			tempStr = Integer.toString(remTime);
			tempStr = tempStr + "  min";
		} else {
			int hr = remTime / 60;
			int min = remTime % 60;
			if (min == 0) {
				tempStr = hr + "  hour";
			} else {
				tempStr = hr + " hour " + min + " min";
			}
		}
		return tempStr;
	}

	/**
	 * The four showDet methods set the three stage texts to wait, on or completed; the bars are
	 * driven separately by ShowChargingType.
	 */
	void showDetAtDischarge() {
		tvFastCharge.setText(getString(R.string.fast_charge_wait));
		tvTrickleCharge.setText(getString(R.string.trickle_charge_wait));
		tvOverCharge.setText(getString(R.string.over_charge_wait));
	}

	void showDetAtFastChrg() {
		tvFastCharge.setText(getString(R.string.fast_charge_on));
		tvTrickleCharge.setText(getString(R.string.trickle_charge_wait));
		tvOverCharge.setText(getString(R.string.over_charge_wait));
	}

	void showDetAtTrickleChrg() {
		tvFastCharge.setText(getString(R.string.fast_charge_completed));
		tvTrickleCharge.setText(getString(R.string.trickle_charge_on));
		tvOverCharge.setText(getString(R.string.over_charge_wait));
	}

	void showDetAtOverChrg() {
		tvFastCharge.setText(getString(R.string.fast_charge_completed));
		tvTrickleCharge.setText(getString(R.string.trickle_charge_completed));
		tvOverCharge.setText(getString(R.string.over_charge_on));
	}

	/**
	 * Animates the stage bars on a worker thread; charge[0] is the battery level and charge[1] the
	 * plug type.
	 */
	class ShowChargingType extends AsyncTask<Integer, Integer, Void> {
		private Activity mContext;
		int count = 0;

		public ShowChargingType(Activity context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Integer... charge) {
			// Every 100 ms the stage matching the level fills in steps of 10 from 0 to 100, while
			// earlier stages are held at 99 and later ones at 0.
			while (!isCancelled()) {
				if (charge[0] < FAST_CHARGE_THRESHOLD) {
					publishProgress(count * 10, 0, 0);
				} else if (charge[0] >= FAST_CHARGE_THRESHOLD && charge[0] < TRICKLE_CHARGE_THRESHOLD) {
					publishProgress(99, count * 10, 0);
				} else {
					publishProgress(99, 99, count * 10);
				}
				// count runs from 0 to 10 and wraps, so one sweep takes eleven steps, about 1.1
				// seconds; plug type 0 keeps it at 0.
				if (count < 10 && charge[1] != 0) {
					count++;
				} else {
					count = 0;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... charge) {
			super.onProgressUpdate(charge);
			// A 99 marks a finished stage, which gets its finished drawable; the over-charge bar
			// never receives 99, so it keeps its own drawable.
			if (charge[0] == 99) {
				pBarFastCharge.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_fast_charge));

			}
			if (charge[1] == 99) {
				pBarTrickleCharge.setProgressDrawable(getResources().getDrawable(R.drawable.pbar_trickle_charge));
			}

			pBarFastCharge.setProgress(charge[0]);
			pBarTrickleCharge.setProgress(charge[1]);
			pBarOverCharge.setProgress(charge[2]);
		}

	}
}
