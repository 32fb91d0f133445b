/*
 * Stand-in for the sliding-menu library's SlidingFragmentActivity: an ActionBarActivity whose
 * content view is a SlidingMenu. setContentView puts views in the menu's above slot and
 * setBehindContentView in its behind slot, so findViewById finds views of both.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends ActionBarActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Re-adding the menu lets its parent convert layout params of another type (a subclass
		// may have set some during onCreate) into its own.
		ViewGroup parent = (ViewGroup) mSlidingMenu.getParent();
		// Without a behind view this stub carries on, unlike the library, which throws
		// IllegalStateException here when setBehindContentView or setContentView was not called
		// during onCreate.
		if (parent != null) {
			ViewGroup.LayoutParams lp = mSlidingMenu.getLayoutParams();
			int index = parent.indexOfChild(mSlidingMenu);
			parent.removeView(mSlidingMenu);
			parent.addView(mSlidingMenu, index, lp);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mSlidingMenu.setContent(view, params);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}
}
