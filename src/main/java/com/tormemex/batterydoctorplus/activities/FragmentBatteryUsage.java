/*
 * Shows the battery charge, charging state and estimated hours of use for common activities. On
 * resume it registers a receiver for the sticky ACTION_BATTERY_CHANGED broadcast. Each broadcast
 * does four things: it computes the percentage, sets the status text and bar colour, rebuilds the
 * estimate list, and starts an AsyncTask that animates the percentage and progress bar. The list
 * values come from reflective getAveragePower calls on the framework's PowerProfile. Each estimate
 * is the capacity scaled by the current charge, divided by a sum of average draws. onPause
 * unregisters the receivers and cancels the animation task.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;

/**
 * Implements OnClickListener so that a tap on the charging-details icon opens
 * ActivityShowChargingDet.
 */
public class FragmentBatteryUsage extends Fragment implements View.OnClickListener {
	AdapterBatteryUsage adapter;
	TextView mbatteryCharge, mBatteryMode;
	public Typeface mTypeface;
	// Hidden framework class holding the device's per-component power values
	private final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";
	ListView listView;
	/**
	 * PowerProfile instance that every reflective getAveragePower call runs on. showRemBatUsage
	 * creates a fresh one on each battery broadcast, and onDestroy clears it.
	 */
	public Object mPowerProfile_;
	IntentFilter batteryLevelFilter, powerDisconnectionFilter,
			powerConnectionFilter;
	BroadcastReceiver batteryLevelReceiver, powerDisconnectReceiver,
			powerConnectReceiver;
	int signal = 0;
	ProgressBar progressBar;
	ShowProgressBar showProgressBar;
	SharedPreferences prefs;

	/**
	 * Thresholds on a 0–100 scale. The status text says "Battery Low" at 20 or less, but the bar
	 * turns red only below 20. For example, 20% unplugged shows "Battery Low" with a cyan bar.
	 */
	int LOW_CHARGE_VAL = 20;
	int ENOUGH_CHARGE_VAL = 90;
	int HIGHEST_CHARGE_VAL = 100;
	int oldChargeVal = -1;
	/**
	 * Last valid percentage. It is updated only when the broadcast carries a usable level and
	 * scale.
	 */
	int globalCharge;

	/**
	 * actualPlugType mirrors the latest EXTRA_PLUGGED value written by the battery receiver.
	 */
	public int actualPlugType, actualCharge;
	ImageView btnShowChargingDet;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_battery_usage,
				container, false);

		mbatteryCharge = (TextView) view.findViewById(R.id.tv_charge_remain);
		// The digital font is also loaded in onResume and on every progress update. Only
		// onProgressUpdate applies it to the charge text.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"ds_digital/DS-DIGIB.TTF");

		progressBar = (ProgressBar) view.findViewById(R.id.pbar_bat_percent);
		mBatteryMode = (TextView) view.findViewById(R.id.selectedMode);

		btnShowChargingDet = (ImageView) view
				.findViewById(R.id.button_charging_det);
		btnShowChargingDet.setOnClickListener(this);

		mTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"ds_digital/DS-DIGIB.TTF");
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"ds_digital/DS-DIGIB.TTF");

		// A new battery receiver is built and registered on every resume. onPause unregisters it,
		// so the two callbacks must stay paired.
		getBatteryDetails();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Starting value for the animation. At 0 the first animation counts up from zero; afterwards
	 * the receiver stores the latest charge so later animations start from the previous reading.
	 */
	int initialCharge = 0;

	@Override
	public void onPause() {
		super.onPause();
		// Reset so the bar animates again from zero when the fragment returns to the foreground.
		initialCharge = 0;
		// Stops the background task so it no longer posts updates to views of a paused fragment.
		if (showProgressBar != null && !showProgressBar.isCancelled()) {
			showProgressBar.cancel(true);
		}

		// Each unregister is wrapped in its own try because unregistering a receiver that is not
		// registered throws IllegalArgumentException. The connect and disconnect receivers exist
		// only if their setup methods have run.
		if (powerConnectReceiver != null) {
			try {
				getActivity().unregisterReceiver(powerConnectReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (powerDisconnectReceiver != null) {
			try {
				getActivity().unregisterReceiver(powerDisconnectReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// No null check here; an unregistered or null battery receiver simply lands in the catch.
		try {
			getActivity().unregisterReceiver(batteryLevelReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPowerProfile_ = null;
		initialCharge = 0;

		if (showProgressBar != null && !showProgressBar.isCancelled()) {
			showProgressBar.cancel(true);
		}

		System.gc();

	}

	@Override
	public void onStop() {
		super.onStop();
		if (showProgressBar != null && !showProgressBar.isCancelled()) {
			showProgressBar.cancel(true);
		}

	}

	/**
	 * On unplug the receiver calls getBatteryDetails. That registers another battery-level
	 * receiver and overwrites the batteryLevelReceiver field with it.
	 */
	public void onPowerDisconnected() {
		powerDisconnectReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				getBatteryDetails();
			}
		};
		powerDisconnectionFilter = new IntentFilter(
				Intent.ACTION_POWER_DISCONNECTED);
		getActivity().registerReceiver(powerDisconnectReceiver,
				powerDisconnectionFilter);

	}

	public void onPowerConnected() {
		powerConnectReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				getBatteryDetails();
			}
		};

		powerConnectionFilter = new IntentFilter(
				Intent.ACTION_POWER_CONNECTED);
		getActivity().registerReceiver(powerConnectReceiver, powerConnectionFilter);
	}

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at once
	 * and then one broadcast per change.
	 */
	public void getBatteryDetails() {

		batteryLevelReceiver = new BroadcastReceiver() {

			// These are receiver fields, so they persist across broadcasts. An invalid level or
			// scale keeps the previous charge, which starts at 0.
			int charge, plugType;

			public void onReceive(Context context, Intent intent) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				if (rawlevel >= 0 && scale > 0) {
					// Percentage from level and scale; for example, level 45 with scale 50 gives
					// (45*100)/50 = 90.
					charge = (rawlevel * 100) / scale;
					globalCharge = charge;
				}
				// EXTRA_PLUGGED is 0 when running on battery; otherwise it holds a BatteryManager
				// plug constant.
				plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				actualPlugType = plugType;

				TextView mTextView = (TextView) getActivity().findViewById(
						R.id.tv_charging_via);
				if (plugType != 0) {

					mTextView.setText("Plugged in via "
							+ getPlugType(plugType));

					btnShowChargingDet.setVisibility(View.VISIBLE);
					// At 100% while plugged in, the full-battery message replaces the plug source
					// text.
					if (charge == HIGHEST_CHARGE_VAL)
						mTextView.setText("Battery Full\nUnplug Charger");

				} else {
					btnShowChargingDet.setVisibility(View.INVISIBLE);
					if (charge == HIGHEST_CHARGE_VAL) {
						mTextView.setText("Battery Full");
					} else if (charge < HIGHEST_CHARGE_VAL
							&& charge > LOW_CHARGE_VAL) {
						mTextView.setText("Discharging");
					} else if (charge <= LOW_CHARGE_VAL) {
						mTextView.setText("Battery Low.\n Plug in a charger.");
					}
				}

				// A reflective call that fails throws here. The previous list then stays as it
				// was, while the colour and animation steps below still run.
				try {
					showRemBatUsage(charge);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Unplugged colours are red below 20, cyan from 20 to 89 and green from 90. Any
				// plugged state is green regardless of charge.
				if (charge < LOW_CHARGE_VAL && plugType == 0) {
					progressBar.setProgressDrawable(getResources().getDrawable(
							R.drawable.red_progress_bar));
				} else if (charge >= LOW_CHARGE_VAL
						&& charge < ENOUGH_CHARGE_VAL && plugType == 0) {
					progressBar
							.setProgressDrawable(getResources().getDrawable(
									R.drawable.progress_bar_cyan));
				} else if (charge >= ENOUGH_CHARGE_VAL && plugType == 0) {
					progressBar
							.setProgressDrawable(getResources().getDrawable(
									R.drawable.progress_bar_green));
				} else if (plugType != 0) {
					progressBar
							.setProgressDrawable(getResources().getDrawable(
									R.drawable.progress_bar_green));
				}

				// Cancels the previous animation so that only one task drives the text and bar at
				// a time.
				if (showProgressBar != null
						&& !showProgressBar.isCancelled()) {
					showProgressBar.cancel(true);
				}
				showProgressBar = new ShowProgressBar(getActivity());
				// The parameter order is target charge, plug type, start value; doInBackground
				// reads them as indexes 0, 1 and 2.
				showProgressBar.execute(charge, plugType, initialCharge);

				// The next broadcast animates from this reading instead of from zero.
				initialCharge = charge;

			}
		};
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		getActivity().registerReceiver(batteryLevelReceiver,
				batteryLevelFilter);
	}

	/**
	 * Maps an EXTRA_PLUGGED value to a label and also covers the combined AC|USB bit value. The 0
	 * case is never reached from the receiver, which calls this only when plugged.
	 */
	private String getPlugType(int plugType) {
		String pType = "";
		switch (plugType) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			pType = "AC Charger";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			pType = "USB";
			break;
		case BatteryManager.BATTERY_PLUGGED_AC
				| BatteryManager.BATTERY_PLUGGED_USB:
			pType = "AC USB";
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			pType = "WIRELESS";
			break;
		case 0:
			pType = "Discharging";
			break;
		default:
			pType = "Unknown Source";
			break;
		}
		return pType;
	}

	/**
	 * Reads "battery.capacity" and scales it by the charge percentage; for example, 3000 at 45%
	 * gives 1350. Any reflection failure is swallowed and leaves 0, so every estimate then shows
	 * 0.00.
	 */
	private double getBatteryCapacity(int charge) {
		final String key = "battery.capacity";
		double batt_capacity = 0;
		try {
			batt_capacity = (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, key);

		} catch (Exception e) {
		}

		batt_capacity = (batt_capacity * charge) / 100;
		return batt_capacity;
	}

	private void showRemBatUsage(int charge) throws Exception {
		listView = (ListView) getActivity().findViewById(R.id.list_rem_bat);

		// Only InstantiationException is caught here. Other reflection exceptions propagate to the
		// receiver's catch, and no list is shown for that broadcast.
		try {
			mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
					.getConstructor(Context.class).newInstance(getActivity());
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		}

		// The values must stay index-aligned with batteryUsageNames below. The fourth entry,
		// video, is computed inline from getVideoPowerReq.
		String[] batteryUsageValues = { getTalkTimeString(charge),
				getWifiTime(charge), getAudioTime(charge),
				"" + String.format("%.2f", getBatteryCapacity(charge)/getVideoPowerReq())+" hrs" ,
				getStandbyTime(charge), getAudioViaBluetoothTime(charge),
				getRadioOnPoorSignalTime(charge), getThreeGWebTime(charge),
				getEdgeWebTime(charge), getAirplaneModeTime(charge)

		};

		String[] batteryUsageNames = { "Talk Time", "Wi-Fi Time", "Audio Time",
				"Video Time", "StandBy", "Audio(Bluetooth)",
				"TalkTime(Poor Signal)", "3G Web", "Edge Web", "Airplane Mode" };

		adapter = new AdapterBatteryUsage(getActivity(), batteryUsageNames,
				batteryUsageValues);
		listView.setAdapter(adapter);
	}

	/**
	 * Divides by a fixed consumption constant from ConstantsModeNames instead of a PowerProfile
	 * value. The three estimates after it follow the same pattern.
	 */
	String getYoutubeTime(int charge) throws Exception {
		return "" + String.format("%.2f", getBatteryCapacity(charge) / ConstantsModeNames.YOU_TUBE_CONSUMPTION)
				+ " hrs";
	}

	/**
	 * The gaming draw is the fixed constant plus the summed active and idle CPU draw.
	 */
	String getGamingTime(int charge) throws Exception {
		return "" + String.format("%.2f", getBatteryCapacity(charge)
				/ (ConstantsModeNames.GAME_CONSUMPTION + getActiveCpuPower())) + " hrs";
	}

	String getThreeGWebTime(int charge) throws Exception {
		return "" + String.format("%.2f", getBatteryCapacity(charge) / ConstantsModeNames.THREE_G_WEB_CONSUMPTION)
				+ " hrs";
	}

	String getAirplaneModeTime(int charge) throws Exception {
		return "" + String.format("%.2f", getBatteryCapacity(charge) / ConstantsModeNames.AIRPLANE_MODE_CONSUMPTION)
				+ " hrs";
	}

	String getEdgeWebTime(int charge) throws Exception {
		return "" + String.format("%.2f", getBatteryCapacity(charge) / ConstantsModeNames.EDGE_WEB_CONSUMPTION)
				+ " hrs";
	}

	/**
	 * Returns "NA" when the device reports neither CDMA nor GSM telephony; otherwise hours =
	 * scaled capacity / (radio.active + radio.on).
	 */
	String getTalkTimeString(int charge) throws Exception {
		String time;
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY_CDMA)
				|| getActivity().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY_GSM)) {
			time = "" + String.format("%.2f", getBatteryCapacity(charge)
					/ getTalkTime())
					+ " hrs";
		} else
			time = "NA";

		return time;
	}

	/**
	 * Standby draw is idle CPU plus the radio.on value; the reflective exceptions pass through to
	 * the caller.
	 */
	private double getStandbyCharge() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		final String key = "cpu.idle";
		double cpu_power = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		cpu_power = cpu_power + getRadioOnCharge();
		return cpu_power;

	}

	private String getStandbyTime(int charge) throws Exception {
		return String.format("%.2f", (getBatteryCapacity(charge) / getStandbyCharge()))
				+ "  hrs";
	}

	/**
	 * Talk draw is radio.active plus radio.on. getRadioOnPoorSignal also builds on it.
	 */
	private double getTalkTime() throws Exception {

		String key = "radio.active";
		double radio = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		radio += getRadioOnCharge();
		return radio;
	}

	private double getRadioOnCharge() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		String key = "radio.on";
		double radio = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		return radio;
	}

	/**
	 * Poor-signal draw stacks radio.scanning on the talk draw and the active plus idle CPU draw.
	 */
	private double getRadioOnPoorSignal() throws Exception {

		String key = "radio.scanning";
		double radio = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		radio = radio + getTalkTime() + getActiveCpuPower();
		return radio;
	}

	/**
	 * Uses the same telephony check as getTalkTimeString and returns "NA" without a radio.
	 */
	private String getRadioOnPoorSignalTime(int charge) throws Exception {
		String time;
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY_CDMA)
				|| getActivity().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY_GSM)) {
			time = ""
					+ String.format("%.2f", (getBatteryCapacity(charge) / getRadioOnPoorSignal()))
					+ "  hrs";
		} else
			time = "NA";

		return time;
	}

	/**
	 * Wi-Fi draw adds wifi.on, wifi.active and wifi.scan to the CPU, radio.on and screen.on draws.
	 * For example, 1350 scaled capacity over a 270 total gives "5.00 hrs".
	 */
	private String getWifiTime(int charge) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		String key = "wifi.on";
		double wifi = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		key = "wifi.active";
		wifi += (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		key = "wifi.scan";
		wifi += (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		wifi = wifi + getActiveCpuPower() + getRadioOnCharge()
				+ getScreenOnPowerReq();
		return "" + String.format("%.2f", getBatteryCapacity(charge) / wifi)
				+ " hrs";

	}

	/**
	 * Adds cpu.active and cpu.idle, and several estimates use this as their CPU term.
	 */
	private double getActiveCpuPower() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		String key = "cpu.active";
		double cpu = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		key = "cpu.idle";
		cpu += (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		return cpu;
	}

	/**
	 * Audio draw is dsp.audio plus radio.on, CPU and screen.on.
	 */
	private String getAudioTime(int charge) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {

		String key = "dsp.audio";
		double dsp = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		dsp = dsp + getRadioOnCharge() + getActiveCpuPower()
				+ getScreenOnPowerReq();
		return "" + String.format("%.2f", getBatteryCapacity(charge) / dsp)
				+ " hrs";
	}

	/**
	 * The same sum as getAudioTime plus the bluetooth draw. It returns "NA" when the device lacks
	 * the Bluetooth feature.
	 */
	private String getAudioViaBluetoothTime(int charge) throws Exception {
		String time;
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH)) {
			String key = "dsp.audio";
			double bluetooth = (Double) Class.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, key);

			bluetooth += getRadioOnCharge() + getActiveCpuPower()
					+ getScreenOnPowerReq() + getBluetoothChargeReq();
			time = "" + String.format("%.2f", getBatteryCapacity(charge) / bluetooth)
					+ " hrs";
		} else
			time = "NA";

		return time;
	}

	/**
	 * Bluetooth draw is bluetooth.on plus bluetooth.active.
	 */
	private double getBluetoothChargeReq() throws Exception {
		double blt = 0;
		String key = "bluetooth.on";
		blt += (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		key = "bluetooth.active";
		blt += (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		return blt;
	}

	/**
	 * Video uses the brightness-scaled screen draw instead of plain screen.on.
	 */
	private double getVideoPowerReq() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		String key = "dsp.video";
		double video = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);

		video = video + getRadioOnCharge() + getActiveCpuPower()
				+ getScreenBrightPowerReq();
		return video;
	}

	private double getScreenOnPowerReq() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		final String key = "screen.on";
		double power = (Double) Class.forName(POWER_PROFILE_CLASS)
				.getMethod("getAveragePower", String.class)
				.invoke(mPowerProfile_, key);
		return power;
	}

	/**
	 * Scales screen.full by the system brightness fraction and adds screen.on. For example,
	 * brightness 128 gives 128/255 ≈ 0.502, so a screen.full of 300 adds about 150.6. If the
	 * brightness setting is missing, only screen.on is counted.
	 */
	private double getScreenBrightPowerReq() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		double power = 0;

		int curBrightness;
		try {
			curBrightness = Settings.System.getInt(getActivity()
					.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			float curBrightnessValue = (float) curBrightness / 255;
			final String key = "screen.full";
			double screen_max_power = (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, key);
			power += curBrightnessValue * screen_max_power;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		power += getScreenOnPowerReq();
		return power;
	}

	/**
	 * Plays the click sound before opening the charging-details screen.
	 */
	@Override
	public void onClick(View v) {
		PlaySound.playClickSound(getActivity());
		Intent showChargingDetail = new Intent(getActivity(),
				ActivityShowChargingDet.class);
		startActivity(showChargingDetail);
	}

	/**
	 * Background animation. It sleeps between steps and publishes (text value, bar value, plug
	 * type) to onProgressUpdate on the UI thread.
	 */
	class ShowProgressBar extends AsyncTask<Integer, Integer, Void> {

		/**
		 * Phase of the charging sweep, from 0 to 20; times 5 this gives a bar position from 0 to
		 * 100.
		 */
		private int count = 0;
		private Activity mContext;

		public ShowProgressBar(Activity context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Integer... charge) {

			// Starts from the value passed as initialCharge, so the count resumes where the last
			// reading left off.
			int tempCharge = charge[2];
			while (!isCancelled()) {
				// At 100% it counts up every 25 ms (2500/100). It then publishes 0 to 100
				// back-to-back without sleeping and exits the loop, which is the only branch that
				// ends before cancellation.
				if (charge[0].intValue() == HIGHEST_CHARGE_VAL) {
					while (tempCharge < charge[0].intValue()) {
						tempCharge++;
						try {
							Thread.sleep(2500 / charge[0].intValue());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						publishProgress(tempCharge, tempCharge, charge[1]);
					}

					if (tempCharge == charge[0].intValue()) {
						for (tempCharge = 0; tempCharge <= charge[0]
								.intValue(); tempCharge++) {

							publishProgress(tempCharge, tempCharge, charge[1]);

						}
					}
					break;

				} else if (charge[1] == 0) {

					if (tempCharge >= charge[0].intValue()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						publishProgress(tempCharge, tempCharge);
					}

					if (tempCharge < charge[0].intValue()) {

						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tempCharge++;
						publishProgress(tempCharge, tempCharge);
					}
				} else if (charge[1] != 0) {

					// Plugged below 100%: counts up to the charge with a 2500/charge ms pause,
					// then switches to the repeating sweep.
					if (tempCharge < charge[0].intValue()) {
						tempCharge++;

						try {
							Thread.sleep(2500 / charge[0].intValue());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						publishProgress(tempCharge, tempCharge, charge[1]);
					} else {
						// Charging animation: sweep the bar in steps of 5
						if (count != 20) {
							// The text keeps the charge while the bar shows count*5. When count
							// reaches 20, the bar is set to 100 and count restarts at 0.
							publishProgress(tempCharge, count * 5, charge[1]);
							count++;
						} else {
							publishProgress(tempCharge, count * 5, charge[1]);
							count = 0;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... charge) {
			super.onProgressUpdate(charge);

			// charge[0] becomes the percentage text and charge[1] the bar position. The plug-type
			// value is not read here.
			mTypeface = Typeface.createFromAsset(mContext.getAssets(),
					"ds_digital/DS-DIGIB.TTF");
			mbatteryCharge.setTypeface(mTypeface);
			mbatteryCharge.setTextSize(40);
			mbatteryCharge.setText(charge[0] + "%");
			progressBar.setProgress(charge[1].intValue());

			prefs = mContext
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Shows the mode saved under "selected_modename" in the "prefs" file, or "Normal" when
			// none has been saved.
			String mode = prefs.getString("selected_modename", "Normal");
			mBatteryMode.setText("SELECTED MODE\n " + mode);
		}
	}
}
