/*
 * Estimates the current battery draw of each hardware component, shows it as a list and, on
 * request, as a pie chart in a dialog. A PowerProfile object is built by reflection, and each
 * power getter reads the device's current state (Bluetooth, Wi-Fi, screen, GPS, mobile radio) to
 * choose which getAveragePower keys to add up. The getters write into the shared hardwarePower
 * fields as well as returning them, so initialisation must run before any getter, and
 * initVariables before each pass. processHardwareUsage turns the nonzero fields into list rows and
 * sets powerConsumeRate, which showGraph divides by to get percentages.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import com.tormemex.batterydoctorplus.R;

/**
 * Acts as its own click listener for the refresh and graph buttons, and onClick tells them apart
 * by comparing view identity.
 */
public class FragmentHardwareUsage extends Fragment implements OnClickListener {
	
	AdapterHardwareList mHardwareAdapter;
	
	//UI Params.....................
	ListView mHardwareList;
	
	TextView
			imageRefresh,
			imageShowHardwareGraph;
	
	LinearLayout linLayHardwareGraph;
	
	/*
	 * The following variable in this code is to calculate the usage of different hardware of mobile.
	 */
	
	int totalPower;
	
	/**
	 * Per-component draw from the latest pass, in the units PowerProfile reports. Several getters
	 * add onto these fields instead of overwriting them, and a value of zero keeps the component
	 * out of both the list and the chart.
	 */
	double
			hardwarePowerBluetooth = 0.0, hardwarePowerWifi = 0.0,
			hardwarePowerScreen = 0.0, hardwarePowerGps = 0.0,
			hardwarePowerRadio = 0.0, hardwarePowerCpu = 0.0,
			hardwarePowerSensor = 0.0;

	/**
	 * Sum of all component values from the last pass. It is static, so every instance of this
	 * fragment shares it and it outlives a recreated view; refresh zeroes it before recomputing.
	 */
	public static double powerConsumeRate = 0.0;

	/**
	 * Set once in initialisation; every reflective getAveragePower call is invoked on this object,
	 * so it has to exist before any power getter runs.
	 */
	private Object mPowerProfile_;

	private static final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

	/**
	 * Replaced by a new list on each pass rather than cleared, and handed to a new adapter each
	 * time.
	 */
	List<HardwareDetails> mHardwareDet = new ArrayList<HardwareDetails>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.activity_hardware_usage,
				container, false);

		mHardwareList = (ListView) view
				.findViewById(R.id.list_hardware_consumption);

		imageRefresh = (TextView) view.findViewById(R.id.image_refresh);
		imageRefresh.setOnClickListener(this);

		imageShowHardwareGraph = (TextView) view.findViewById(R.id.image_show_hardware_graph);
		imageShowHardwareGraph.setOnClickListener(this);
		totalPower = 0;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If PowerProfile cannot be created or any lookup throws, the error is printed and the
		// list keeps no adapter. A view made again on this instance starts from zeroed fields.
		try {
			// Create PowerProfile instance
			initialisation();
			initVariables();
			// Runs after initVariables, so components that are off start from zero instead of
			// keeping values from an earlier pass.
			mHardwareDet = processHardwareUsage(getActivity());
			
			mHardwareAdapter = new AdapterHardwareList(mHardwareDet, getActivity());
			
			mHardwareList.setAdapter(mHardwareAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialise PowerProfile instance
	 * 
	 * @throws Exception
	 */
	void initialisation() throws Exception {
		// Uses the constructor that takes a Context; any reflective failure propagates to
		// onActivityCreated, where it is caught.
		mPowerProfile_ = Class.forName(POWER_PROFILE_CLASS)
				.getConstructor(Context.class).newInstance(getActivity());
	}


		/**
		* Function to calculate and add the value of power consumed by various
	* sensors to the variable- totalSensorPower
	* @param Context
	* @return float
	*/
		float getTotalSensorPower(Context mContext) {
		float sensorPower = 0;

		// Five sensor types are summed. A type the device lacks adds 0 through getSensorPower, so
		// the total never fails.
		sensorPower += getSensorPower(Sensor.TYPE_ACCELEROMETER, mContext);
		sensorPower += getSensorPower(Sensor.TYPE_MAGNETIC_FIELD, mContext);
		sensorPower += getSensorPower(Sensor.TYPE_PROXIMITY, mContext);
		sensorPower += getSensorPower(Sensor.TYPE_ORIENTATION, mContext);

		sensorPower += getSensorPower(Sensor.TYPE_AMBIENT_TEMPERATURE, mContext);

		return sensorPower;
	}

	/*
	 * Function to calculate the power consumed by the sensor per hour. @param The
	 * sensor number whose power is to be calculated @return the value of power
	 * consumed by the sensor per hour.
	 */
	private float getSensorPower(int sensorNo, Context mContext) {
		float power = 0;
		SensorManager mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		if (sensorNo != 0) {
			// getDefaultSensor returns null when the device has no sensor of that type; the
			// exception from calling getPower on null is caught, and that sensor counts as 0.
			Sensor mSensor = mSensorManager.getDefaultSensor(sensorNo);
			try {
				power += mSensor.getPower();
			} catch (Exception e) {
				power += 0;
			}
		}
		return power;
	}

	public List<HardwareDetails> processHardwareUsage(Context mContext) throws Exception
	{

			// The capacity of seven matches the seven components. Rows are added only for nonzero
			// values, in the order Wi-Fi, Display, CPU, Sensors, Gps, Bluetooth, Radio.
			List<HardwareDetails> hardwareDetails = new ArrayList<HardwareDetails>(7);
			HardwareDetails hardwareBluetooth = new HardwareDetails(mContext);
			HardwareDetails hardwareWifi = new HardwareDetails(mContext);
			HardwareDetails hardwareDisplay = new HardwareDetails(mContext);
			HardwareDetails hardwareGps = new HardwareDetails(mContext);
			HardwareDetails hardwareRadio = new HardwareDetails(mContext);
			HardwareDetails hardwareCpu = new HardwareDetails(mContext);
			HardwareDetails hardwareSensor = new HardwareDetails(mContext);

			// Every getter runs before any row is added, so an exception from any getter leaves
			// the returned list empty, while fields already assigned keep their values.
			try {

				hardwarePowerBluetooth = getBluetoothPower();
				hardwarePowerWifi = getWifiPower(mContext);
				hardwarePowerScreen = getScreenPower(mContext);
				hardwarePowerGps = getGpsPower(mContext);
				hardwarePowerRadio = getRadioPower(mContext);
				hardwarePowerCpu = getCpuPower();
				hardwarePowerSensor = getTotalSensorPower(mContext);

				// Sum of the seven component values, used as the denominator in showGraph.
				// Example: Wi-Fi 2, screen 8 and all others 0 give a total of 10.
				powerConsumeRate = getCpuPower() + hardwarePowerBluetooth + hardwarePowerGps
						+ hardwarePowerRadio + hardwarePowerScreen + hardwarePowerWifi
						+ getTotalSensorPower(mContext);

				if (hardwarePowerWifi != 0) {
					hardwareWifi.setPowerUsage(hardwarePowerWifi);
					hardwareWifi.setHardwareName("Wi-Fi");
					hardwareDetails.add(hardwareWifi);
				}

				if (hardwarePowerScreen != 0) {
					hardwareDisplay.setPowerUsage(getScreenPower(mContext));
					hardwareDisplay.setHardwareName("Display");
					hardwareDetails.add(hardwareDisplay);
				}

				if (hardwarePowerCpu != 0) {
					hardwareCpu.setPowerUsage(hardwarePowerCpu);
					hardwareCpu.setHardwareName("CPU");
					hardwareDetails.add(hardwareCpu);
				}

				if (hardwarePowerSensor != 0) {
					hardwareSensor.setPowerUsage(hardwarePowerSensor);
					hardwareSensor.setHardwareName("Sensors");
					hardwareDetails.add(hardwareSensor);
				}

				if (hardwarePowerGps != 0) {
					hardwareGps.setPowerUsage(hardwarePowerGps);
					hardwareGps.setHardwareName("Gps");
					hardwareDetails.add(hardwareGps);
				}

				if (hardwarePowerBluetooth != 0) {
					hardwareBluetooth.setHardwareName("Bluetooth");
					hardwareBluetooth.setPowerUsage(hardwarePowerBluetooth);
					hardwareDetails.add(hardwareBluetooth);
				}

				if(hardwarePowerRadio != 0)
				{
					hardwareRadio.setPowerUsage(hardwarePowerRadio);
					hardwareRadio.setHardwareName("Radio");
					hardwareDetails.add(hardwareRadio);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return hardwareDetails;
	}

	double getRadioPower(Context mContext) throws Exception {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		DetailedState mobile;
		try {
			// getNetworkInfo gives null when the device has no mobile network type; the exception
			// this causes is caught, and the radio counts as 0.
			mobile = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getDetailedState();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		String hardware;
		// SCANNING sets the field from radio.scanning. CONNECTED or CONNECTING adds radio.active
		// to whatever the field already holds, which relies on initVariables having zeroed it. Any
		// other state returns the field unchanged.
		if (mobile == DetailedState.SCANNING) {
			hardware = "radio.scanning";
			hardwarePowerRadio = (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, hardware);
		}

		if (mobile == DetailedState.CONNECTED
				|| mobile == DetailedState.CONNECTING) {
			hardware = "radio.active";
			hardwarePowerRadio += (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, hardware);
		}
		return hardwarePowerRadio;
	}

	double getCpuPower() throws Exception {
		String hardware;
		double activeCpuPower = 0, idleCpuPower = 0, normalCpuPower = 0;

		// The three cpu entries are summed whatever the CPU is actually doing, so this value
		// depends only on the profile and not on device state.
		hardware = "cpu.active";
		activeCpuPower = (Double) Class
				.forName(POWER_PROFILE_CLASS).getMethod(
						"getAveragePower", String.class).invoke(mPowerProfile_,
						hardware);
		hardware = "cpu.idle";
		idleCpuPower = (Double) Class
				.forName(POWER_PROFILE_CLASS).getMethod(
						"getAveragePower", String.class).invoke(mPowerProfile_,
						hardware);

		hardware = "cpu.normal";
		normalCpuPower = (Double) Class
				.forName(POWER_PROFILE_CLASS).getMethod(
						"getAveragePower", String.class).invoke(mPowerProfile_,
						hardware);

		return activeCpuPower + idleCpuPower + normalCpuPower;
	}

	double getGpsPower(Context mContext) throws Exception {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		// With the GPS provider disabled, the field is returned as it is, which is 0 after
		// initVariables.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			String hardware = "gps.on";

			hardwarePowerGps = (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, hardware);
		}
		return hardwarePowerGps;
	}

	double getScreenPower(Context mContext) throws Exception {
		boolean isScreenOn;

		PowerManager powermanager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		isScreenOn = powermanager.isScreenOn();

		String hardware;
		if (isScreenOn) {
			hardware = "screen.on";
			hardwarePowerScreen = (Double) Class
					.forName(POWER_PROFILE_CLASS)
					.getMethod("getAveragePower", String.class)
					.invoke(mPowerProfile_, hardware);
			
			try {
				// The brightness setting is an int from 0 to 255, and dividing by 255 turns it
				// into a fraction. Example: 128 gives about 0.502, so the result is screen.on plus
				// 0.502 times screen.full.
				float curBrightnessValue = android.provider.Settings.System.getInt(
						mContext.getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS);
				curBrightnessValue = curBrightnessValue / 255;
				hardware = "screen.full";

				hardwarePowerScreen = hardwarePowerScreen
						+ (curBrightnessValue * (Double) Class
								.forName(POWER_PROFILE_CLASS)
								.getMethod("getAveragePower", String.class)
								.invoke(mPowerProfile_, hardware));
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		return hardwarePowerScreen;
	}

	double getWifiPower(Context mContext) throws Exception {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		DetailedState wifi = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getDetailedState();
		String hardware;
		// When Wi-Fi is enabled, wifi.on replaces the field; the scan and active entries are then
		// added according to the connection state. Example: enabled and CONNECTED gives wifi.on
		// plus wifi.active.
		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				hardware = "wifi.on";
				hardwarePowerWifi = (Double) Class
						.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", String.class)
						.invoke(mPowerProfile_, hardware);
			}
			if (wifi == DetailedState.SCANNING) {
				hardware = "wifi.scan";
				hardwarePowerWifi = hardwarePowerWifi
						+ (Double) Class
								.forName(POWER_PROFILE_CLASS)
								.getMethod("getAveragePower", String.class)
								.invoke(mPowerProfile_, hardware);
			}

			if (wifi == DetailedState.CONNECTED
					|| wifi == DetailedState.CONNECTING) {
				hardware = "wifi.active";
				hardwarePowerWifi = hardwarePowerWifi
						+ (Double) Class
								.forName(POWER_PROFILE_CLASS)
								.getMethod("getAveragePower", String.class)
								.invoke(mPowerProfile_, hardware);
			}
		}
		return hardwarePowerWifi;
	}

	/**
	 * bluetooth.on while enabled, plus bluetooth.active while a headset or audio profile is
	 * connected.
	 */
	double getBluetoothPower() throws Exception {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		String hardware;
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				hardware = "bluetooth.on";
				hardwarePowerBluetooth = (Double) Class
						.forName(POWER_PROFILE_CLASS)
						.getMethod("getAveragePower", String.class)
						.invoke(mPowerProfile_, hardware);

				// The SDK check is evaluated first, and && short-circuits, so
				// getProfileConnectionState, which exists only from API level 14, is never called
				// on older releases.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
						|| mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
					hardware = "bluetooth.active";
					hardwarePowerBluetooth = hardwarePowerBluetooth
							+ (Double) Class
									.forName(POWER_PROFILE_CLASS)
									.getMethod("getAveragePower", String.class)
									.invoke(mPowerProfile_, hardware);
				}
			}
		}
		return hardwarePowerBluetooth;
	}

	/**
	 * Must run before processHardwareUsage, because the getters keep prior values for
	 * components that are now off.
	 */
	void initVariables() {
		hardwarePowerBluetooth = 0;
		hardwarePowerCpu = 0;
		hardwarePowerGps = 0;
		hardwarePowerRadio = 0;
		hardwarePowerScreen = 0;
		hardwarePowerSensor = 0;
		hardwarePowerWifi = 0;
	}

	void showGraph()
	{
		int noOfItem = 0;

		Dialog dialog = new Dialog(getActivity());
		// The title bar has to be removed before setContentView, because requestWindowFeature must
		// come before any content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xaa000000));
		dialog.setContentView(R.layout.dialog_hardware_graph);
		dialog.setTitle("Hardware Usage Graph");

		linLayHardwareGraph = (LinearLayout) dialog.findViewById(R.id.lin_lay_dialog_hardware_graph);
		CategorySeries distributionSeries = new CategorySeries("Hardware Battery Usage");

		int[] colors   = new int[]{getActivity().getResources().getColor(R.color.GraphColor1),
								   getActivity().getResources().getColor(R.color.GraphColor2),
								   getActivity().getResources().getColor(R.color.GraphColor3),
								   getActivity().getResources().getColor(R.color.GraphColor4),
								   getActivity().getResources().getColor(R.color.GraphColor5),
								   getActivity().getResources().getColor(R.color.GraphColor6),
								   getActivity().getResources().getColor(R.color.GraphColor7),
								   };

		// Each nonzero component becomes a slice equal to its percentage of powerConsumeRate.
		// Example: screen 8 out of a total of 10 gives 80. noOfItem counts the slices so that the
		// renderers added below match them one to one.
		if(hardwarePowerBluetooth != 0) {
			distributionSeries.add("Bluetooth", (hardwarePowerBluetooth / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerGps != 0) {
			distributionSeries.add("GPS", (hardwarePowerGps / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerRadio != 0) {
			distributionSeries.add("Radio", (hardwarePowerRadio / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerScreen != 0) {
			distributionSeries.add("Screen", (hardwarePowerScreen / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerWifi != 0) {
			distributionSeries.add("Wi-Fi", (hardwarePowerWifi / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerSensor != 0) {
			distributionSeries.add("Sensors", (hardwarePowerSensor / powerConsumeRate) * 100);
			noOfItem++;
		}
		if(hardwarePowerCpu != 0) {
			distributionSeries.add("CPU", (hardwarePowerCpu / powerConsumeRate) * 100);
			noOfItem++;
		}

		Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "ds_digital/DS-DIGIB.TTF");

		final DefaultRenderer mRenderer = new DefaultRenderer();

		// One renderer per slice, in slice order. At most seven slices can be added, one per
		// component, so colors[i] always stays within the seven-entry palette.
		for(int i=0; i<noOfItem; i++){
			SimpleSeriesRenderer simpleSeriesRenderer = new SimpleSeriesRenderer();
			simpleSeriesRenderer.setColor(colors[i]);
			simpleSeriesRenderer.setDisplayChartValues(true);
			simpleSeriesRenderer.setChartValuesFormat(NumberFormat.getInstance(Locale.ENGLISH));
			mRenderer.addSeriesRenderer(simpleSeriesRenderer);
		}

		mRenderer.setPanEnabled(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setShowLabels(true);
		mRenderer.setLabelsTextSize(getActivity().getResources().getDimension(R.dimen.hardware_graph_labels_text_size));
		mRenderer.setTextTypeface(mTypeface);
		mRenderer.setLegendTextSize(getActivity().getResources().getDimension(R.dimen.hardware_graph_legend_text_size));
		mRenderer.setDisplayValues(true);

		// The dialog is new on every call, so the chart is added to a fresh layout each time the
		// graph is opened.
		GraphicalView mChartView = ChartFactory.getPieChartView(getActivity(), distributionSeries, mRenderer);
		linLayHardwareGraph.addView(mChartView);

		dialog.show();
	}

	@Override
	public void onClick(View view) {
		// The click sound plays before either action runs.
		PlaySound.playClickSound(getActivity());
		if(view == imageRefresh) {
			try {
				// The fields and the shared total are zeroed before recomputing, so components
				// that are now off drop out. The PowerProfile created earlier is reused, and an
				// exception here leaves the previous adapter in place.
				initVariables();
				powerConsumeRate = 0.0;

				mHardwareDet = processHardwareUsage(getActivity());
				mHardwareAdapter = new AdapterHardwareList(mHardwareDet	, getActivity());
				mHardwareList.setAdapter(mHardwareAdapter);
			} catch (Exception e) {
			}
		}
		else if(view == imageShowHardwareGraph)
		{
			showGraph();
		}
	}
}
