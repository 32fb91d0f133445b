/*
 * Drives the mode screen through Robolectric. Each test opens the main pager, taps a row of the
 * modes page, and builds ActivityModes from the intent that tap started, so the screen gets the
 * same extras the app sends. The helpers row, title and click reach into the screen's ListViews by
 * list id and child index, after a layout pass so the rows exist. Tests share stored preferences
 * through ModesPageTest.prefs. Most set show_tutorials false first so no tutorial dialog opens;
 * the last test leaves it unset so it can page through that dialog.
 */
package com.tormemex.batterydoctorplus.activities;

import static com.tormemex.batterydoctorplus.activities.ModesPageTest.layout;
import static com.tormemex.batterydoctorplus.activities.ModesPageTest.marked;
import static com.tormemex.batterydoctorplus.activities.ModesPageTest.prefs;
import static com.tormemex.batterydoctorplus.activities.ModesPageTest.resId;
import static com.tormemex.batterydoctorplus.activities.ModesPageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The mode screen, opened from a row of the modes page. */
@RunWith(RobolectricTestRunner.class)
public class ModeScreenTest {

	/**
	 * Kept in fields so a test can later pass main.fragmentBatteryOptimizationModes, and check
	 * which modes page row is marked after Apply.
	 */
	private ViewPagerActivity main;
	private ListView modesList;

	/** Taps the given row of the modes page and opens the screen the app starts. */
	private ActivityModes open(int row) {
		main = ModesPageTest.main();
		modesList = ModesPageTest.openModesPage(main);
		tap(modesList, row);
		// The intent comes from the shadow rather than being built here, so the test covers the
		// extras the row tap really puts in.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityModes modes = Robolectric.buildActivity(ActivityModes.class, intent).setup().visible().get();
		// Measures and lays out the whole window; ListView creates its child rows only in layout,
		// so without this getChildAt in row() would return null.
		layout(modes.getWindow().getDecorView());
		return modes;
	}

	/**
	 * Returns the child at that index, which matches the adapter position only while the list is
	 * not scrolled.
	 */
	private static View row(ActivityModes modes, int list, int row) {
		return ((ListView) modes.findViewById(list)).getChildAt(row);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.secondline)).getText().toString();
	}

	private static void click(ActivityModes modes, int list, int row) {
		ListView view = (ListView) modes.findViewById(list);
		// Passes the child index as both position and id, then lays out again so the description's
		// new visibility is in place for the next row lookup.
		view.performItemClick(view.getChildAt(row), row, row);
		layout(modes.getWindow().getDecorView());
	}

	@Test
	public void modeScreenShowsRowsTogglesDescriptionAndAppliesTheMode() {
		prefs().edit().putBoolean("show_tutorials", false).commit();
		// Row 1 is General Power Saving, as the name stored on Apply below shows.
		ActivityModes modes = open(1);

		// Data policy row 2 is Bluetooth and screen control row 1 is Screen Timeout; in this mode
		// the second icon marks Bluetooth as not allowed and the timeout as allowed.
		View bluetooth = row(modes, R.id.list_mode_activity_data_policy, 2);
		assertEquals("Bluetooth", title(bluetooth).trim());
		assertEquals(R.drawable.bluetooth_mode, resId((ImageView) bluetooth.findViewById(R.id.icon)));
		assertEquals(R.drawable.not_allowed, resId((ImageView) bluetooth.findViewById(R.id.secondIcon)));
		View timeout = row(modes, R.id.list_mode_activity_screen_control, 1);
		assertEquals("Screen Timeout", title(timeout).trim());
		assertEquals(R.drawable.allowed, resId((ImageView) timeout.findViewById(R.id.secondIcon)));
		assertEquals("Low Battery Settings", title(row(modes, R.id.list_mode_activity_general_control, 0)).trim());
		assertEquals("Night Schedule", title(row(modes, R.id.list_mode_activity_schedule_control, 0)).trim());

		// A first click shows the row's description; a second click hides it as INVISIBLE, not
		// GONE.
		click(modes, R.id.list_mode_activity_screen_control, 1);
		TextView description = (TextView) row(modes, R.id.list_mode_activity_screen_control, 1)
				.findViewById(R.id.tv_mode_contents);
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals(modes.getString(R.string.des_timeout), description.getText().toString());
		click(modes, R.id.list_mode_activity_screen_control, 1);
		assertEquals(View.INVISIBLE, description.getVisibility());

		// Apply also writes advanced_night_schedule for this non-advanced mode, finishes the
		// screen, and moves the modes page mark from row 0 to row 1.
		modes.findViewById(R.id.button_apply).performClick();
		assertEquals("General Power Saving", prefs().getString("selected_modename", null));
		assertTrue(prefs().contains("advanced_night_schedule"));
		assertTrue(modes.isFinishing());
		assertTrue(marked(modesList, 1) && !marked(modesList, 0));
	}

	@Test
	public void advancedModeCheckboxesFollowStoredOptionsAndTapsAreApplied() {
		// Row 3 is Advanced Mode. Stored true options should draw cheq_box2, and the unset
		// advanced_bluetooth should draw cheq_box1.
		prefs().edit().putBoolean("show_tutorials", false).putBoolean("advanced_wifi", true)
				.putBoolean("advanced_night_schedule", true).commit();
		ActivityModes modes = open(3);

		// Each row's checkbox image has the same id as its ListView, so findViewById on the row
		// finds the image and not the list.
		ImageView wifi = (ImageView) row(modes, R.id.list_mode_activity_data_policy, 0).findViewById(R.id.list_mode_activity_data_policy);
		ImageView bluetooth = (ImageView) row(modes, R.id.list_mode_activity_data_policy, 2).findViewById(R.id.list_mode_activity_data_policy);
		ImageView brightness = (ImageView) row(modes, R.id.list_mode_activity_screen_control, 0).findViewById(R.id.list_mode_activity_screen_control);
		ImageView schedule = (ImageView) row(modes, R.id.list_mode_activity_schedule_control, 0).findViewById(R.id.list_mode_activity_schedule_control);
		assertEquals(R.drawable.cheq_box2, resId(wifi));
		assertEquals(R.drawable.cheq_box1, resId(bluetooth));
		assertEquals(R.drawable.cheq_box2, resId(schedule));
		assertEquals("Wi-Fi", title(row(modes, R.id.list_mode_activity_data_policy, 0)).trim());

		// Each tap flips only its own box: Wi-Fi goes from on to off, Bluetooth and brightness
		// from off to on.
		wifi.performClick();
		bluetooth.performClick();
		brightness.performClick();
		assertEquals(R.drawable.cheq_box1, resId(wifi));
		assertEquals(R.drawable.cheq_box2, resId(bluetooth));
		// the list binds the Bluetooth row's view to Mobile Data, as after a measure pass
		ListView network = (ListView) modes.findViewById(R.id.list_mode_activity_data_policy);
		// Rebinding the Bluetooth row's view to position 1 must make a tap on it toggle Mobile
		// Data. After Apply advanced_bluetooth stays true and advanced_mobile_data becomes true.
		View reused = network.getAdapter().getView(1, row(modes, R.id.list_mode_activity_data_policy, 2), network);
		assertEquals("Mobile Data", title(reused).trim());
		reused.findViewById(R.id.list_mode_activity_data_policy).performClick();

		modes.findViewById(R.id.button_apply).performClick();
		assertEquals("Advanced Mode", prefs().getString("selected_modename", null));
		// Options never tapped keep their stored state, and unset ones are stored as false, so
		// every advanced key exists after Apply.
		assertFalse(prefs().getBoolean("advanced_wifi", true));
		assertTrue(prefs().getBoolean("advanced_bluetooth", false));
		assertTrue(prefs().getBoolean("advanced_brightness", false));
		assertTrue(prefs().getBoolean("advanced_mobile_data", false));
		assertFalse(prefs().getBoolean("advanced_screen_timeout", true));
		assertFalse(prefs().getBoolean("advanced_low_battery_settings", true));
		assertTrue(prefs().getBoolean("advanced_night_schedule", false));
		assertTrue(marked(modesList, 3));
	}

	@Test
	public void settingsOpensModeSettingsAndNormalApplyDoesNothing() {
		prefs().edit().putBoolean("show_tutorials", false).commit();
		// Row 2 is Intelligent; Settings passes that name to ActivitySettings in the mode_name
		// extra.
		ActivityModes modes = open(2);
		modes.findViewById(R.id.button_settings).performClick();
		Intent settings = shadowOf(modes).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
		assertEquals("Intelligent", settings.getStringExtra("mode_name"));

		// modeNamePos is static and was just set by the Intelligent screen, so creating the Normal
		// screen must reset it to 0.
		Intent intent = ActivityModes.newInstance(main, "Normal", main.fragmentBatteryOptimizationModes);
		ActivityModes normal = Robolectric.buildActivity(ActivityModes.class, intent).setup().get();
		assertEquals("the Normal icon, not Intelligent's", 0, ActivityModes.modeNamePos);
		// In Normal, Apply neither finishes the screen nor stores a mode name or any advanced
		// option.
		normal.findViewById(R.id.button_apply).performClick();
		assertFalse(normal.isFinishing());
		assertNull(prefs().getString("selected_modename", null));
		assertFalse(prefs().contains("advanced_wifi"));
	}

	/** Pages through the tutorial; returns its checkbox, shown on the last page. */
	private static CheckBox pageThroughTutorial(Dialog tutorial, ActivityModes modes) {
		TextView content = (TextView) tutorial.findViewById(R.id.tutorial_content);
		TextView button = (TextView) tutorial.findViewById(R.id.tutorial_button);
		CheckBox dontShow = (CheckBox) tutorial.findViewById(R.id.rb_tutorial_dialog);
		int[] pages = { R.string.tutorial_text_one, R.string.tutorial_text_two, R.string.tutorial_text_three };
		// Expects three Next pages with the checkbox hidden on each, then a fourth page with Ok
		// and the checkbox visible.
		for (int page : pages) {
			assertEquals(modes.getString(page), content.getText().toString());
			assertEquals("Next", button.getText().toString());
			assertTrue(dontShow.getVisibility() != View.VISIBLE);
			button.performClick();
		}
		assertEquals(modes.getString(R.string.tutorial_text_four), content.getText().toString());
		assertEquals("Ok", button.getText().toString());
		assertEquals(View.VISIBLE, dontShow.getVisibility());
		return dontShow;
	}

	@Test
	public void tutorialShowsUntilItsLastPageCheckboxIsTicked() {
		// show_tutorials is unset here, so the tutorial opens as soon as the screen is created.
		ActivityModes modes = open(1);
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		pageThroughTutorial(tutorial, modes);
		// Ok without the box ticked closes the dialog and stores show_tutorials true, so the next
		// screen shows it again.
		tutorial.findViewById(R.id.tutorial_button).performClick();
		assertFalse(tutorial.isShowing());
		assertTrue(prefs().getBoolean("show_tutorials", false));

		modes = Robolectric.buildActivity(ActivityModes.class, modes.getIntent()).setup().get();
		tutorial = ShadowDialog.getLatestDialog();
		// Ticking the box before Ok stores show_tutorials false.
		pageThroughTutorial(tutorial, modes).setChecked(true);
		tutorial.findViewById(R.id.tutorial_button).performClick();
		assertFalse(prefs().getBoolean("show_tutorials", true));

		Robolectric.buildActivity(ActivityModes.class, modes.getIntent()).setup();
		// A third screen opens no new dialog, so the latest dialog is still the second screen's.
		assertTrue(ShadowDialog.getLatestDialog() == tutorial);
	}
}
