package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base screen with a sliding side menu. Subclasses pass the title resource.
 */
public class BaseActivity extends SlidingFragmentActivity {

	protected ListFragment mFrag;
	private int mTitleRes;
	/**
	 * Parallel arrays: title i is drawn in colour i. Only index 0 is used here.
	 */
	String actionBarTitle[] = { "Usage", "Modes", "Hardware Usage", "Details",
			"Power Usage", "Tips" };

	int actionBarNameColors[] = { R.color.ChargingDetTextView,
			R.color.Modecolor, R.color.hardwareUsageColor, R.color.detailsColor, R.color.powerUsageColor, R.color.tipsColor,
			};

	FragmentBatteryUsage fragmentBatteryUsage;
	FragmentBatteryOptimizationModes fragmentBatteryOptimizationModes;
	FragmentHardwareUsage fragmentHardwareUsage;
	FragmentBatteryDetails fragmentBatteryDetails;
	FragmentBatteryConsumption fragmentBatteryConsumption;
	FragmentBatteryTips fragmentBatteryTips;
	
	
	
	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	public void changeFragments(int position) {
		
		// close the menu after clicking on a item
		toggle();

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the content layout has no menu_frame, the menu slides in behind it. Otherwise the
		// menu is already in the layout, so sliding is off and an empty view fills the behind
		// slot.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			// show home as up so we can toggle
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		setListFragment(savedInstanceState);
		
		initActionBar();
		
	}

	void setListFragment(Bundle savedInstanceState){
		setTitle(mTitleRes);
		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// After a restore the fragment manager has already re-added the menu fragment, so it is
		// looked up rather than added a second time.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new SampleListFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (ListFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
	}
	
	
	private void initActionBar() {

		TextView actionBarView;
		actionBarView = new TextView(this);

		actionBarView.setText(actionBarTitle[0]);
		actionBarView.setGravity(Gravity.CENTER_VERTICAL);
		actionBarView.setTextSize(20);
		actionBarView.setPadding(20, 0, 0, 0);
		actionBarView.setTextColor(getResources().getColor(
				actionBarNameColors[0]));

		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(15, 0, 0, 0);
		getSupportActionBar().setCustomView(actionBarView, layoutParams);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.navigation_btn));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.header));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The home button opens and closes the sliding menu and consumes the event.
		case android.R.id.home:
			PlaySound.playClickSound(getApplicationContext());
			toggle();
			return true;

		// There is no return here, so after toggling the sound the item still reaches the
		// superclass handler.
		case R.id.settings_app:
			changeAppSound(item);

		}

		return (super.onOptionsItemSelected(item));
	}

	/******************** APP's SOUND ********************************/

	/**
	 * This method is used to change app sound toggle button on optionmenu on
	 * the basis of value in the preferences
	 * 
	 * @param menuItem
	 *            refers to the sound toggle button in optionmenu
	 */
	void changeAppSound(MenuItem menuItem) {

		SharedPreferences prefs = getMyPrefrences(getApplicationContext());
		SharedPreferences.Editor prefEditor = prefs.edit();

		// If the key is missing, sound counts as on.
		if (prefs.getBoolean("app_sound", true)) {

			prefEditor.putBoolean("app_sound", false);
			menuItem.setIcon(getResources().getDrawable(R.drawable.sound_off));
		}

		else {

			prefEditor.putBoolean("app_sound", true);
			menuItem.setIcon(getResources().getDrawable(R.drawable.sound_on));

		}
		prefEditor.commit();
		PlaySound.playClickSound(getApplicationContext());
	}

	/**
	 * This method is used to get preferences
	 * 
	 * @param mContext
	 *            context of the application
	 * @return returns SharedPreferences object containing preferences of the
	 *         application
	 */
	private SharedPreferences getMyPrefrences(Context mContext) {

		SharedPreferences prefs;
		// MODE_MULTI_PROCESS is used only from Honeycomb on; older versions open the same "prefs"
		// file with MODE_PRIVATE.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			prefs = getSharedPreferences("prefs",
					Context.MODE_MULTI_PROCESS);
		} else {
			prefs = getSharedPreferences("prefs",
					Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * This method is used to set the icon of the app sound toggle button on
	 * the basis of value in the preferences
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sound icon is refreshed from the stored preference each time the menu is prepared.
		SharedPreferences prefs = getMyPrefrences(getApplicationContext());
		MenuItem soundSettings = menu
				.findItem(R.id.settings_app);

		if (prefs.getBoolean("app_sound", true)) {
			soundSettings
					.setIcon(getResources().getDrawable(R.drawable.sound_on));

		} else {
			soundSettings.setIcon(getResources()
					.getDrawable(R.drawable.sound_off));

		}
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}
