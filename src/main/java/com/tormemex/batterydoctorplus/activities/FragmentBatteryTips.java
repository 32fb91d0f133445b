/*
 * Shows a battery-tips screen. On each resume it runs a background task that steps a progress bar
 * through staged scan labels, lists the apps of running tasks with icons and offers each one's
 * settings page in a dialog, and finally estimates the remaining battery time. The charge
 * percentage comes from a one-shot battery broadcast receiver stored in charge. The estimate
 * multiplies that charge by the battery capacity and divides by a drain rate. Capacity and drain
 * terms are read by reflection from the platform's internal PowerProfile class. The PowerProfile
 * instance must be created by getBatteryCapacity before any drain lookup runs, and listPackages
 * and listBackgroundApps are filled in the same loop and read by position.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FragmentBatteryTips extends Fragment implements AdapterView.OnItemClickListener {

	TextView tvBackgroundApps,tvScan,tvShowRemTime;
	ProgressBar progressBarScan;
	ListView listTipsItems;
	ImageButton buttonShowBackgroundApps;
	List<String> listBackgroundApps;
	/**
	 * One flag per expandable tip row, 0 collapsed and 1 expanded; onItemClick indexes it by list
	 * position and onPause clears it.
	 */
	int[] visibilityInfoTips;
	BroadcastReceiver batteryLevelReceiver;
	IntentFilter batteryLevelFilter;
	/**
	 * Battery percentage written by the receiver in getBatteryCharge; it stays 0 until a valid
	 * broadcast arrives and feeds the remaining-time formula in setRemTime.
	 */
	int charge;
	ScanBatteryTips scanBatteryTips;
	Typeface mTypeface;
	

	/**
	 * Reflectively built PowerProfile instance; getBatteryCapacity sets it, and every
	 * getAveragePower invoke below passes it as the receiver.
	 */
	private Object mPowerProfile_;
	private final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
	/**
	 * Package names in running-task order; icons and the settings intent in the dialog pick
	 * entries from it by the same index used for listBackgroundApps.
	 */
	List<String> listPackages = new ArrayList<String>();
	/**
	 * onResume starts a new scan only while this is true.
	 */
	boolean gpsFlag = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_battery_tips,container, false);
		
		// Registering here means charge is usually set before the scan reaches its final step.
		getBatteryCharge();
		tvBackgroundApps = (TextView) view.findViewById(R.id.tv_background_apps);
		progressBarScan = (ProgressBar) view.findViewById(R.id.progressBar_scan);
		tvScan = (TextView) view.findViewById(R.id.textView_scan);
		tvShowRemTime = (TextView) view.findViewById(R.id.tv_show_rem_time_battery_tips);
		// The digital font is loaded once here and applied only to the remaining-time text in
		// setRemTime.
		mTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "ds_digital/DS-DIGI.TTF");
		buttonShowBackgroundApps = (ImageButton) view.findViewById(R.id.button_show_background_apps);
		listTipsItems = (ListView) view.findViewById(R.id.list_tips_items);
		// Five slots, matching the loop bound used to reset them in onPause.
		visibilityInfoTips = new int[5];
		return view;
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-registers the one-shot receiver so charge reflects the current level each time the
		// screen returns.
		getBatteryCharge();
		if(gpsFlag){
			// The argument is ignored by startScanBatteryTips.
			startScanBatteryTips(100);
		}
	}
	
	/**
	 * Blocks the calling thread; it is called from doInBackground, so it paces the worker thread.
	 * An interrupt from cancel(true) only ends the current sleep, and the trace is printed.
	 */
	void setToSleep(int value){
		try {
			Thread.sleep(value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Collapsed state is reset because the next scan builds a new adapter for the tips list.
		for (int i = 0; i < 5; i++)
			visibilityInfoTips[i] = 0;
		// cancel(true) also interrupts the worker's sleep; an already cancelled or never started
		// task is left alone.
		if(scanBatteryTips != null && scanBatteryTips.isCancelled() == false){
			scanBatteryTips.cancel(true);
		}
	}
	
	public void onStop() {
		super.onStop();
		if(scanBatteryTips != null && scanBatteryTips.isCancelled() == false){
			scanBatteryTips.cancel(true);
		}
	}

	void setTips() {
		getBackgroundAppsTips(this.getActivity());
	}
	
	/**
	 * A new task is created on every call because an AsyncTask instance can be executed only once.
	 */
	void startScanBatteryTips(int value){
		scanBatteryTips = new ScanBatteryTips();
		scanBatteryTips.execute();
	}
	
	void cancelScanBatteryTips(){
		if(scanBatteryTips != null && scanBatteryTips.isCancelled() == false){
			scanBatteryTips.cancel(true);
		}
	}

	public void getBatteryCharge(){
		// The receiver unregisters itself on its first broadcast, so each call to this method
		// yields one charge update.
		batteryLevelReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					context.unregisterReceiver(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				int rawLevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				// Missing extras default to -1 and a zero scale would divide by zero, so either
				// case leaves charge unchanged; e.g. level 45 of scale 50 gives 45*100/50 = 90.
				if (rawLevel >= 0 && scale > 0) {
					charge = rawLevel * 100 / scale;
				}
			}
		};
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state right away.
		this.getActivity().registerReceiver(batteryLevelReceiver,batteryLevelFilter);
	}
	
	/**
	 * Rebuilds the app list, then loads one icon per app by looking up the package at the same
	 * index, using the launcher icon when the package cannot be found. The button is always made
	 * visible, but a click listener is attached only when at least one app was found.
	 */
	void getBackgroundAppsTips(final Context mContext) {
		listBackgroundApps = getBackgroundApps(mContext);
		buttonShowBackgroundApps.setVisibility(View.VISIBLE);
		final List<Drawable> backAppsIcon = new ArrayList<Drawable>();
		for (int i = 0; i < listBackgroundApps.size(); i++) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(listPackages.get(i), 0);
				backAppsIcon.add(pi.applicationInfo.loadIcon(pm));
			} catch (PackageManager.NameNotFoundException e) {
				backAppsIcon.add(mContext.getResources().getDrawable(R.drawable.ic_launcher));
			}
		}
		int noOfBackgroundApps = listBackgroundApps.size();
		if (noOfBackgroundApps != 0) {
			tvBackgroundApps.setText("To save power close the running apps.");
			buttonShowBackgroundApps.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlaySound.playClickSound(getActivity());
					final Dialog dialog = new Dialog(getActivity());
					// The dialog reads whatever list is current when the button is clicked, not
					// when the listener was attached.
					final List<String> backApps = listBackgroundApps;
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_show_back_apps);
					ListView listView = (ListView) dialog.findViewById(R.id.list_show_backapps_dialog);
					AdapterBackgroundApps adapter = new AdapterBackgroundApps(getActivity(), backApps, backAppsIcon);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
							PlaySound.playClickSound(getActivity());
							Intent myIntent = new Intent();
							myIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The clicked row position selects the package, so the dialog rows and
							// listPackages must share one order.
							myIntent.setData(Uri.parse("package:"+ listPackages.get(position)));
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							mContext.startActivity(myIntent);
							// This refills listPackages together with listBackgroundApps and the
							// icons, so the dialog opened next matches the packages it opens.
							getBackgroundAppsTips(getActivity());
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});

		} else
			tvBackgroundApps.setText("Nothing is running in background");
	}
	
	/**
	 * Returns the system brightness setting, or 0 when the setting does not exist.
	 */
	int getBrightness(Context mContext){
		int i = 0;
		try {
			i = Settings.System.getInt(mContext.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Clears listPackages first so it only holds this call's packages. It asks for up to 100
	 * running tasks and takes each task's top activity package. The app label is used when the
	 * lookup succeeds, "(unknown)" when it yields null, and the app is left out of the returned
	 * names when the package is not found.
	 */
	List<String> getBackgroundApps(Context mContext) {
		listPackages.clear();
		List<String> backgroundApps = new ArrayList<String>(30);
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService( Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > backgroundProcesses = activityManager.getRunningTasks( 100 );
		for (ActivityManager.RunningTaskInfo runningTaskInfo : backgroundProcesses) {
			PackageManager packageManager = mContext.getPackageManager();
			String packageName = runningTaskInfo.topActivity.getPackageName();
			if(packageName != null)
				listPackages.add(packageName);
			ApplicationInfo ai;
			try {
				ai = packageManager.getApplicationInfo( packageName, 0);
				String applicationName = (String) (ai != null ? packageManager.getApplicationLabel(ai): "(unknown)");
				backgroundApps.add(applicationName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return backgroundApps;
	}

	/**
	 * Adds increasedHt pixels to both the row at pos and the parent, starting from their current
	 * measured heights; e.g. a 60 px row with +20 gets a layout height of 80.
	 */
	public void showContentDet(ViewGroup parent, int pos, int increasedHt) {
		int height = parent.getChildAt(pos).getHeight();
		ViewGroup.LayoutParams lp = parent.getChildAt(pos).getLayoutParams();
		lp.height = height + increasedHt;
		parent.getChildAt(pos).setLayoutParams(lp);
		height = parent.getHeight();
		lp = parent.getLayoutParams();
		lp.height = height + increasedHt;
		parent.setLayoutParams(lp);
	}

	/**
	 * Sets the view's layout height to its current measured height plus increasedHt; a negative
	 * value shrinks it.
	 */
	void showLinearLayout(View view, int increasedHt) {
		int height = view.getHeight();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height + increasedHt;
		view.setLayoutParams(lp);
	}
	
	/**
	 * Toggles the description of the tapped tip. Expanding shows it and grows the row by 20 and
	 * the list by 20. The list's layout height is then set again from its measured height plus 40.
	 * Collapsing applies the same steps with negative values and hides the text without removing
	 * its space.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		PlaySound.playClickSound(getActivity());
		TextView textDetails = (TextView) parent.getChildAt(position).findViewById(R.id.tips_list_items_des);
		if (visibilityInfoTips[position] == 0) {
			textDetails.setVisibility(View.VISIBLE);
			visibilityInfoTips[position] = 1;
			showContentDet(parent, position, 20);
			showLinearLayout(parent, 40);
		} else {
			textDetails.setVisibility(View.INVISIBLE);
			visibilityInfoTips[position] = 0;
			showContentDet(parent, position, -20);
			showLinearLayout(parent, -40);
		}
	}
	
	/**
	 * Drives the scan animation and then computes the estimate. The worker publishes 0, 10 and 20,
	 * then 25 to 110 in steps of 5, with a 200 ms sleep after each step. The remaining-time fields
	 * hold the last capacity and drain values used.
	 */
	class ScanBatteryTips extends AsyncTask<Void, Integer, Void> {

		double batCapacity;
		double chargeDrainRate = 0;
		
		@Override
		protected Void doInBackground(Void... progress) {
			int count = 0;
			// The inner loop leaves count at 6, so this outer loop body runs once.
			while (isCancelled() == false && count <= 5) {
				publishProgress(0);
				setToSleep(200);
				publishProgress(10);
				setToSleep(200);
				publishProgress(20);
				setToSleep(200);
				// The value 100 is reached at count 5; the following 105 and 110 are dropped
				// because publishProgress posts nothing once the task is cancelled.
				for(count=0;count<=5;count++) {
					publishProgress(25+count*15);
					setToSleep(200);
					publishProgress(30+count*15);
					setToSleep(200);
					publishProgress(35+count*15);
					setToSleep(200);
				}				
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Progress 0 is set here and again in the else branch below; the equality checks only
			// catch the exact published steps.
			if (progress[0] == 0) {
				progressBarScan.setProgress(progress[0]);
				tvScan.setText("Scanning Background Apps");
			}
			if (progress[0] == 20) {
				// The app scan runs on the UI thread here, between the 20 and 25 steps.
				getBackgroundAppsTips(getActivity());
				tvScan.setText("Scanning Screen Display");
			}
			if (progress[0] == 45) {
				tvScan.setText("Scanning Wi-Fi Manager");
			}
			if (progress[0] == 60) {
				tvScan.setText("Scanning Bluetooth Adapter");
			}
			if (progress[0] == 75) {
				tvScan.setText("Scanning Location Manager");
			}
			if (progress[0] == 100) {
				progressBarScan.setProgress(progress[0]);
				tvScan.setText("Scan Complete");
				// Cancels through the outer field, which points to the most recently started task,
				// and stops the remaining progress steps.
				scanBatteryTips.cancel(true);
				AdapterTipsItems adapterTipsItems = new AdapterTipsItems(
						getActivity());
				listTipsItems.setAdapter(adapterTipsItems);
				listTipsItems.setOnItemClickListener(FragmentBatteryTips.this);
				// The estimate is computed on the UI thread after the tips adapter is attached.
				setRemTime();
			} else {
				progressBarScan.setProgress(progress[0]);
			}
		}
		
		/**
		 * Sums the average values of the components that are currently on, plus the CPU and sensor
		 * terms. It relies on mPowerProfile_ having been set by getBatteryCapacity, which
		 * setRemTime calls first. Any exception thrown by a term propagates to setRemTime.
		 */
		double getChargeDrainRate(Context mContext) throws Exception {
			return getBluetoothPower() + getGpsPower(mContext)
					+ getRadioPower(mContext) + getScreenPower(mContext)
					+ getWifiPower(mContext) + getCpuPower() + getTotalSensorPower(mContext);
		}

		/**
		 * A failed mobile network lookup returns 0 instead of throwing. The detailed states
		 * checked below are mutually exclusive, so at most one radio term is added: radio.on for
		 * IDLE, radio.scanning for SCANNING, radio.active for CONNECTED or CONNECTING.
		 */
		double getRadioPower(Context mContext) throws Exception {
			double hardwarePowerRadio = 0;
			String hardware = "";
			double power;
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.DetailedState mobileState;
			try {
				mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getDetailedState();
			} catch (Exception e) {
				return hardwarePowerRadio;
			}
			if (mobileState == NetworkInfo.DetailedState.IDLE) {
				hardware = "radio.on";
				power = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
				hardwarePowerRadio += power;
			}
			if (mobileState == NetworkInfo.DetailedState.SCANNING) {
				hardware = "radio.scanning";
				power = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
				hardwarePowerRadio += power;
			}
			if (mobileState == NetworkInfo.DetailedState.CONNECTED
					|| mobileState == NetworkInfo.DetailedState.CONNECTING) {
				hardware = "radio.active";
				power = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
				hardwarePowerRadio += power;
			}
			return hardwarePowerRadio;
		}

		/**
		 * All three CPU values are added regardless of the current CPU state.
		 */
		double getCpuPower() throws Exception {
			String hardware = "cpu.active";
			double activeCpuPower = (Double) Class.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", java.lang.String.class)
					.invoke(mPowerProfile_, hardware);
			hardware = "cpu.idle";
			activeCpuPower += (Double) Class.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", java.lang.String.class)
					.invoke(mPowerProfile_, hardware);
			hardware = "cpu.normal";
			activeCpuPower += (Double) Class.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", java.lang.String.class)
					.invoke(mPowerProfile_, hardware);
			return activeCpuPower;
		}

		/**
		 * Adds gps.on only when the GPS provider is enabled, otherwise 0.
		 */
		double getGpsPower(Context mContext) throws Exception {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			double hardwarePowerGps = 0;
			String hardware = "";
			double power;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				hardware = "gps.on";
				power = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
				hardwarePowerGps += power;
			}
			return hardwarePowerGps;
		}

		/**
		 * With the screen on, this adds screen.on plus screen.full scaled by brightness over 255;
		 * e.g. brightness 128 adds about 0.502 of screen.full. With the screen off it returns 0,
		 * and a missing brightness setting leaves only the screen.on term.
		 */
		double getScreenPower(Context mContext) throws Exception {
			double hardwarePowerScreen = 0;
			String hardware = "";
			double power;
			PowerManager powermanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (powermanager.isScreenOn()) {
				hardware = "screen.on";
				power = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
				hardwarePowerScreen += power;
				try {
					float curBrightnessValue = android.provider.Settings.System
							.getInt(mContext.getContentResolver(),
									android.provider.Settings.System.SCREEN_BRIGHTNESS) / (float) 255;
					hardware = "screen.full";
					power = (Double) Class.forName(POWER_PROFILE_CLASS)
							.getMethod("getAveragePower",
									java.lang.String.class).invoke(
									mPowerProfile_, hardware)
							* curBrightnessValue;
					hardwarePowerScreen += power;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
			return hardwarePowerScreen;
		}

		/**
		 * Adds wifi.on when Wi-Fi is enabled, then wifi.scan or wifi.active depending on the
		 * detailed Wi-Fi state. An exception from the network lookup is not caught here and
		 * propagates to setRemTime.
		 */
		double getWifiPower(Context mContext) throws Exception {
			double hardwarePowerWifi = 0;
			String hardware = "";
			double power;
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.DetailedState wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();

			if (wifiManager != null) {
				if (wifiManager.isWifiEnabled()) {
					hardware = "wifi.on";
					power = (Double) Class.forName(POWER_PROFILE_CLASS)
							.getMethod("getAveragePower", java.lang.String.class)
							.invoke(mPowerProfile_, hardware);
					hardwarePowerWifi += power;
				}

				if (wifi == NetworkInfo.DetailedState.SCANNING) {
					hardware = "wifi.scan";
					power = (Double) Class.forName(POWER_PROFILE_CLASS)
							.getMethod("getAveragePower", java.lang.String.class)
							.invoke(mPowerProfile_, hardware);
					hardwarePowerWifi += power;
				}

				if (wifi == NetworkInfo.DetailedState.CONNECTED
						|| wifi == NetworkInfo.DetailedState.CONNECTING) {
					hardware = "wifi.active";
					power = (Double) Class.forName(POWER_PROFILE_CLASS)
							.getMethod("getAveragePower", java.lang.String.class)
							.invoke(mPowerProfile_, hardware);
					hardwarePowerWifi += power;
				}
			}
			return hardwarePowerWifi;
		}


		/**
		 * Returns 0 when the device has no Bluetooth adapter or it is disabled.
		 */
		double getBluetoothPower() throws Exception {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			double hardwarePowerBluetooth = 0;
			String hardware = "";
			double power;
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					hardware = "bluetooth.on";
					power = (Double) Class.forName(POWER_PROFILE_CLASS)
							.getMethod("getAveragePower", java.lang.String.class)
							.invoke(mPowerProfile_, hardware);
					hardwarePowerBluetooth += power;
					// The active term is only added on top of bluetooth.on, and only while the
					// adapter is enabled and a headset or audio profile is connected.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
							|| mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
						hardware = "bluetooth.active";
						power = (Double) Class.forName(POWER_PROFILE_CLASS)
								.getMethod("getAveragePower",java.lang.String.class)
								.invoke(mPowerProfile_, hardware);
						hardwarePowerBluetooth += power;
					}
				}
			}
			return hardwarePowerBluetooth;
		}
		
		/**
		 * Sums the reported power of the default sensor for each of five types.
		 */
		float getTotalSensorPower(Context mContext) {
			float sensorPower = 0;
			sensorPower += getSensorPower(Sensor.TYPE_ACCELEROMETER,mContext);
			sensorPower += getSensorPower(Sensor.TYPE_MAGNETIC_FIELD,mContext);
			sensorPower += getSensorPower(Sensor.TYPE_PROXIMITY,mContext);
			sensorPower += getSensorPower(Sensor.TYPE_ORIENTATION,mContext);
			sensorPower += getSensorPower(Sensor.TYPE_AMBIENT_TEMPERATURE,mContext);
			return sensorPower;
		}

		/**
		 * A missing sensor makes getDefaultSensor return null; the resulting exception is caught,
		 * so that sensor contributes 0.
		 */
		private float getSensorPower(int sensorType, Context mContext) {
			float power = 0;
			SensorManager mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (sensorType != 0) {
				try {
					Sensor mSensor = mSensorManager.getDefaultSensor(sensorType);
					power += mSensor.getPower();
				} catch (Exception e) {
					power += 0;
				}
			}
			return power;
		}
		
		/**
		 * Creates the PowerProfile with the given context, keeps it in mPowerProfile_ for the
		 * drain lookups, and reads battery.capacity. If any reflective step fails, 0 is returned.
		 */
		double getBatteryCapacity(Context mContext){
			double batteryCapacity = 0.0;
			String hardware = "battery.capacity";
			try {
				mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
						.getConstructor(android.content.Context.class)
						.newInstance(mContext);
				batteryCapacity = (Double) Class.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", java.lang.String.class)
						.invoke(mPowerProfile_, hardware);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return batteryCapacity; 
		}
		
		/**
		 * Computes charge percent times capacity over drain rate, then converts to minutes; e.g.
		 * charge 80, capacity 3000 and drain 400 give 2400/400 = 6, which is 360 minutes and is
		 * shown as "6 hour".
		 */
		void setRemTime() {
			batCapacity = getBatteryCapacity(getActivity());
			try {
				chargeDrainRate = getChargeDrainRate(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
				// With no drain rate there is no estimate to show.
				return;
			}
			// A zero drain rate makes this infinite or NaN; the int cast below then yields
			// Integer.MAX_VALUE or 0.
			double usageTime = (((charge*batCapacity)/100.0)/chargeDrainRate);
			tvShowRemTime.setTypeface(mTypeface);
			tvShowRemTime.setTextSize(40);
			tvShowRemTime.setText(formatTime((int) (usageTime*60)));
		}

		/**
		 * Formats minutes as text: 45 gives "45  min" with two spaces, 125 gives "2 hour 5 min",
		 * and 120 gives "2 hour".
		 */
		String formatTime(int time) {
			String s = "";
			if(time < 60) {
				s += Integer.toString(time) + "  min";
			} else {
				int hr = time/60;
				int min = time%60;
				if(min != 0) {
					s += hr + " hour " + min + " min" ;
				} else {
					s += hr + " hour";
				}
			}
			return s;
		}
	}

}
