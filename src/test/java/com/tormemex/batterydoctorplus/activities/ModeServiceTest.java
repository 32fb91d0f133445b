/*
 * Tests ServiceActiveMode in two ways. In the first it runs as a started service whose task ticks
 * on an executor thread. In the second, service() and tick() call its methods directly on the test
 * thread. storeMode writes the mode, its settings and the battery charge to the "prefs"
 * preferences; each tick rereads them through readValues, then runs the private setMode by
 * reflection with the mode name held in the private modeName field. Results are read from
 * Robolectric shadows and system settings: started activities, Wi-Fi and Bluetooth state, the
 * interactive flag, and the screen-off timeout.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background mode service, and the rules its ticks apply. */
@RunWith(RobolectricTestRunner.class)
public class ModeServiceTest {

	/**
	 * Mode names as stored under selected_modename; each mode's setting keys end with its name.
	 */
	static final String GPS = "General Power Saving", INTELLIGENT = "Intelligent", ADVANCED = "Advanced Mode";

	private Application app;
	private WifiManager wifi;
	private BluetoothAdapter bluetooth;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Declares the Bluetooth feature on the shadow package manager, so Bluetooth is reported
		// as present in every test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		ServiceActiveMode.flagLowBattery = true; // static: carried over from other tests otherwise
		ServiceActiveMode.flagBrightnessControl = true;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/** A stored mode with its settings (low-battery level 15, brightness 77, timeout 20 s) and the charge. */
	static void storeMode(String mode, int charge) {
		// Keys join the setting name and the mode, e.g. setting_low_batteryGeneral Power Saving.
		// With 15 as the low level, a charge of 10 is low and 50 is not.
		prefs().edit().putString("selected_modename", mode).putInt("battery_level", charge)
				.putInt("setting_low_battery" + mode, 15).putInt("setting_brightness_value" + mode, 77)
				.putInt("setting_screen_timeout" + mode, 20000).commit();
	}

	/** The service with the radios sampled and the mode name read as onCreate does, but without its task. */
	static ServiceActiveMode service() throws Exception {
		// Only get(), not create(): onCreate and its scheduled task never run, so only explicit
		// tick calls act.
		ServiceActiveMode service = Robolectric.buildService(ServiceActiveMode.class).get();
		// Samples the radios now; later ticks treat only radios that were on in the latest sample
		// as the user's.
		service.setNetworkValues(service.getApplicationContext(), 0);
		modeNameField().set(service, prefs().getString("selected_modename", "Normal"));
		return service;
	}

	/** One tick as the executor runs it, without the 1 s traffic measurement (traffic stays as set). */
	static void tick(ServiceActiveMode service) throws Exception {
		// readValues runs first so the tick sees preferences written since the last tick. The
		// tests that store a new mode between ticks expect that mode to apply in the next tick.
		service.readValues();
		Method setMode = ServiceActiveMode.class.getDeclaredMethod("setMode", String.class, Context.class);
		setMode.setAccessible(true);
		setMode.invoke(service, modeNameField().get(service), service.getApplicationContext());
		// Resamples after setMode, as the service's own tick does, so the next tick starts from
		// this tick's radio state.
		service.setNetworkValues(service.getApplicationContext(), 0);
	}

	/**
	 * modeName is private, so it is reached by reflection and opened with setAccessible on every
	 * call.
	 */
	private static Field modeNameField() throws Exception {
		Field field = ServiceActiveMode.class.getDeclaredField("modeName");
		field.setAccessible(true);
		return field;
	}

	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	private int timeout() {
		// Returns -1 while the timeout was never written, which the tests use to show the service
		// left it alone.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

	@Test
	public void serviceStartedAsSplashDoesAppliesLowBatterySettings() throws Exception {
		storeMode(GPS, 10);
		ServiceController<ServiceActiveMode> service = Robolectric.buildService(ServiceActiveMode.class,
				new Intent(app, ServiceActiveMode.class)).create().startCommand(0, 1);
		try {
			// the first tick runs at once on the executor's thread; it needs no main looper
			for (int i = 0; i < 50 && timeout() != 20000; i++) {
				Thread.sleep(10);
			}
			assertEquals(20000, timeout());
			Intent dummy = shadowOf(app).getNextStartedActivity();
			// Brightness is applied by starting ActivityDummy with the mode's brightness in the
			// brightness extra; the low charge also switches Wi-Fi off.
			assertEquals(ActivityDummy.class.getName(), dummy.getComponent().getClassName());
			assertEquals(77, dummy.getIntExtra("brightness", 0));
			assertFalse(wifi.isWifiEnabled());
		} finally {
			stopTicks(service);
		}
	}

	@Test
	public void secondLaunchKeepsTheOneTaskWhichStopsWithTheService() throws Exception {
		storeMode(GPS, 50);
		ServiceController<ServiceActiveMode> service = Robolectric.buildService(ServiceActiveMode.class,
				new Intent(app, ServiceActiveMode.class)).create().startCommand(0, 1).startCommand(0, 2);
		try {
			// Waits up to about 1 s for the first tick to show up on some thread's stack.
			for (int i = 0; i < 100 && ticksRunning() == 0; i++) {
				Thread.sleep(10);
			}
			Thread.sleep(200); // a tick takes about 1 s: a second task's first tick would run beside it
			assertEquals(1, ticksRunning());
		} finally {
			stopTicks(service);
		}
		// After destroy no thread is left inside the service's code.
		assertEquals(0, ticksRunning());
	}

	/** Threads running a tick of the mode task now. */
	private static int ticksRunning() {
		int ticks = 0;
		// Counts a thread once if any of its frames belongs to ServiceActiveMode or to a class
		// whose name extends that name, such as its nested or anonymous classes.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(ServiceActiveMode.class.getName())) {
					ticks++;
					break;
				}
			}
		}
		return ticks;
	}

	/** Destroys the service, which interrupts the tick running, and waits (bounded) for it to end. */
	private static void stopTicks(ServiceController<ServiceActiveMode> service) throws Exception {
		service.destroy();
		// Waits at most 500 ms, so a tick that ignores the interrupt leaves the count above 0
		// instead of blocking.
		for (int i = 0; i < 50 && ticksRunning() > 0; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void lowBatterySettingsApplyOncePerDrop() throws Exception {
		storeMode(GPS, 10);
		ServiceActiveMode service = service();
		// Runs the same steps for two modes, each with its own stored settings.
		for (String mode : new String[] {GPS, INTELLIGENT}) {
			storeMode(mode, 10); // a new mode rearms the low-battery settings
			tick(service);
			assertEquals(mode, 77, shadowOf(app).getNextStartedActivity().getIntExtra("brightness", 0));
			assertEquals(mode, 20000, timeout());

			Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
			tick(service); // still low: nothing again
			assertNull(mode, shadowOf(app).getNextStartedActivity());
			assertEquals(mode, 60000, timeout());

			// Going back above the level rearms the settings. The drop to exactly 15 then applies
			// them again, so the check is "at or below".
			prefs().edit().putInt("battery_level", 50).commit();
			tick(service);
			prefs().edit().putInt("battery_level", 15).commit(); // at the level counts as a new drop
			tick(service);
			assertNotNull(mode, shadowOf(app).getNextStartedActivity());
			assertEquals(mode, 20000, timeout());
		}
	}

	@Test
	public void lowBatterySwitchesOffOnlyRadiosTheUserHadOn() throws Exception {
		// Wi-Fi is on when the service samples and Bluetooth is off. Only Wi-Fi is switched off at
		// the low charge, because Bluetooth was not on in the last sample.
		storeMode(INTELLIGENT, 50);
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(false);
		ServiceActiveMode service = service();
		shadowOf(bluetooth).setEnabled(true); // switched on after the service's last sample
		prefs().edit().putInt("battery_level", 10).commit();
		tick(service);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
	}

	@Test
	public void radiosTheUserHadOnFollowTheScreen() throws Exception {
		storeMode(GPS, 50);
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(true);
		ServiceActiveMode service = service();
		screenOn(false);
		// Set directly because tick skips the traffic measurement; any received traffic with the
		// screen off keeps Wi-Fi on.
		service.receivedBytesKbps = 10; // traffic keeps Wi-Fi on
		tick(service);
		assertTrue(wifi.isWifiEnabled());
		service.receivedBytesKbps = 0;
		tick(service);
		assertFalse(wifi.isWifiEnabled());
		assertTrue("Bluetooth is left alone in General Power Saving", bluetooth.isEnabled());
		screenOn(true);
		tick(service);
		assertTrue(wifi.isWifiEnabled());

		// Intelligent also switches Bluetooth off with the screen off, and both radios come back
		// when the screen turns on.
		storeMode(INTELLIGENT, 50);
		screenOn(false);
		tick(service);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		screenOn(true);
		tick(service);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
	}

	@Test
	public void advancedModeDoesOnlyWhatItsOptionsAllow() throws Exception {
		// Only advanced_bluetooth is on, so the screen going off switches Bluetooth off and leaves
		// Wi-Fi on.
		storeMode(ADVANCED, 50);
		prefs().edit().putBoolean("advanced_bluetooth", true).commit();
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(true);
		ServiceActiveMode service = service();
		screenOn(false);
		tick(service);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());

		screenOn(true);
		prefs().edit().putInt("battery_level", 10).commit();
		tick(service); // low-battery option off: nothing
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(-1, timeout());

		// Back at 50 the low-battery settings rearm, so the next drop to 10 applies them with the
		// new options.
		prefs().edit().putInt("battery_level", 50).putBoolean("advanced_low_battery_settings", true)
				.putBoolean("advanced_brightness", true).commit();
		tick(service);
		prefs().edit().putInt("battery_level", 10).commit();
		tick(service); // brightness allowed, timeout not
		assertEquals(77, shadowOf(app).getNextStartedActivity().getIntExtra("brightness", 0));
		assertEquals(-1, timeout());
		assertFalse(wifi.isWifiEnabled());

		prefs().edit().putInt("battery_level", 50).putBoolean("advanced_brightness", false)
				.putBoolean("advanced_screen_timeout", true).commit();
		tick(service);
		prefs().edit().putInt("battery_level", 10).commit();
		tick(service);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(20000, timeout());
	}

	@Test
	public void nightScheduleActsOnlyInsideTheStoredWindow() throws Exception {
		storeMode(ADVANCED, 50);
		// Night schedule on and the Wi-Fi option off, so only the schedule can switch Wi-Fi off
		// here.
		prefs().edit().putBoolean("advanced_night_schedule", true).putBoolean("advanced_wifi", false).commit();
		wifi.setWifiEnabled(true);
		ServiceActiveMode service = service();
		screenOn(false);
		Calendar calendar = Calendar.getInstance();
		// Minutes since midnight, 0 to 1439; e.g. 22:30 gives 1350.
		int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		boolean morning = now < 720;

		tick(service); // nothing stored: 00:00 to 06:00
		// The default window ends at 360 and includes its end: at 05:00 (300) Wi-Fi goes off, at
		// 07:00 (420) it stays on.
		assertEquals(now <= 6 * 60, !wifi.isWifiEnabled());

		// Inside windows: a same-day window 30 minutes either side of now, clamped to the day, and
		// a window across midnight. At 03:00 (180) that one is 270 to 210, from 04:30 through
		// midnight to 03:30.
		int[][] inside = { // {start, end} in minutes: same day, then past midnight
				{Math.max(0, now - 30), Math.min(1439, now + 30)},
				morning ? new int[] {now + 90, now + 30} : new int[] {now - 30, now - 90}};
		// Outside windows: a same-day window starting 30 minutes after now, and one across
		// midnight from now+30 round to now-30, which skips now.
		int[][] outside = {
				morning ? new int[] {now + 30, now + 90} : new int[] {now - 90, now - 30},
				{Math.min(1439, now + 30), Math.max(0, now - 30)}};
		for (int[] window : inside) {
			wifi.setWifiEnabled(true);
			storeWindow(window);
			tick(service);
			assertFalse(window[0] + "-" + window[1] + " at " + now, wifi.isWifiEnabled());
		}
		for (int[] window : outside) {
			if (now == 1439 && window[0] > window[1]) {
				continue; // no window past midnight leaves out 23:59
			}
			wifi.setWifiEnabled(true);
			storeWindow(window);
			tick(service);
			assertTrue(window[0] + "-" + window[1] + " at " + now, wifi.isWifiEnabled());
		}
	}

	private static void storeWindow(int[] window) {
		// Stores minutes as hour and minute; e.g. 1350 becomes 22 and 30.
		prefs().edit().putInt("setting_start_hour" + ADVANCED, window[0] / 60).putInt("setting_start_min" + ADVANCED, window[0] % 60)
				.putInt("setting_end_hour" + ADVANCED, window[1] / 60).putInt("setting_end_min" + ADVANCED, window[1] % 60).commit();
	}
}
