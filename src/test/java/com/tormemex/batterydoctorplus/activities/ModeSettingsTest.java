/*
 * Reaches ActivitySettings the way the app does (modes page row, mode screen, Settings button). It
 * checks the values the screen shows, whether defaults or stored, and what Apply stores under keys
 * that end with the mode name. Times must differ before anything is stored, and Cancel closes the
 * screen without writing.
 */
package com.tormemex.batterydoctorplus.activities;

import static com.tormemex.batterydoctorplus.activities.ModesPageTest.prefs;
import static com.tormemex.batterydoctorplus.activities.ModesPageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A mode's settings, opened from the mode screen's Settings button. */
@RunWith(RobolectricTestRunner.class)
public class ModeSettingsTest {

	@Before
	public void setUp() {
		// The tutorial is turned off so the mode screen opens no dialog before Settings is
		// clicked.
		prefs().edit().putBoolean("show_tutorials", false).commit();
		// System brightness 102 is what the screen shows for a mode with no stored brightness.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 102);
	}

	/** Modes page row -> mode screen -> Settings, each started with the intent the app fires. */
	private static ActivitySettings open(int row) {
		ViewPagerActivity main = ModesPageTest.main();
		tap(ModesPageTest.openModesPage(main), row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity modes = Robolectric.buildActivity(ActivityModes.class, intent).setup().get();
		modes.findViewById(R.id.button_settings).performClick();
		intent = shadowOf(modes).getNextStartedActivity();
		return Robolectric.buildActivity(ActivitySettings.class, intent).setup().visible().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SeekBar bar(Activity activity, int id) {
		return (SeekBar) activity.findViewById(id);
	}

	private static void setTime(Activity activity, int id, int hour, int minute) {
		TimePicker picker = (TimePicker) activity.findViewById(id);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	@Test
	public void settingsOpenWithDefaultsAndApplyStoresThemForTheMode() {
		ActivitySettings settings = open(1);
		// General Power Saving defaults: low battery 20, timeout 15 s. Brightness is shown as a
		// percentage of 255, and 102 × 100 / 255 gives 40.
		assertEquals("20", text(settings, R.id.tv_low_bat));
		assertEquals(15, bar(settings, R.id.sBar_screen_timeout).getProgress());
		assertTrue(text(settings, R.id.tv_screen_timeout).startsWith("15 "));
		assertEquals(102, bar(settings, R.id.sBar_brightness).getProgress());
		assertEquals("40", text(settings, R.id.tv_brightness));

		// Moving the bar updates its label at once; Apply later stores the 35.
		bar(settings, R.id.sBar_low_battery).setProgress(35);
		assertEquals("35", text(settings, R.id.tv_low_bat));
		setTime(settings, R.id.timepicker_start_time, 22, 30);
		setTime(settings, R.id.timepicker_end_time, 6, 15);
		settings.findViewById(R.id.button_apply_set).performClick();

		String mode = "General Power Saving";
		// The timeout is stored in milliseconds: the bar's 15 seconds become 15000.
		assertEquals(35, prefs().getInt("setting_low_battery" + mode, 0));
		assertEquals(15000, prefs().getInt("setting_screen_timeout" + mode, 0));
		assertEquals(102, prefs().getInt("setting_brightness_value" + mode, 0));
		assertEquals(22, prefs().getInt("setting_start_hour" + mode, 0));
		assertEquals(30, prefs().getInt("setting_start_min" + mode, 0));
		assertEquals(6, prefs().getInt("setting_end_hour" + mode, 0));
		assertEquals(15, prefs().getInt("setting_end_min" + mode, 0));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void storedValuesAreShownAndBarsKeepTheirFloors() {
		String mode = "Intelligent";
		// A stored timeout of 60000 ms shows as bar progress 60, and brightness 51 shows as 51 ×
		// 100 / 255 = 20.
		prefs().edit().putInt("setting_low_battery" + mode, 10).putInt("setting_screen_timeout" + mode, 60000)
				.putInt("setting_brightness_value" + mode, 51).putInt("setting_start_hour" + mode, 23)
				.putInt("setting_start_min" + mode, 5).putInt("setting_end_hour" + mode, 7).commit();
		ActivitySettings settings = open(2);
		assertEquals("10", text(settings, R.id.tv_low_bat));
		assertEquals(60, bar(settings, R.id.sBar_screen_timeout).getProgress());
		assertEquals("20", text(settings, R.id.tv_brightness));
		TimePicker start = (TimePicker) settings.findViewById(R.id.timepicker_start_time);
		TimePicker end = (TimePicker) settings.findViewById(R.id.timepicker_end_time);
		assertEquals(23, start.getHour());
		assertEquals(5, start.getMinute());
		assertEquals(7, end.getHour());

		// Progress below the floor shows as 15 seconds and is stored as 15000. Brightness 128
		// shows as 50, and progress 0 is stored as 1.
		bar(settings, R.id.sBar_screen_timeout).setProgress(5);
		assertEquals("15 Secs", text(settings, R.id.tv_screen_timeout));
		bar(settings, R.id.sBar_brightness).setProgress(128);
		assertEquals("50", text(settings, R.id.tv_brightness));
		bar(settings, R.id.sBar_brightness).setProgress(0);
		settings.findViewById(R.id.button_apply_set).performClick();
		assertEquals(15000, prefs().getInt("setting_screen_timeout" + mode, 0));
		assertEquals(1, prefs().getInt("setting_brightness_value" + mode, 0));
	}

	@Test
	public void equalTimesAreRefusedAndCancelClosesWithoutStoring() {
		// Row 3 is Advanced Mode. Start 06:00 equals the end time the screen opened with, so Apply
		// is refused with a toast and nothing is stored.
		ActivitySettings settings = open(3);
		setTime(settings, R.id.timepicker_start_time, 6, 0);
		settings.findViewById(R.id.button_apply_set).performClick();
		assertEquals("Select different times", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		assertFalse(prefs().contains("setting_low_batteryAdvanced Mode"));

		// Cancel finishes the screen without storing the mode's times.
		settings.findViewById(R.id.button_cancel_set).performClick();
		assertTrue(settings.isFinishing());
		assertFalse(prefs().contains("setting_start_hourAdvanced Mode"));
	}
}
