/*
 * Starts ServiceNotification under Robolectric, feeds battery readings through
 * UsagePageTest.battery, and checks the preferences the receiver stores and the notifications
 * posted under ids 1 and 2. Each test starts the service before any reading so its receiver is in
 * place. The tests fix when an alert is posted, when the same Notification object is kept rather
 * than posted again, and when every notification is cleared on a plug change. They also check that
 * one receiver exists per service lifetime.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Battery notifications: ServiceNotification's receiver stores each reading and posts the alerts. */
@RunWith(RobolectricTestRunner.class)
public class BatteryNotificationTest {
	/**
	 * Notification ids as the service uses them: a full charge posts under 1, a low battery under
	 * 2.
	 */
	private static final int FULL = 1, LOW = 2;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file the receiver writes to, read directly to check each stored reading.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	private ShadowNotificationManager notifications;

	@Before
	public void notificationManager() {
		// The shadow keeps every posted notification by id, so tests compare Notification objects
		// by identity to tell a new post from a kept one.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void service() {
		// startCommand(0, 1) is the first start; tests call this before any reading.
		Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1);
	}

	private String title(int id) {
		Notification n = notifications.getNotification(id);
		// Null when nothing is posted under that id, so assertNull can express that no alert was
		// raised.
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void storesReadingsNotifiesFullAndLowOnceAndClearsOnPlugChange() {
		service();
		UsagePageTest.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(100, prefs.getInt("battery_level", -1));
		assertEquals(BatteryManager.BATTERY_PLUGGED_AC, prefs.getInt("plug_type", -1));
		assertEquals(4100, prefs.getInt("Battery Voltage:", -1));
		// 300 is in tenths of a degree, as the platform reports battery temperature.
		assertEquals(300, prefs.getInt("Battery Temp:", -1));
		assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, prefs.getInt("Battery Health:", -1));
		assertEquals("Li-ion", prefs.getString("Battery Tech:", null));
		assertEquals(1, notifications.size());
		assertEquals("BatteryDoctorPlus: Battery fully Charged", title(FULL));
		Notification full = notifications.getNotification(FULL);
		UsagePageTest.battery(100, BatteryManager.BATTERY_PLUGGED_AC);
		assertSame(full, notifications.getNotification(FULL)); // not posted again

		// Unplugging while full clears every notification, so the full alert goes as well.
		UsagePageTest.battery(100, 0);
		assertEquals(0, notifications.size());

		// A reading of 20 while unplugged, with no mode stored, is low enough to raise the alert.
		UsagePageTest.battery(20, 0);
		assertEquals(1, notifications.size());
		assertEquals("BatteryDoctorPlus: Low Battery", title(LOW));
		Notification low = notifications.getNotification(LOW);
		// A further drop to 19 keeps the same Notification: one alert per fall below the level,
		// not one per reading.
		UsagePageTest.battery(19, 0);
		assertSame(low, notifications.getNotification(LOW));

		// Plugging in clears the low alert although the level has not changed.
		UsagePageTest.battery(19, BatteryManager.BATTERY_PLUGGED_USB);
		assertEquals(0, notifications.size());
	}

	@Test
	public void secondLaunchKeepsTheOneReceiverWhichStopsWithTheService() {
		// Index 1 of the recorded players is the alert sound.
		MediaPlayer alert = MainScreenTest.players((Application) app).get(1);
		ServiceController<ServiceNotification> service = Robolectric.buildService(ServiceNotification.class,
				new Intent(app, ServiceNotification.class)).create().startCommand(0, 1);
		UsagePageTest.battery(20, 0);
		Notification low = notifications.getNotification(LOW);
		// The low alert also plays the alert sound.
		assertTrue(alert.isPlaying());
		alert.pause();

		service.startCommand(0, 2); // the next launch: the same drop is not alerted again
		// Runs the work the second start posted to the main looper before anything is checked.
		ShadowLooper.idleMainLooper();
		assertSame(low, notifications.getNotification(LOW));
		assertFalse(alert.isPlaying());
		// A second start must not register a second receiver.
		assertEquals(1, receivers());

		service.destroy();
		// Destroying the service unregisters its receiver.
		assertEquals(0, receivers());
	}

	private int receivers() {
		int count = 0;
		// Counts only BatteryLevelReceiver instances among the ACTION_BATTERY_CHANGED receivers,
		// ignoring any others the app registers.
		for (BroadcastReceiver receiver : shadowOf((Application) app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
			if (receiver instanceof BatteryLevelReceiver) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void lowLevelFollowsSelectedModeAndRearmsAboveIt() {
		// The low level is read per mode from setting_low_battery plus the selected mode name, so
		// Intelligent gives 35 and the Normal value of 10 must be ignored.
		prefs.edit().putString("selected_modename", "Intelligent").putInt("setting_low_batteryIntelligent", 35)
				.putInt("setting_low_batteryNormal", 10).commit();
		service();
		// 36 is above 35, so no alert yet.
		UsagePageTest.battery(36, 0);
		assertNull(title(LOW));
		// 35 equals the level and already alerts, so the bound is inclusive.
		UsagePageTest.battery(35, 0);
		assertEquals("BatteryDoctorPlus: Low Battery", title(LOW));
		Notification first = notifications.getNotification(LOW);
		UsagePageTest.battery(50, 0); // above the level again: the next drop alerts anew
		UsagePageTest.battery(30, 0);
		assertNotSame(first, notifications.getNotification(LOW));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the user clears it
		UsagePageTest.battery(30, BatteryManager.BATTERY_PLUGGED_AC); // low but charging
		UsagePageTest.battery(99, BatteryManager.BATTERY_PLUGGED_AC); // not yet full
		UsagePageTest.battery(100, 0); // full but unplugged
		// None of these three readings meets both conditions of an alert: low needs unplugged,
		// full needs plugged and 100.
		assertEquals(0, notifications.size());

		// Plugging in below the level and then unplugging must give exactly one new alert.
		UsagePageTest.battery(30, BatteryManager.BATTERY_PLUGGED_AC);
		UsagePageTest.battery(30, 0); // unplugged below the level: one alert, not one per reading
		assertEquals("BatteryDoctorPlus: Low Battery", title(LOW));
		Notification low = notifications.getNotification(LOW);
		UsagePageTest.battery(30, 0);
		assertSame(low, notifications.getNotification(LOW));
	}
}
