/*
 * Edits one power mode's settings and saves them to shared preferences under keys that end with
 * the mode name passed in the "mode_name" intent extra. The settings are a low battery level, a
 * screen timeout, a screen brightness and a night schedule start and end time. onCreate loads the
 * stored values into fields and shows them on three seek bars, and onResume copies the stored
 * times into two time pickers. Moving a seek bar updates the matching field and its label. Apply
 * reads the pickers, writes every field in one commit and closes the screen, while Cancel closes
 * it without saving.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v7.app.ActionBar.LayoutParams;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tormemex.batterydoctorplus.R;

/**
 * Listens to its own seek bars and buttons, so the handlers tell sources apart by comparing the
 * views with the fields.
 */
public class ActivitySettings extends ActionBarActivity implements
		OnSeekBarChangeListener, OnClickListener {
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	SeekBar sBarLowBat, sBarScreenTimeOut, sBarBrightness;
	Button btnApply, btnCancel;
	TextView tvLowBat, tvScreenTimeOut, tvBrightness;
	TimePicker timePickerStartTime, timePickerEndTime;
	TextView tvStartTimePicker;
	boolean visibilityStartTimePicker = false;

	/**
	 * Working copies of the settings. They start from preferences, change as seek bars move and
	 * are written back only on Apply.
	 */
	int startHour, startMin, endHour, endMin, brightVal, screenTimeout,
			lowBattery;

	String mode;
	/**
	 * Order matters: getModeVal returns an index into this array that is also used for modeIcons,
	 * so both arrays must stay aligned.
	 */
	String[] modeNames = { "Normal", "General Power Saving", "Intelligent",
			"Advanced Mode" };
	int[] modeIcons = { R.drawable.normal, R.drawable.general_power_saving,
			R.drawable.intelligent, R.drawable.advanced_mode };
	int MODE_VALUE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Force Landscape for Tablets
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The mask keeps only the screen size class, so large screens lock to sensor landscape.
		// Normal and small screens lock to sensor portrait, and any other size keeps its default
		// orientation.
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Force Portrait For Mobiles
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_settings);
		// From Honeycomb on, multi-process mode is requested so a process other than this one can
		// read fresh values after a commit.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			prefs = getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		} else {
			prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		}

		// One editor is kept for the whole activity and committed only in onClick.
		prefsEditor = prefs.edit();
		// Must be read before initValues and initActionBar, since both use mode: one builds
		// preference keys from it, the other builds the title and icon.
		mode = getIntent().getStringExtra("mode_name");
		initValues();
		initActionBar();
		sBarLowBat = (SeekBar) findViewById(R.id.sBar_low_battery);
		sBarLowBat.setProgress(lowBattery);
		sBarLowBat.setOnSeekBarChangeListener(this);
		tvLowBat = (TextView) findViewById(R.id.tv_low_bat);
		tvLowBat.setText("" + lowBattery);

		sBarScreenTimeOut = (SeekBar) findViewById(R.id.sBar_screen_timeout);
		// The timeout is held in milliseconds but the bar works in seconds, so the default 15000
		// shows as progress 15 and "15  Secs".
		sBarScreenTimeOut.setProgress(screenTimeout / 1000);
		sBarScreenTimeOut.setOnSeekBarChangeListener(this);
		tvScreenTimeOut = (TextView) findViewById(R.id.tv_screen_timeout);
		tvScreenTimeOut.setText((screenTimeout / 1000) + "" + "  Secs");

		sBarBrightness = (SeekBar) findViewById(R.id.sBar_brightness);
		sBarBrightness.setProgress(brightVal);
		sBarBrightness.setOnSeekBarChangeListener(this);
		tvBrightness = (TextView) findViewById(R.id.tv_brightness);
		// Brightness is stored on the 0 to 255 system scale and shown as a whole percentage, so
		// 128 shows as 50.
		tvBrightness.setText("" + (brightVal * 100) / 255);

		timePickerStartTime = (TimePicker) findViewById(R.id.timepicker_start_time);
		timePickerEndTime = (TimePicker) findViewById(R.id.timepicker_end_time);

		timePickerStartTime.setIs24HourView(true);
		timePickerEndTime.setIs24HourView(true);

		// Blocks the pickers' child views from taking focus.
		timePickerStartTime
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		timePickerEndTime
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		timePickerEndTime.setEnabled(true);
		tvStartTimePicker = (TextView) findViewById(R.id.tv_start_time_picker);

		btnApply = (Button) findViewById(R.id.button_apply_set);
		btnApply.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.button_cancel_set);
		btnCancel.setOnClickListener(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(ActivitySettings.this);
	}

	/**
	 * Scans the four names in order and returns the index of the first equal one, so "Intelligent"
	 * gives 2.
	 */
	int getModeVal(String mode) {
		int i;
		for (i = 0; i < 4; i++) {
			if (mode.equals(modeNames[i]))
				break;
		}
		return i;
	}

	// True when start and end times are the same
	boolean checkTimePickers() {
		// Apply refuses to save when this is true, because start and end must differ.
		return (timePickerEndTime.getCurrentHour() == timePickerStartTime
				.getCurrentHour())
				&& (timePickerEndTime.getCurrentMinute() == timePickerStartTime
						.getCurrentMinute());
	}

	private void initActionBar() {
		TextView tv = new TextView(this);
		tv.setText(mode + " > Settings");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(20);
		tv.setPadding(20, 0, 0, 0);
		tv.setTextColor(getResources().getColor(R.color.Modecolor));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(15, 0, 0, 0);

		// A custom title view is used in place of the normal title, which is hidden below, with
		// the logo chosen by the mode index.
		getSupportActionBar().setCustomView(tv, lp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setLogo(
				getResources().getDrawable(modeIcons[getModeVal(mode)]));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.header));
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(ActivitySettings.this,
				"YOUR_FLURRY_API_KEY");
		Toast.makeText(ActivitySettings.this,
				"Original Settings will be affected only if an optimization mode is selected",
				Toast.LENGTH_SHORT).show();

	}

	void initValues() {
		// Every key gets the mode name appended, so each mode keeps its own values. Without stored
		// values, the schedule is 0:00 to 6:00, the timeout is 15000 ms and the low battery level
		// is 20.
		startHour = prefs.getInt("setting_start_hour" + mode, 0);
		startMin = prefs.getInt("setting_start_min" + mode, 0);
		endHour = prefs.getInt("setting_end_hour" + mode, 6);
		endMin = prefs.getInt("setting_end_min" + mode, 0);
		// With no stored brightness, the current system brightness is used.
		brightVal = prefs.getInt("setting_brightness_value" + mode,
				getScreenBrightness());

		screenTimeout = prefs.getInt("setting_screen_timeout" + mode, 15000);
		lowBattery = prefs.getInt("setting_low_battery" + mode, 20);

	}

	void applyFontRecursively(ViewGroup mLinearLayout, Integer fontStyle) {
		fontStyle = android.R.color.white;
		// Descends into nested view groups and sets the text color on each TextView it reaches.
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			View view = mLinearLayout.getChildAt(i);
			if (view instanceof ViewGroup) {
				applyFontRecursively((ViewGroup) view, fontStyle);
			} else {
				if (view != null && view instanceof TextView) {
					((TextView) view).setTextColor(fontStyle);
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreate has found the pickers. Because the fields change only on Apply,
		// coming back to this screen resets the pickers to the loaded times.
		initStartTimePicker();
		initEndTimePicker();
	}

	void initStartTimePicker() {
		timePickerStartTime.setCurrentHour(startHour);
		timePickerStartTime.setCurrentMinute(startMin);
	}

	void initEndTimePicker() {
		timePickerEndTime.setCurrentHour(endHour);
		timePickerEndTime.setCurrentMinute(endMin);
	}

	void getNightScheduleStartTime() {
		// Pulls the picker values into the fields just before they are saved.
		startHour = timePickerStartTime.getCurrentHour();
		startMin = timePickerStartTime.getCurrentMinute();
		Log.d("start1", "" + startHour);
	}

	void getNightScheduleEndTime() {
		endHour = timePickerEndTime.getCurrentHour();
		endMin = timePickerEndTime.getCurrentMinute();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar.equals(sBarLowBat)) {
			lowBattery = progress;
			tvLowBat.setText("" + progress);

		}
		// Changing the timeout bar also sets ServiceActiveMode.flagLowBattery.
		if (seekBar.equals(sBarScreenTimeOut)) {
			ServiceActiveMode.flagLowBattery = true;
			// The timeout is clamped to at least 15 seconds, so progress 5 becomes 15, stored as
			// 15000 ms and shown as "15 Secs".
			if (progress < 15)
				progress = 15;
			screenTimeout = progress * 1000;
			tvScreenTimeOut.setText(progress + " " + "Secs");

		}
		if (seekBar.equals(sBarBrightness)) {
			// Brightness never drops below 1, so the bar at 0 still stores 1 and shows 0 percent.
			if (progress < 1)
				progress = 1;
			brightVal = progress;
			tvBrightness.setText(""
					+ ((progress * 100) / 255));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View view) {
		if (view == btnApply) {
			PlaySound.playClickSound(getApplicationContext());
			// Saves only when start and end times differ. Otherwise a toast is shown and the
			// screen stays open.
			if (!checkTimePickers()) {
				getNightScheduleStartTime();
				getNightScheduleEndTime();
				prefsEditor.putInt("setting_start_hour" + mode, startHour);
				prefsEditor.putInt("setting_start_min" + mode, startMin);
				prefsEditor.putInt("setting_end_hour" + mode, endHour);
				prefsEditor.putInt("setting_end_min" + mode, endMin);
				prefsEditor
						.putInt("setting_brightness_value" + mode, brightVal);

				prefsEditor.putInt("setting_screen_timeout" + mode,
						screenTimeout);
				prefsEditor.putInt("setting_low_battery" + mode, lowBattery);
				// commit writes synchronously, so the values are stored before finish returns to
				// the previous screen.
				prefsEditor.commit();
				finish();
			} else {
				Toast.makeText(ActivitySettings.this,
						"Select different times", Toast.LENGTH_SHORT).show();
			}

		} else if (view == btnCancel) {
			PlaySound.playClickSound(getApplicationContext());
			finish();
		}
	}

	int getScreenTimeOut() {
		// Holds the system screen-off timeout in milliseconds, falling back to 30000 when the
		// setting is not found.
		int timeOut = 30000;
		try {
			timeOut = Settings.System.getInt(getContentResolver(),
					"screen_off_timeout");
		} catch (SettingNotFoundException e) {

		}
		return timeOut;
	}

	int getScreenBrightness() {
		// Falls back to full brightness, 255, when the system setting is not found.
		int brightnessVal = 255;

		try {
			brightnessVal = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}

		return brightnessVal;
	}
}
