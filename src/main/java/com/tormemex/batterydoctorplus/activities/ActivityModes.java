/*
 * Shows the details of one power mode, named by the launching intent, as four lists of rows:
 * network, screen, general and schedule. onCreate sets the orientation by screen size and opens
 * the "prefs" preferences. It then fills the lists through showModeDet, clears the row flags and
 * builds the action bar with the icon that showModeDet chose. Tapping a row toggles its
 * description and resizes the row and its list. Apply copies the static local flag arrays into
 * preferences, saves the mode name, finishes, and reports the mode's index to the fragment that
 * newInstance stored.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ActivityModes extends ActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set only by newInstance, and kept static so it outlives the calling code. The cast throws
	 * ClassCastException if the fragment does not implement OnModeSelected. onClick calls it for
	 * any non-Normal mode whose name is in modeNames.
	 */
	private static OnModeSelected onModeSelected;

	/**
	 * Overwritten in onCreate from the "modeName" extra. That extra must be present, because
	 * showModeDet and onClick call startsWith on this value.
	 */
	public static String modeName = "Normal";
	/**
	 * Only these indices are read, all in onClick: network 0 to 2 for Wi-Fi, mobile data and
	 * Bluetooth; screen 0 to 1 for brightness and timeout; general 0; schedule 0. A value of 1
	 * saves true and any other value saves false.
	 */
	public static int localNetwork[] = new int[5];
	public static int localScreen[] = new int[5];
	public static int localGeneral[] = new int[5];
	public static int localSchedule[] = new int[5];

	/**
	 * Expanded state of each row, with 0 for collapsed and 1 for expanded, indexed by row
	 * position. onItemClick therefore needs every list to have at most five rows.
	 */
	public static int visibilityInfoScreen[] = new int[5];
	public static int visibilityInfoNetwork[] = new int[5];
	public static int visibilityInfoGeneral[] = new int[5];
	public static int visibilityInfoSchedule[] = new int[5];

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private Button buttonSettings, buttonApply;
	/**
	 * Each row label is its text, four spaces, and then "Allowed" or "Not". Of the three data
	 * lists, only the General Power Saving one marks Bluetooth as "Not".
	 */
	private String allowed = "    " + "Allowed";
	private String notAllowed = "    " + "Not";
	private String modeScreen[] = { "Screen Brightness" + allowed,
			"Screen Timeout" + allowed };

	private String modeGeneral[] = { "Low Battery Settings" + allowed };
	private String modeSchedule[] = { "Night Schedule" + notAllowed };
	private String modeDataPowerSaving[] = { "Wi-Fi" + allowed,
			"Mobile Data" + allowed, "Bluetooth" + notAllowed };
	private String modeDataIntelligent[] = { "Wi-Fi" + allowed,
			"Mobile Data" + allowed, "Bluetooth" + allowed };
	private String modeDataAdvanced[] = { "Wi-Fi" + allowed,
			"Mobile Data" + allowed, "Bluetooth" + allowed };

	/**
	 * This indexes modeIcons. It is static and only showModeDet sets it, to 0 for "Normal" or any
	 * other name that matches no branch.
	 */
	static int modeNamePos = 0;
	private ListView listView;
	/**
	 * Pixel amounts used for the screen and general rows. Expanding adds 60 to the row and the
	 * list and 80 to the row's inner layout; collapsing removes the same amounts.
	 */
	private int increasedheightSmall = 60;
	private int decreasedHeightSmall = -60;
	/**
	 * Order must match modeIcons and the positions 0 to 3 that showModeDet assigns. onClick
	 * reports the index found in this array.
	 */
	String modeNames[] = { "Normal", "General Power Saving", "Intelligent",
			"Advanced Mode" };

	int modeIcons[] = { R.drawable.normal, R.drawable.general_power_saving,
			R.drawable.intelligent, R.drawable.advanced_mode };

	/**
	 * Stores the fragment as the static callback, then builds an intent carrying the mode name
	 * under "modeName", the key onCreate reads.
	 */
	public static Intent newInstance(Activity activity, String modeName,
			Fragment fragment) {
		onModeSelected = (OnModeSelected) fragment;

		Intent intent = new Intent(activity, ActivityModes.class);
		intent.putExtra("modeName", modeName);
		return intent;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Large screens are locked to landscape and normal or small screens to portrait. Any other
		// size class keeps the default orientation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// Both branches open the same "prefs" file. MODE_MULTI_PROCESS is used only from API 11
		// onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			prefs = getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		} else {
			prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		}
		// A single editor serves the whole activity, shared by the tutorial dialog and Apply. Each
		// commit writes every put made on it so far.
		prefsEditor = prefs.edit();
		modeName = getIntent().getStringExtra("modeName");
		setContentView(R.layout.activity_mode_activity);

		// Must follow setContentView, since it looks up the list views, and precede
		// setActionBarItem, which reads the modeNamePos it sets.
		showModeDet();
		buttonSettings = (Button) findViewById(R.id.button_settings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlaySound.playClickSound(getApplicationContext());
				Intent i = new Intent(ActivityModes.this,
						ActivitySettings.class);
				// Sent under "mode_name", not the "modeName" key this activity reads.
				i.putExtra("mode_name", modeName);
				startActivity(i);
			}

		});
		buttonApply = (Button) findViewById(R.id.button_apply);
		buttonApply.setOnClickListener(this);

		// The flag arrays are static and keep their values from an earlier instance, so every row
		// starts collapsed here. The bound 5 matches the array length.
		for (int j = 0; j < 5; j++) {

			ActivityModes.visibilityInfoNetwork[j] = 0;
			ActivityModes.visibilityInfoScreen[j] = 0;
			ActivityModes.visibilityInfoGeneral[j] = 0;
			ActivityModes.visibilityInfoSchedule[j] = 0;

		}

		setActionBarItem();

		// The default of true shows the tutorial on first launch.
		if (prefs.getBoolean("show_tutorials", true)) {
			showTutorials();
		}

	}

	/**
	 * Shows four tutorial pages in one dialog. Each click replaces the button's listener with the
	 * handler for the next page, so the pages advance strictly in order. The dialog cannot be
	 * cancelled, so only Ok closes it. The last page reveals a checkbox, and Ok saves
	 * show_tutorials as the opposite of that box.
	 */
	void showTutorials() {
		final Dialog tutorialDialog = new Dialog(this);
		tutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tutorialDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		tutorialDialog.setContentView(R.layout.dialog_tutorial);
		tutorialDialog.setCancelable(false);
		final TextView content = (TextView) tutorialDialog
				.findViewById(R.id.tutorial_content);
		final TextView button = (TextView) tutorialDialog
				.findViewById(R.id.tutorial_button);
		content.setText(getResources().getString(R.string.tutorial_text_one));
		button.setText("Next");
		// Each click advances to the next tutorial page
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content.setText(getResources().getString(
						R.string.tutorial_text_two));
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						content.setText(getResources().getString(
								R.string.tutorial_text_three));
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								content.setText(getResources().getString(
										R.string.tutorial_text_four));
								button.setText("Ok");
								final CheckBox rb = (CheckBox) tutorialDialog
										.findViewById(R.id.rb_tutorial_dialog);
								rb.setVisibility(View.VISIBLE);
								button.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										tutorialDialog.dismiss();
										if (rb.isChecked()) {
											prefsEditor.putBoolean(
													"show_tutorials", false);
										} else {
											prefsEditor.putBoolean(
													"show_tutorials", true);
										}
										prefsEditor.commit();
									}
								});
							}
						});
					}
				});
			}
		});
		tutorialDialog.show();
	}

	/**
	 * Replaces the title with a custom TextView of the mode name. The logo is
	 * modeIcons[modeNamePos], so "Intelligent" gives position 2 and the intelligent drawable.
	 */
	void setActionBarItem() {
		ActionBar.LayoutParams params;
		TextView actionBarView = new TextView(this);
		actionBarView.setText(modeName);
		actionBarView.setGravity(Gravity.CENTER_VERTICAL);
		actionBarView.setTextSize(20);
		actionBarView.setPadding(20, 0, 0, 0);
		actionBarView
				.setTextColor(getResources().getColor(R.color.Modecolor));
		params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 0, 0, 0);
		getSupportActionBar().setCustomView(actionBarView, params);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setLogo(
				getResources().getDrawable(modeIcons[modeNamePos]));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.header));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Prefix matching lets names with extra text still match. "Normal" matches no branch, so its
	 * lists stay empty and modeNamePos stays 0.
	 */
	private void showModeDet() {
		// Resetting first stops a static value left by an earlier mode from picking the wrong
		// icon.
		modeNamePos = 0;
		if (modeName.startsWith("General Power Saving")) {

			showPowerSavingModeDet();

			modeNamePos = 1;

		} else if (modeName.startsWith("Intelligent")) {
			showIntelligentModeDet();

			modeNamePos = 2;

		}

		else if (modeName.startsWith("Advanced Mode")) {
			showAdvancedModeDet();

			modeNamePos = 3;

		}

	}

	/**
	 * Gives each of the four lists an adapter over its label array and makes this activity the
	 * click listener. The listView field ends up pointing at the schedule list.
	 */
	private void showPowerSavingModeDet() {

		listView = (ListView) findViewById(R.id.list_mode_activity_data_policy);
		AdapterImageArray networkAdapter = new AdapterImageArray(this,
				modeDataPowerSaving);
		listView.setAdapter(networkAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_screen_control);
		AdapterImageArray screenAdapter = new AdapterImageArray(this,
				modeScreen);
		listView.setAdapter(screenAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_general_control);
		AdapterImageArray generalAdapter = new AdapterImageArray(this,
				modeGeneral);
		listView.setAdapter(generalAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_schedule_control);
		AdapterImageArray scheduleAdapter = new AdapterImageArray(this,
				modeSchedule);
		listView.setAdapter(scheduleAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Same wiring as the power-saving case, except that the network list allows Bluetooth.
	 */
	private void showIntelligentModeDet() {

		listView = (ListView) findViewById(R.id.list_mode_activity_data_policy);
		AdapterImageArray networkAdapter = new AdapterImageArray(this,
				modeDataIntelligent);
		listView.setAdapter(networkAdapter);
		listView.setOnItemClickListener(this);
		listView = (ListView) findViewById(R.id.list_mode_activity_screen_control);
		AdapterImageArray screenAdapter = new AdapterImageArray(this,
				modeScreen);
		listView.setAdapter(screenAdapter);
		listView.setOnItemClickListener(this);
		listView = (ListView) findViewById(R.id.list_mode_activity_general_control);
		AdapterImageArray generalAdapter = new AdapterImageArray(this,
				modeGeneral);
		listView.setAdapter(generalAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_schedule_control);
		AdapterImageArray scheduleAdapter = new AdapterImageArray(this,
				modeSchedule);
		listView.setAdapter(scheduleAdapter);
		listView.setOnItemClickListener(this);

	}

	/**
	 * Same wiring as the intelligent case, with its own network label array.
	 */
	private void showAdvancedModeDet() {

		listView = (ListView) findViewById(R.id.list_mode_activity_data_policy);
		AdapterImageArray networkAdapter = new AdapterImageArray(this,
				modeDataAdvanced);
		listView.setAdapter(networkAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_screen_control);
		AdapterImageArray screenAdapter = new AdapterImageArray(this,
				modeScreen);
		listView.setAdapter(screenAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_general_control);
		AdapterImageArray generalAdapter = new AdapterImageArray(this,
				modeGeneral);
		listView.setAdapter(generalAdapter);
		listView.setOnItemClickListener(this);

		listView = (ListView) findViewById(R.id.list_mode_activity_schedule_control);
		AdapterImageArray scheduleAdapter = new AdapterImageArray(this,
				modeSchedule);
		listView.setAdapter(scheduleAdapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		PlaySound.playClickSound(getApplicationContext());
		// For a mode whose name starts with "Normal", Apply saves nothing and the activity stays
		// open.
		if (!modeName.startsWith("Normal")) {
			if (localNetwork[0] == 1)
				prefsEditor.putBoolean("advanced_wifi", true);
			else
				prefsEditor.putBoolean("advanced_wifi", false);
			if (localNetwork[1] == 1)
				prefsEditor.putBoolean("advanced_mobile_data", true);
			else
				prefsEditor.putBoolean("advanced_mobile_data", false);
			if (localNetwork[2] == 1)
				prefsEditor.putBoolean("advanced_bluetooth", true);
			else
				prefsEditor.putBoolean("advanced_bluetooth", false);
			if (localScreen[0] == 1)
				prefsEditor.putBoolean("advanced_brightness", true);
			else
				prefsEditor.putBoolean("advanced_brightness", false);
			if (localScreen[1] == 1)
				prefsEditor.putBoolean("advanced_screen_timeout", true);
			else
				prefsEditor.putBoolean("advanced_screen_timeout", false);
			if (localGeneral[0] == 1)
				prefsEditor.putBoolean("advanced_low_battery_settings", true);
			else
				prefsEditor.putBoolean("advanced_low_battery_settings", false);
			if (localSchedule[0] == 1)
				prefsEditor.putBoolean("advanced_night_schedule", true);
			else
				prefsEditor.putBoolean("advanced_night_schedule", false);
			// Saved together with the flags in one commit, so the mode name and its settings are
			// written at the same time.
			prefsEditor.putString("selected_modename", modeName);
			prefsEditor.commit();
			Log.d("DB MODE NAme", modeName + "  "
					+ prefs.getString("selected_modename", "abc"));
			// finish only schedules closing, so the callback below still runs. Matching here is
			// exact, unlike the prefix match in showModeDet, so a name with extra text sends no
			// callback.
			finish();
			for (int i = 0; i < modeNames.length; i++) {
				if (modeNames[i].contentEquals(modeName)) {
					onModeSelected.selectedMode(i);
				}
			}

		}

	}

	/**
	 * Adds increasedHt to the current laid-out height of the child at pos and to the parent's own
	 * height. For example, a 100 pixel row in a 300 pixel list with +60 becomes 160 and 360. A
	 * negative value shrinks both by the same amount.
	 */
	public void showContentDet(ViewGroup parent, int pos, int increasedHt) {
		int height;
		ViewGroup.LayoutParams lp;

		height = parent.getChildAt(pos).getHeight();
		lp = parent.getChildAt(pos).getLayoutParams();
		lp.height = height + increasedHt;
		parent.getChildAt(pos).setLayoutParams(lp);
		height = parent.getHeight();
		lp = parent.getLayoutParams();
		lp.height = height + increasedHt;
		parent.setLayoutParams(lp);

	}

	/**
	 * Adds increasedHt to the view's current laid-out height. This only has effect once the view
	 * has been measured.
	 */
	void showLinearLayout(View view, int increasedHt) {
		int height;
		ViewGroup.LayoutParams lp;
		height = view.getHeight();
		lp = view.getLayoutParams();
		lp.height = height + increasedHt;
		view.setLayoutParams(lp);

	}

	/**
	 * Finds which list was tapped by comparing parent with each list view, then flips that list's
	 * flag for pos. Expanding sets the description text; collapsing clears it. Both paths resize
	 * the row's inner layout, the row and the list by equal and opposite amounts, so two taps
	 * restore the original sizes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		PlaySound.playClickSound(getApplicationContext());
		TextView t = (TextView) parent.getChildAt(pos).findViewById(
				R.id.tv_mode_contents);
		LinearLayout linearLayoutSecondContent = (LinearLayout) parent
				.getChildAt(pos).findViewById(
						R.id.linear_layout_mode_contents);

		ListView listViewNetwork = (ListView) findViewById(R.id.list_mode_activity_data_policy);
		ListView listViewScreen = (ListView) findViewById(R.id.list_mode_activity_screen_control);
		ListView listViewGeneral = (ListView) findViewById(R.id.list_mode_activity_general_control);
		ListView listViewSchedule = (ListView) findViewById(R.id.list_mode_activity_schedule_control);

		// Toggle the description of the clicked item and resize the row and its list
		if (parent == listViewNetwork) {
			if (visibilityInfoNetwork[pos] == 0) {
				t.setVisibility(View.VISIBLE);
				visibilityInfoNetwork[pos] = 1;

				if (pos == 0) {

					t.setText(getResources().getString(R.string.des_wifi));
				} else if (pos == 1) {
					t.setText(getResources().getString(R.string.des_mobiledata));
				} else if (pos == 2) {
					t.setText(getResources().getString(R.string.des_bluetooth));
				}

				// The network amounts come from dimension resources and are cast to int. Because
				// the cast truncates toward zero, 40.6 gives +40 when expanding and -40 when
				// collapsing, and the sizes stay balanced.
				showLinearLayout(
						linearLayoutSecondContent,
						(int) getResources()
								.getDimension(
										R.dimen.mode_activity_network_parent_increased_height));
				showContentDet(
						parent,
						pos,
						(int) getResources()
								.getDimension(
										R.dimen.mode_activity_network_increased_height));

			} else {
				// INVISIBLE keeps the text's space in the layout; the height is reduced by the
				// calls below.
				t.setVisibility(View.INVISIBLE);
				visibilityInfoNetwork[pos] = 0;
				t.setText("");
				showLinearLayout(
						linearLayoutSecondContent,
						(int) -getResources()
								.getDimension(
										R.dimen.mode_activity_network_parent_increased_height));
				showContentDet(
						parent,
						pos,
						(int) -getResources()
								.getDimension(
										R.dimen.mode_activity_network_increased_height));

			}
		}
		if (parent == listViewScreen) {
			if (visibilityInfoScreen[pos] == 0) {
				t.setVisibility(View.VISIBLE);
				visibilityInfoScreen[pos] = 1;
				if (pos == 0) {
					t.setText(getResources().getString(R.string.des_brightness));
				} else if (pos == 1) {
					t.setText(getResources().getString(R.string.des_timeout));
				}
				showLinearLayout(linearLayoutSecondContent,
						increasedheightSmall + 20);
				showContentDet(parent, pos, increasedheightSmall);

			} else {
				t.setVisibility(View.INVISIBLE);
				visibilityInfoScreen[pos] = 0;
				t.setText("");
				showLinearLayout(linearLayoutSecondContent,
						decreasedHeightSmall - 20);
				showContentDet(parent, pos, decreasedHeightSmall);
			}
		}
		if (parent == listViewGeneral) {
			if (visibilityInfoGeneral[pos] == 0) {
				t.setVisibility(View.VISIBLE);
				visibilityInfoGeneral[pos] = 1;
				if (pos == 0) {
					t.setText(getResources().getString(R.string.des_low_bat_set));
				}
				showLinearLayout(linearLayoutSecondContent,
						increasedheightSmall + 20);
				showContentDet(parent, pos, increasedheightSmall);

			} else {
				t.setVisibility(View.INVISIBLE);
				visibilityInfoGeneral[pos] = 0;
				t.setText("");
				showLinearLayout(linearLayoutSecondContent,
						decreasedHeightSmall - 20);
				showContentDet(parent, pos, decreasedHeightSmall);
			}
		}
		if (parent == listViewSchedule) {
			if (visibilityInfoSchedule[pos] == 0) {
				t.setVisibility(View.VISIBLE);
				visibilityInfoSchedule[pos] = 1;
				if (pos == 0) {
					t.setText(getResources().getString(
							R.string.des_night_schedule));
				}

				// The schedule row uses fixed amounts: 160 for the inner layout and 140 for the
				// row and the list.
				showLinearLayout(linearLayoutSecondContent, 160);
				showContentDet(parent, pos, 140);
			} else {
				t.setVisibility(View.INVISIBLE);
				visibilityInfoSchedule[pos] = 0;
				t.setText("");
				showLinearLayout(linearLayoutSecondContent, -160);
				showContentDet(parent, pos, -140);
			}
		}

	}

}
