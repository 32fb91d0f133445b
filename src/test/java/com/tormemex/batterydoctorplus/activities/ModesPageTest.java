/*
 * Tests the modes page of the main screen by storing a mode under "selected_modename" in the
 * "prefs" file, opening the page, and checking which row is marked. Tapping Normal asks for
 * confirmation and writes the preference only when the positive button is pressed. Tapping any
 * other row starts ActivityModes with a "modeName" extra. The static helpers lay out the page at a
 * fixed size so that list children exist, and they idle the main looper after every action so that
 * posted work (dialogs, activity starts) has run before anything is asserted.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The modes page, page 1 of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ModesPageTest {

	/**
	 * This is the same preference file the screen reads, so a test that writes "selected_modename"
	 * here before building the activity decides which row starts marked.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/** Opens the main screen, swipes to the modes page and lays it out; returns its list. */
	static ListView openModesPage(ViewPagerActivity main) {
		((ViewPager) main.findViewById("VP".hashCode())).setCurrentItem(1);
		// Running the main looper lets the pager create the page it was just moved to; without
		// this step, and without the layout after it, the list would have no children and
		// getChildAt would return null.
		ShadowLooper.idleMainLooper();
		layout(main.getWindow().getDecorView());
		return (ListView) main.findViewById(R.id.list_battery_optimization);
	}

	/**
	 * The exact 480 by 1600 size is tall enough for all four rows to be created as children, so a
	 * child index always equals the adapter position.
	 */
	static void layout(View screen) {
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 1600);
	}

	/**
	 * setup() takes the activity through create, start and resume, and visible() attaches its
	 * window, so clicks and dialogs behave as on a device.
	 */
	static ViewPagerActivity main() {
		return Robolectric.buildActivity(ViewPagerActivity.class).setup().visible().get();
	}

	/**
	 * A row counts as marked only when its selected-mode icon is VISIBLE; INVISIBLE and GONE both
	 * count as unmarked.
	 */
	static boolean marked(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.image_selected_mode_icon).getVisibility() == View.VISIBLE;
	}

	/**
	 * The row index is passed as both the position and the id, and the looper is idled so that a
	 * dialog or activity start posted by the click already exists when the caller looks for it.
	 */
	static void tap(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The drawable's shadow records which resource it was inflated from, so the test can compare
	 * icons by resource id.
	 */
	static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void modesPageMarksStoredModeConfirmsNormalAndOpensOtherModes() {
		// The mode is stored before the screen is built because the page reads it when it is
		// created.
		prefs().edit().putString("selected_modename", "Intelligent").commit();
		ViewPagerActivity main = main();
		ListView list = openModesPage(main);

		// There are four rows: row 0 is Normal, row 2 is Intelligent, and row 3 is Advanced Mode.
		assertEquals(4, list.getChildCount());
		View intelligent = list.getChildAt(2);
		assertEquals("Intelligent", ((TextView) intelligent.findViewById(R.id.tv_mode_name)).getText().toString());
		assertEquals(main.getString(R.string.intelligent_mode_details),
				((TextView) intelligent.findViewById(R.id.tv_modes_details)).getText().toString());
		assertEquals(R.drawable.intelligent, resId((ImageView) intelligent.findViewById(R.id.image_mode_icon)));
		assertTrue(marked(list, 2) && !marked(list, 0));

		// Normal is the only row that asks for confirmation; its positive button both saves
		// "Normal" and moves the mark in the list that is already shown.
		tap(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to enable Normal Mode?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Normal", prefs().getString("selected_modename", null));
		assertTrue(marked(list, 0) && !marked(list, 2));

		// Any other row opens ActivityModes at once and passes the row's mode name as the
		// "modeName" extra.
		tap(list, 3);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityModes.class.getName(), next.getComponent().getClassName());
		assertEquals("Advanced Mode", next.getStringExtra("modeName"));
	}

	@Test
	public void normalDialogAppliesAfterTheScreenIsRecreated() {
		prefs().edit().putString("selected_modename", "Intelligent").commit();
		// The controller is kept so the activity can be recreated while the Normal confirmation
		// dialog is still open.
		ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		tap(openModesPage(controller.get()), 0);
		controller.recreate(); // e.g. rotated while the dialog shows
		// The list is fetched again from the recreated activity, because the positive button must
		// update the new screen and not the discarded one.
		ListView list = openModesPage(controller.get());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Normal", prefs().getString("selected_modename", null));
		assertTrue(marked(list, 0) && !marked(list, 2));
	}

	@Test
	public void normalCancelKeepsTheModeAndAModeOpensOnceUntilThePageResumes() {
		// No mode is stored here, so Normal is the row marked by default.
		ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		ViewPagerActivity main = controller.get();
		ListView list = openModesPage(main);
		assertTrue(marked(list, 0));

		tap(list, 0);
		// Cancelling the dialog writes nothing, so the preference stays null and Normal stays
		// marked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(prefs().getString("selected_modename", null));
		assertTrue(marked(list, 0));

		tap(list, 1);
		assertEquals("General Power Saving", shadowOf(main).getNextStartedActivity().getStringExtra("modeName"));
		// After one mode screen has been started, a tap on another mode starts nothing until the
		// activity has paused and resumed.
		tap(list, 2);
		assertNull(shadowOf(main).getNextStartedActivity());
		controller.pause().resume();
		tap(list, 2);
		assertEquals("Intelligent", shadowOf(main).getNextStartedActivity().getStringExtra("modeName"));
	}
}
