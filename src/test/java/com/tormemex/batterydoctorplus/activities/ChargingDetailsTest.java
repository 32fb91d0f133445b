/*
 * Opens ActivityShowChargingDet after battery readings and checks the remaining-time text, the
 * three stage labels and their progress bars. The expected minutes are recomputed here from the
 * platform power profile through reflection, and device() leaves the CPU and the screen as the
 * only drains. The bars advance on the screen's own thread, so tests poll with waitFor before
 * asserting. plug() sends a reading together with the matching power broadcast so the screen
 * recomputes. Activities a test opened are torn down after it.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Charging details: time to full charge and the fast / trickle / over-charge stages. */
@RunWith(RobolectricTestRunner.class)
public class ChargingDetailsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the tests that open them; close() ends the non-null ones.
	 */
	private ActivityController<?> details, main;

	@Before
	public void device() {
		// Only the CPU and the screen draw current: radios, Bluetooth and GPS are off, no sensors.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("gps", false);
	}

	@After
	public void close() {
		// details is still resumed, so it is paused first; main was already paused in the one test
		// that opens it, so it needs only stop and destroy.
		if (details != null) details.pause().stop().destroy();
		if (main != null) main.stop().destroy();
	}

	private static double pp(String key) throws Exception {
		// PowerProfile is a hidden platform class, so it is reached by reflection.
		Class<?> c = Class.forName("com.android.internal.os.PowerProfile");
		Object profile = c.getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
		// Returns the average current in mA for a profile key; an absent key gives 0.
		return (Double) c.getMethod("getAveragePower", String.class).invoke(profile, key);
	}

	/** Minutes to full charge by the code's rule, with the CPU and the screen as the only drain. */
	private static int minutesToFull(int level, double input) throws Exception {
		// Screen draw is screen.on plus the brightness fraction (128 of 255, as set in device())
		// times screen.full; the three CPU keys are added on top.
		double drain = pp("screen.on") + (128f / 255) * pp("screen.full") + (pp("cpu.active") + pp("cpu.idle") + pp("cpu.normal"));
		// The missing percentage of battery.capacity gives the mAh still needed; dividing by the
		// net current (input minus drain) gives hours, times 60 gives minutes, truncated. For
		// example, level 45 needs 0.55 of the capacity.
		return (int) ((100 - level) * pp("battery.capacity") / 100 / (input - drain) * 60);
	}

	private ActivityShowChargingDet open() {
		details = Robolectric.buildActivity(ActivityShowChargingDet.class).setup();
		return (ActivityShowChargingDet) details.get();
	}

	private static String text(ActivityShowChargingDet a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The fast, trickle and over-charge texts. */
	private static void assertStage(ActivityShowChargingDet a, int fast, int trickle, int over) {
		assertEquals(a.getString(fast), text(a, R.id.tv_fast_charge));
		assertEquals(a.getString(trickle), text(a, R.id.tv_trickle_charge));
		assertEquals(a.getString(over), text(a, R.id.tv_over_charge));
	}

	private static int progress(ActivityShowChargingDet a, int id) {
		return ((ProgressBar) a.findViewById(id)).getProgress();
	}

	/** A new reading comes with a plug change, as the platform sends it. */
	private static void plug(int level, int plugged) {
		UsagePageTest.battery(level, plugged);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
				plugged == 0 ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
		// Delivers both broadcasts before the caller goes on to assert.
		ShadowLooper.idleMainLooper();
	}

	/** The bars move on the screen's own thread: wait a bounded time for the condition. */
	private static void waitFor(BooleanSupplier condition) {
		// At most 20 tries of 25 ms, about half a second; on timeout the loop ends silently and
		// the assertions that follow report the failure.
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idles the main looper so results posted to it are applied between checks.
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void fromUsagePageShowsTimeToFullAndFastStage() throws Exception {
		// 45% on AC is sent before the main screen opens, so the details screen starts from that
		// reading.
		UsagePageTest.battery(45, BatteryManager.BATTERY_PLUGGED_AC);
		main = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		((ViewPagerActivity) main.get()).findViewById(R.id.button_charging_det).performClick();
		Intent next = shadowOf((ViewPagerActivity) main.get()).getNextStartedActivity();
		main.pause(); // the usage page pauses as the details screen comes up
		details = Robolectric.buildActivity(ActivityShowChargingDet.class, next).setup();
		ActivityShowChargingDet a = (ActivityShowChargingDet) details.get();
		waitFor(() -> progress(a, R.id.pbar_fast_charge) > 0);

		// 1100 is the input current the test expects for AC; with the profile's drain the result
		// must fall between 0 and 60, which keeps the plain minutes form of the text.
		int minutes = minutesToFull(45, 1100);
		assertTrue(minutes > 0 && minutes < 60);
		assertEquals(minutes + "  min remaining to full charge.", text(a, R.id.tv_show_rem_time));
		assertStage(a, R.string.fast_charge_on, R.string.trickle_charge_wait, R.string.over_charge_wait);
		assertTrue(progress(a, R.id.pbar_fast_charge) > 0);
		assertEquals(0, progress(a, R.id.pbar_trickle_charge));
		assertEquals(0, progress(a, R.id.pbar_over_charge));
	}

	@Test
	public void stagesFollowLevelAndPlug() throws Exception {
		// 93% on USB puts the screen past fast charge and into trickle; 900 is the input the
		// expected time uses for USB.
		UsagePageTest.battery(93, BatteryManager.BATTERY_PLUGGED_USB);
		ActivityShowChargingDet a = open();
		waitFor(() -> progress(a, R.id.pbar_fast_charge) == 99 && progress(a, R.id.pbar_trickle_charge) > 0);
		assertStage(a, R.string.fast_charge_completed, R.string.trickle_charge_on, R.string.over_charge_wait);
		assertEquals(99, progress(a, R.id.pbar_fast_charge));
		// The completed fast bar keeps its own progress drawable.
		assertEquals(R.drawable.progress_bar_fast_charge, UsagePageTest.drawableOf((ProgressBar) a.findViewById(R.id.pbar_fast_charge)));
		assertTrue(progress(a, R.id.pbar_trickle_charge) > 0);
		assertEquals(0, progress(a, R.id.pbar_over_charge));
		assertEquals(minutesToFull(93, 900) + "  min remaining to full charge.", text(a, R.id.tv_show_rem_time));

		// 100% on AC moves to over-charge, and the remaining time drops to 0.
		plug(100, BatteryManager.BATTERY_PLUGGED_AC);
		waitFor(() -> progress(a, R.id.pbar_trickle_charge) == 99 && progress(a, R.id.pbar_over_charge) > 0);
		assertEquals(a.getString(R.string.trickle_charge_completed), text(a, R.id.tv_trickle_charge));
		assertEquals(a.getString(R.string.over_charge_on), text(a, R.id.tv_over_charge));
		assertEquals(99, progress(a, R.id.pbar_trickle_charge));
		assertTrue(progress(a, R.id.pbar_over_charge) > 0);
		assertEquals("0  min remaining to full charge.", text(a, R.id.tv_show_rem_time));

		// Unplugging resets all three stages to waiting and every bar to 0, whatever the level.
		plug(92, 0);
		waitFor(() -> progress(a, R.id.pbar_fast_charge) == 0 && progress(a, R.id.pbar_trickle_charge) == 0);
		assertEquals("Battery is discharging.", text(a, R.id.tv_show_rem_time));
		assertStage(a, R.string.fast_charge_wait, R.string.trickle_charge_wait, R.string.over_charge_wait);
		assertEquals(0, progress(a, R.id.pbar_fast_charge));
		assertEquals(0, progress(a, R.id.pbar_trickle_charge));
		assertEquals(0, progress(a, R.id.pbar_over_charge));
	}

	@Test
	public void timeFormatsAndDischargeWhenDrainExceedsInput() throws Exception {
		// At 0% on USB the time is over an hour and not a whole number of hours, so the
		// hour-and-minute form is used.
		UsagePageTest.battery(0, BatteryManager.BATTERY_PLUGGED_USB);
		ActivityShowChargingDet a = open();
		int minutes = minutesToFull(0, 900);
		assertTrue(minutes > 60 && minutes % 60 != 0);
		assertEquals(minutes / 60 + " hour " + minutes % 60 + " min remaining to full charge.", text(a, R.id.tv_show_rem_time));
		// formatTime writes two spaces before min under an hour, two spaces before hour for whole
		// hours, and single spaces for a mix; 90 gives 1 hour 30 min.
		assertEquals("45  min", a.formatTime(45));
		assertEquals("2  hour", a.formatTime(120));
		assertEquals("1 hour 30 min", a.formatTime(90));

		// a device whose sensor draws more than any charger gives
		Sensor hungry = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// mPower is the sensor's draw in mA; 1500 exceeds the 1100 assumed for AC, so input minus
		// drain turns negative.
		ReflectionHelpers.setField(hungry, "mPower", 1500f);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(hungry);
		plug(50, BatteryManager.BATTERY_PLUGGED_AC);
		// A negative net current gives the discharging text instead of a negative time.
		assertEquals("Battery is discharging.", text(a, R.id.tv_show_rem_time));
	}
}
