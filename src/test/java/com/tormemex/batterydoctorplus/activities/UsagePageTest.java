/*
 * Tests the usage page, the first page of the main screen, by sending sticky battery broadcasts
 * and reading the percent, charge-source text, bar colour, remaining-time list and
 * charging-details button. battery() sends a reading and idles the looper so registered receivers
 * update the views. awaitPercent waits for the bar, which counts up on its own thread. The
 * remaining-time test rebuilds every expected figure from the platform's PowerProfile through
 * reflection. The table test sends a sequence of readings to one open screen. close() tears the
 * activity down fully after each test.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Usage page (first page of the main screen) and the charging-details button on it. */
@RunWith(RobolectricTestRunner.class)
public class UsagePageTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ViewPagerActivity> controller;
	private ViewPagerActivity main;

	/**
	 * The scale is 100, so the level is the percent; plugged 0 means running on battery, and
	 * voltage, temperature, health and technology are fixed so that only level and plug vary.
	 */
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void device() {
		// GSM, Bluetooth and brightness 128 are set before the screen opens; the video estimate
		// below uses the 128.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	@After
	public void close() {
		// The full pause, stop and destroy sequence ends each test's screen so its receivers and
		// the counting thread do not reach into the next test.
		if (controller != null) controller.pause().stop().destroy();
	}

	private void open() {
		controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		main = controller.get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The bar counts up from the last reading on its own thread: wait (bounded) for the percent. */
	private void awaitPercent(String expected) throws InterruptedException {
		// The wait is bounded to 10 times 50 ms, about half a second, and the final assertion
		// reports the last percent shown.
		for (int i = 0; i < 10 && !expected.equals(text(R.id.tv_charge_remain)); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(expected, text(R.id.tv_charge_remain));
	}

	/**
	 * PowerProfile is an internal platform class, so it is loaded and called through reflection;
	 * getAveragePower returns the profile's average draw for the key.
	 */
	private static double pp(String key) throws Exception {
		Class<?> c = Class.forName("com.android.internal.os.PowerProfile");
		Object profile = c.getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
		return (Double) c.getMethod("getAveragePower", String.class).invoke(profile, key);
	}

	/**
	 * Divides capacity by draw and prints two decimals; for example, 450 over 225 gives "2.00
	 * hrs".
	 */
	private static String hrs(double capacity, double draw) {
		return String.format("%.2f", capacity / draw) + " hrs";
	}

	@Test
	public void pluggedShowsPercentTimesAndOpensChargingDetails() throws Exception {
		// The stored mode appears on this page as "SELECTED MODE\n Intelligent".
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("selected_modename", "Intelligent").commit();
		battery(45, BatteryManager.BATTERY_PLUGGED_AC);
		open();
		battery(45, BatteryManager.BATTERY_PLUGGED_AC); // a later reading of the same level
		awaitPercent("45%");
		assertEquals("Plugged in via AC Charger", text(R.id.tv_charging_via));
		assertEquals("SELECTED MODE\n Intelligent", text(R.id.selectedMode));
		assertEquals(R.drawable.progress_bar_green, drawableOf((ProgressBar) main.findViewById(R.id.pbar_bat_percent)));

		// cap is 45% of the profile capacity, and each row's draw is built from profile keys. The
		// video row scales screen.full by the brightness fraction 128/255, taken as a float.
		double cap = pp("battery.capacity") * 45 / 100, radioOn = pp("radio.on"), screenOn = pp("screen.on");
		double cpu = pp("cpu.active") + pp("cpu.idle"), talk = pp("radio.active") + radioOn;
		double wifi = pp("wifi.on") + pp("wifi.active") + pp("wifi.scan");
		double audio = pp("dsp.audio") + radioOn + cpu + screenOn;
		double video = pp("dsp.video") + radioOn + cpu + ((float) 128 / 255 * pp("screen.full") + screenOn);
		double bluetooth = pp("dsp.audio");
		bluetooth += radioOn + cpu + screenOn + (pp("bluetooth.on") + pp("bluetooth.active"));
		// StandBy and TalkTime(Poor Signal) have two spaces before "hrs"; 3G Web, Edge Web and
		// Airplane Mode use fixed draws of 225, 300 and 2.
		String[] expected = { hrs(cap, talk), hrs(cap, wifi + cpu + radioOn + screenOn), hrs(cap, audio), hrs(cap, video),
				String.format("%.2f", cap / (pp("cpu.idle") + radioOn)) + "  hrs", hrs(cap, bluetooth),
				String.format("%.2f", cap / (pp("radio.scanning") + talk + cpu)) + "  hrs", hrs(cap, 225), hrs(cap, 300),
				hrs(cap, 2) };
		String[] names = { "Talk Time", "Wi-Fi Time", "Audio Time", "Video Time", "StandBy", "Audio(Bluetooth)",
				"TalkTime(Poor Signal)", "3G Web", "Edge Web", "Airplane Mode" };
		ListView list = (ListView) main.findViewById(R.id.list_rem_bat);
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// Each row is built through the adapter with a null convertView, so its text can be
			// read without laying out the list.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.name_battery_usage_list)).getText().toString());
			// The row name is the assertion message, so a failure names the row whose figure
			// differs.
			assertEquals(names[i], expected[i], ((TextView) row.findViewById(R.id.details_battery_usage_list)).getText().toString());
		}

		View button = main.findViewById(R.id.button_charging_det);
		// The charging-details button is visible only while plugged in, and clicking it starts
		// ActivityShowChargingDet.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityShowChargingDet.class.getName(), next.getComponent().getClassName());
	}

	static int drawableOf(ProgressBar bar) {
		return shadowOf(bar.getProgressDrawable()).getCreatedFromResId();
	}

	@Test
	public void chargeTextsButtonAndBarColourFollowPlugAndLevel() {
		// An unplugged 50% reading is sent before opening so the screen has a reading at creation.
		battery(50, 0);
		open();
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.pbar_bat_percent);
		View button = main.findViewById(R.id.button_charging_det);
		// The table fixes the boundaries: 20 still shows the low text with a cyan bar, 19 turns
		// red, and 90 and above is green. Every plugged case is green with the button visible;
		// plug value 3 (AC plus USB) reads "AC USB", and 8 reads "Unknown Source".
		Object[][] cases = { // level, plugged, text, bar, button
				{ 50, 0, "Discharging", R.drawable.progress_bar_cyan, View.INVISIBLE },
				{ 20, 0, "Battery Low.\n Plug in a charger.", R.drawable.progress_bar_cyan, View.INVISIBLE },
				{ 19, 0, "Battery Low.\n Plug in a charger.", R.drawable.red_progress_bar, View.INVISIBLE },
				{ 90, 0, "Discharging", R.drawable.progress_bar_green, View.INVISIBLE },
				{ 100, 0, "Battery Full", R.drawable.progress_bar_green, View.INVISIBLE },
				{ 10, BatteryManager.BATTERY_PLUGGED_USB, "Plugged in via USB", R.drawable.progress_bar_green, View.VISIBLE },
				{ 60, 3, "Plugged in via AC USB", R.drawable.progress_bar_green, View.VISIBLE },
				{ 60, BatteryManager.BATTERY_PLUGGED_WIRELESS, "Plugged in via WIRELESS", R.drawable.progress_bar_green, View.VISIBLE },
				{ 60, 8, "Plugged in via Unknown Source", R.drawable.progress_bar_green, View.VISIBLE },
				{ 100, BatteryManager.BATTERY_PLUGGED_AC, "Battery Full\nUnplug Charger", R.drawable.progress_bar_green, View.VISIBLE },
		};
		for (Object[] c : cases) {
			// All cases run in order on the same open screen, so each checks the state left by its
			// own broadcast; the message gives level and plug to identify a failing case.
			battery((Integer) c[0], (Integer) c[1]);
			String at = c[0] + "% plug " + c[1];
			assertEquals(at, c[2], text(R.id.tv_charging_via));
			assertEquals(at, c[3], drawableOf(bar));
			assertEquals(at, c[4], button.getVisibility());
		}
	}
}
