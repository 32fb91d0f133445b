/*
 * Hosts the battery screens in one content pane with a list menu either beside the content or
 * sliding behind it, and picks the arrangement from whether the inflated layout already has a
 * menu_frame pane. onCreate picks that mode, restores or creates the current screen, puts the list
 * menu into menu_frame and styles the SlidingMenu. After that, switchContent swaps screens and
 * closes the menu. mContent is shared by onCreate, switchContent and onSaveInstanceState, so the
 * screen being shown survives recreation. The options menu flips a sound flag in the "prefs"
 * preferences, and startup may open the app rater.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;

import com.appraterlibrary.activity.AppRaterActivity;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class TabletActivity extends SlidingFragmentActivity {
	private Fragment mContent;
	String[] actionBarTitle={"Usage","Modes","Hardware Usage","Details","Power Usage","Functions"};
	int[] actionBarNameColors={R.color.ChargingDetTextView,R.color.Modecolor,
			R.color.hardwareUsageColor,R.color.detailsColor,R.color.powerUsageColor,R.color.tipsColor};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.responsive_content_frame);
		// A layout without a menu_frame pane gets the menu as a view behind the content that can
		// be swiped open from anywhere on the screen.
		if(findViewById(R.id.menu_frame) == null)
		{
		setBehindContentView(R.layout.menu_frame);
		    getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			getSlidingMenu().setBackgroundColor(getResources().getColor(R.color.MenuBgColor));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			final View root = findViewById(R.id.content_frame);
			// the menu takes half of the content width once it is laid out
			root.post(new Runnable() {
				
				@Override
				public void run() {
					 getSlidingMenu().setBehindOffset(root.getWidth()*50/100);
				}
			});
			
		}
		else
		{
			// Here the layout already shows the menu pane, so an empty view goes behind the
			// content and both sliding and touch are switched off.
			View v = new View(this);
		    setBehindContentView(v);
		    getSlidingMenu().setSlidingEnabled(false);
		    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
		      ActionBar.LayoutParams.MATCH_PARENT);
		    
		    getSlidingMenu().setLayoutParams(layoutParams);
		    getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSlidingMenu().setBackgroundColor(getResources().getColor(R.color.MenuBgColor));
		}
		
		// A recreated activity gets back the screen that onSaveInstanceState kept; otherwise
		// position 0, the usage screen, the same default that getFragment uses for unknown
		// positions.
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		if (mContent == null)
			mContent = getFragment(0);

		// Both branches leave a content_frame in the view tree, so the current screen always goes
		// there.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();

		// The list menu is given bundleInt 0 whichever screen was restored above.
		Bundle args = new Bundle();
		args.putInt("bundleInt", 0);
		Fragment mFrag = new SampleListFragment();
		mFrag.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mFrag).commit();

		// customize the SlidingMenu
		
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBackgroundColor(getResources().getColor(R.color.BackgroundColor));
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
		// The behind view is pushed down by the part of its height not yet eased in, so at
		// percentOpen 0.5 it sits 0.125 of the height down and reaches 0 when fully open.
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			public void transformCanvas(Canvas canvas, float percentOpen) {
				canvas.translate(0, canvas.getHeight() * (1 - interp.getInterpolation(percentOpen)));
			}
		});
		initActionBar(0);
		showAppRater();
		
	}
	@Override
	protected void onStart() {
		    super.onStart();
		    // Each session started here is ended in onStop.
		    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		  }

		  @Override
		  protected void onStop() {
		     super.onStop();
		     FlurryAgent.onEndSession(this);

		 }
	
	
	/**
	 * Opens the rater only when online and the stored entry count has reached the threshold, which
	 * defaults to 3. The threshold is raised by 5 before launching, so with counts 3 and 3 it
	 * shows now, then next at 8, then at 13. Offline starts leave the threshold unchanged, and the
	 * entry count is only read here.
	 */
	private void showAppRater() {
		 SharedPreferences prefs=getSharedPreferences("prefs",Context.MODE_PRIVATE);
		 SharedPreferences.Editor prefEditor = prefs.edit();
		 
			if(isOnline(this))
			if((prefs.getInt("app_enter_count", 0)>=prefs.getInt("app_rater_count", 3)))
			{
				prefEditor.putInt("app_rater_count",prefs.getInt("app_rater_count",3)+5);
				prefEditor.commit();
				Intent mIntent =new Intent(this, AppRaterActivity.class);
				mIntent.putExtra("package_name", getPackageName());
				startActivity(mIntent);
			}
		}
		
		private boolean isOnline(Context mContext) {
		    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // No active network gives null, which counts as offline, while a network that is still
		    // connecting counts as online.
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		     }
		    return false;
		}
	  
	  /**
	   * Hides the home icon, title and custom view, and sets the header image as the bar
	   * background.
	   */
	  private void initActionBar(int position){
		  getSupportActionBar().setDisplayShowHomeEnabled(false);
		    getSupportActionBar().setLogo(this.getResources().getDrawable(R.drawable.navigation_btn));
		    
		    getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(
					R.drawable.header));
	  }
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn=false;
		// Home plays the click, toggles the menu and consumes the event. The sound item has no
		// break, so after changeAppSound control flows into default and the result comes from the
		// superclass handler.
		switch (item.getItemId()) {
		case android.R.id.home:
			PlaySound.playClickSound(this.getApplicationContext());
			toggle();
			mReturn=true;
			break;
		case R.id.settings_app:
			changeAppSound(item);
		default:
			mReturn=super.onOptionsItemSelected(item);
		}
		return mReturn;
	}
	/**
	 * Flips app_sound, which counts as true when absent, so the first tap turns sound off, and
	 * sets the matching icon; commit writes synchronously before the click sound is played.
	 */
	void changeAppSound(MenuItem menuItem){
		
		SharedPreferences prefs=getMyPrefrences(this.getApplicationContext());
		 SharedPreferences.Editor prefEditor = prefs.edit();
		if(prefs.getBoolean("app_sound",true)){
			prefEditor.putBoolean("app_sound",false);
			 menuItem.setIcon(getResources().getDrawable(R.drawable.sound_off));
		}
		else {
			prefEditor.putBoolean("app_sound",true);
			menuItem.setIcon(getResources().getDrawable(R.drawable.sound_on));
		}
		prefEditor.commit();
		PlaySound.playClickSound(this.getApplicationContext());
	}
	
	/**
	 * On API 11 and later "prefs" is opened with MODE_MULTI_PROCESS, so the file is reloaded on
	 * each call and sees writes from other processes; older releases already behave that way.
	 */
	private SharedPreferences getMyPrefrences(Context mContext){
		SharedPreferences prefs;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			prefs=getSharedPreferences("prefs",Context.MODE_MULTI_PROCESS);
		}
			
		else 
			prefs=getSharedPreferences("prefs",Context.MODE_PRIVATE);
		return prefs;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing of the menu, so the icon follows the stored flag even if it was
		// changed elsewhere.
		SharedPreferences prefs=getMyPrefrences(this.getApplicationContext());
		MenuItem soundSettings=menu.findItem(R.id.settings_app);
		if(prefs.getBoolean("app_sound",true))
			soundSettings.setIcon(getResources().getDrawable(R.drawable.sound_on));
		else
			soundSettings.setIcon(getResources().getDrawable(R.drawable.sound_off));
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores a reference to mContent under the same key that onCreate reads back.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * Always builds a new fragment, even for the screen already shown, and records it in mContent
	 * for saving; the menu is closed 50 ms after the commit.
	 */
	public void switchContent(int position) {
		Fragment fragment = getFragment(position);
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}
	/**
	 * Cubic ease-out: t becomes t-1 and the result is (t-1)^3+1, which maps 0 to 0 and 1 to 1; for
	 * example 0.5 gives -0.125+1 = 0.875.
	 */
	private static Interpolator interp = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t + 1;
		}
	};
	/**
	 * Positions 1 to 5 map to their screens, while 0 and any other value, negatives included, give
	 * the usage screen.
	 */
	private Fragment getFragment(int position) {
		Fragment fragment = null;
		switch (position) {
		case 1:
			fragment = new FragmentBatteryOptimizationModes();
			break;
		case 2:
			fragment = new FragmentHardwareUsage();
			break;
		case 3:
			fragment = new FragmentBatteryDetails();
			break;
		case 4:
			fragment = new FragmentBatteryConsumption();
			break;
		case 5:
			fragment = new FragmentBatteryTips();
			break;
		case 0:
		default:
			fragment = new FragmentBatteryUsage();
			break;
	}
		return fragment;
	}
}
