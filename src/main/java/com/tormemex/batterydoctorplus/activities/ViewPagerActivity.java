/*
 * Shows the six battery screens as swipeable pages in a ViewPager built in code, and keeps the
 * base activity's sliding menu in step with it. ColorPagerAdapter fixes the page order. The page
 * listener uses the same index to pick the action bar title and colour, and passes the new and
 * previous index to the menu list's changeBackgrounds, with previousPos holding the old page. Menu
 * selections come back through changeFragments, which jumps the pager without animation. Each
 * start and stop also opens and closes an analytics session, and startup may open the app rater.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.appraterlibrary.activity.AppRaterActivity;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class ViewPagerActivity extends BaseActivity {

	
	ViewPager vp;
	/**
	 * Titles and colours are indexed by page position, so their order must match the order in
	 * which ColorPagerAdapter adds pages.
	 */
	String[] actionBarTitle = { "Usage", "Modes", "Hardware Usage", "Details",
			"Power Usage", "Functions" };
	int[] actionBarNameColors = { R.color.ChargingDetTextView,
			R.color.Modecolor, R.color.hardwareUsageColor,
			R.color.detailsColor, R.color.powerUsageColor,R.color.tipsColor };
	/**
	 * Page that was shown before the latest selection; it starts at the first page.
	 */
	private int previousPos=0;
	public ViewPagerActivity() {
		// Passes the app name string resource to BaseActivity.
		super(R.string.app_name);
	}
	@Override
	public void changeFragments(int position) {
		super.changeFragments(position);
		// Passing false jumps to the page without smooth scrolling; when the page actually
		// changes, onPageSelected then updates the title and the menu.
		vp.setCurrentItem(position, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vp = new ViewPager(this);
		// FragmentPagerAdapter tags its fragments with the container id, so the pager needs an id
		// that stays fixed across recreation.
		vp.setId("VP".hashCode());
		vp.setAdapter(new ColorPagerAdapter(getSupportFragmentManager()));
		setContentView(vp);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				PlaySound.playClickSound(getApplicationContext());
				// the menu can only be swiped open from the first page
				switch(position){
				case 0:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					break;
				default:
					getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}
				((SampleListFragment)mFrag).changeBackgrounds(position,previousPos);
				// The action bar's custom view must be a TextView, or this cast throws.
				TextView tv = (TextView) getSupportActionBar().getCustomView();
				tv.setText(actionBarTitle[position]);
				tv.setTextColor(getResources().getColor(
						actionBarNameColors[position]));
				// This is updated last, so changeBackgrounds above received the page being left.
				previousPos=position;
			}

		});
		vp.setCurrentItem(0);
		
		SlidingMenu sm = getSlidingMenu();
		// A scroll scale of 0 keeps the menu from moving sideways with the content; the canvas
		// transformer instead raises it from below as it opens.
		sm.setBehindScrollScale(0.00f);
		sm.setBackgroundColor(getResources().getColor(R.color.BackgroundColor));
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				canvas.translate(0,
						canvas.getHeight()
								* (1 - interp.getInterpolation(percentOpen)));
			}
		});
		// Full-screen touch matches the first page, where the pager starts.
		getSlidingMenu().setSlidingEnabled(true);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		showAppRater();

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	/**
	 * Same rule as the tablet screen: when online and app_enter_count has reached app_rater_count
	 * (default 3), it raises the threshold by 5 and then opens the rater.
	 */
	private void showAppRater() {
		SharedPreferences prefs = getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();

		if (isOnline(this))
			if ((prefs.getInt("app_enter_count", 0) >= prefs.getInt(
					"app_rater_count", 3))) {
				prefEditor.putInt("app_rater_count",
						prefs.getInt("app_rater_count", 3) + 5);
				prefEditor.commit();
				Intent mIntent = new Intent(this, AppRaterActivity.class);
				mIntent.putExtra("package_name", getPackageName());
				startActivity(mIntent);
			}
	}

	private boolean isOnline(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null active network counts as offline, and a network still connecting counts as
		// online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * All six fragments are created once in the constructor, and getItem returns those same
	 * instances. FragmentPagerAdapter asks for a position only when it has not already added a
	 * fragment for it.
	 */
	public class ColorPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public ColorPagerAdapter(FragmentManager fm) {
			super(fm);

			fragmentBatteryUsage = new FragmentBatteryUsage();
			fragmentHardwareUsage = new FragmentHardwareUsage();
			fragmentBatteryOptimizationModes = new FragmentBatteryOptimizationModes();
			fragmentBatteryDetails = new FragmentBatteryDetails();
			fragmentBatteryConsumption = new FragmentBatteryConsumption();
			fragmentBatteryTips = new FragmentBatteryTips();
			// The order of these adds sets pages 0 to 5: usage, modes, hardware, details,
			// consumption, tips.
			mFragments.add(fragmentBatteryUsage);
			mFragments.add(fragmentBatteryOptimizationModes);
			mFragments.add(fragmentHardwareUsage);
			mFragments.add(fragmentBatteryDetails);
			mFragments.add(fragmentBatteryConsumption);
			mFragments.add(fragmentBatteryTips);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

	}
	/**
	 * The same cubic ease-out as on the tablet screen: t = 0.25 gives (-0.75)^3+1 = 0.578125.
	 */
	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t + 1;
		}
	};

}
