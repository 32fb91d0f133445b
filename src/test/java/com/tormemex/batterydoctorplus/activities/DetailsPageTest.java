/*
 * Checks that the Details page shows technology, voltage, health, temperature and capacity rows,
 * built from what ServiceNotification's receiver stored. battery() sends a sticky reading with a
 * fixed level and no plug, so only the detail fields vary between calls. The first test shows the
 * last stored reading wins; the second covers every health word and the defaults used before
 * anything is stored.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Details page: the readings stored by the notification service's receiver, and the capacity. */
@RunWith(RobolectricTestRunner.class)
public class DetailsPageTest {
	private ActivityController<ViewPagerActivity> controller;

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private static void battery(int health, int temperature, int voltage, String technology) {
		// Sticky, so a receiver registered later still gets the latest reading as soon as it
		// registers.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology));
		ShadowLooper.idleMainLooper();
	}

	/** Opens the main screen and swipes to the Details page. */
	private ViewPagerActivity openDetails() {
		controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		ViewPagerActivity main = controller.get();
		main.vp.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static String details(ViewPagerActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.list_battery_details);
		ListAdapter adapter = list.getAdapter();
		// The name and the value come from two separate getView calls, so the two TextViews belong
		// to different row instances.
		TextView name = (TextView) adapter.getView(row, null, list).findViewById(R.id.name_battery_usage_list);
		TextView value = (TextView) adapter.getView(row, null, list).findViewById(R.id.details_battery_usage_list);
		// Joined with no separator, so any spacing in the expected strings comes from the views'
		// own text.
		return name.getText() + "" + value.getText();
	}

	@Test
	public void showsLastStoredReadingAndCapacity() throws Exception {
		battery(BatteryManager.BATTERY_HEALTH_COLD, 250, 3900, "Li-poly");
		// The service starts between the two readings: the sticky first one reaches the receiver
		// on registration, and the second then overwrites it.
		Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1);
		battery(BatteryManager.BATTERY_HEALTH_GOOD, 337, 4123, "Li-ion");
		ViewPagerActivity main = openDetails();

		Class<?> profile = Class.forName("com.android.internal.os.PowerProfile");
		// Capacity comes from the platform power profile, not from a reading, so the expected text
		// is built the same way.
		Object power = profile.getConstructor(Context.class).newInstance(main);
		double capacity = (Double) profile.getMethod("getAveragePower", String.class).invoke(power, "battery.capacity");
		assertEquals("Battery Tech: Li-ion", details(main, 0));
		assertEquals("Battery Voltage: 4123 mV", details(main, 1));
		assertEquals("Battery Health: GOOD", details(main, 2));
		// 337 tenths shows as 33, so the tenths are dropped rather than rounded.
		assertEquals("Battery Temp: 33 \u2103", details(main, 3));
		assertEquals("Capacity: " + capacity + " mAh", details(main, 4));
	}

	@Test
	public void healthWordsAndDefaults() {
		ViewPagerActivity main = openDetails(); // nothing stored yet
		assertEquals("Battery Tech: Li-ion", details(main, 0));
		assertEquals("Battery Voltage: 4000 mV", details(main, 1));
		assertEquals("Battery Health: UNKNOWN", details(main, 2));
		assertEquals("Battery Temp: 33 \u2103", details(main, 3));

		Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1);
		// Words pair with codes by index; the last code is not one of the BatteryManager health
		// constants and still shows UNKNOWN.
		String[] words = { "UNKNOWN", "GOOD", "OverHeat", "Dead", "Over Voltage", "UNSPECIFIED FAILURE", "COLD", "UNKNOWN" };
		int[] codes = { BatteryManager.BATTERY_HEALTH_UNKNOWN, BatteryManager.BATTERY_HEALTH_GOOD,
				BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_HEALTH_DEAD,
				BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE,
				BatteryManager.BATTERY_HEALTH_COLD, 42 };
		for (int i = 0; i < codes.length; i++) {
			battery(codes[i], -15, 3700, "NiMH");
			controller.pause().resume(); // the page reads the stored values when it comes back
			assertEquals("Battery Health: " + words[i], details(main, 2));
		}
		assertEquals("Battery Tech: NiMH", details(main, 0));
		// -15 tenths shows as -1: Java integer division truncates toward zero.
		assertEquals("Battery Temp: -1 \u2103", details(main, 3));
	}
}
