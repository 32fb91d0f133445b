/*
 * Tests the tips page (fragment 5). It runs the page's scan, checks the five tip rows, the
 * switches behind their check icons, the background-apps dialog and the remaining-time text.
 * device() puts every test on the same platform state first: 50% battery, Wi-Fi and Bluetooth
 * present and on, GPS on, Wi-Fi and mobile connected, and brightness 200. awaitScan idles the
 * looper until a label reaches the expected text, recording each distinct scan step in seen along
 * the way, so a test can check the order of the steps. Some tests call the adapter's getView
 * directly instead of scanning, so each row reflects the platform state at that moment.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Page 5 of the main screen: the scan, the five tips, background apps and the remaining time. */
@RunWith(RobolectricTestRunner.class)
public class TipsPageTest {

	/**
	 * JUnit creates a new instance for each test, so these handles always belong to the current
	 * test's application.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	private ActivityController<ViewPagerActivity> controller;
	/**
	 * Holds each distinct scan-step text once, in the order first seen, even though the same text
	 * is polled many times.
	 */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void device() {
		// tasks left sleeping by an earlier test must not hold up this test's tasks
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The 50 of 100 level is the charge that the remaining-time figure below is based on.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Both features are declared present so that the Wi-Fi and Bluetooth rows show their
		// optimized and not-optimized texts instead of "not supported".
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Platform.network(app, ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
		Platform.network(app, ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
		// A brightness of 200 gives the not-optimized brightness tip; 79, used in
		// tipRowsFollowThePlatform, gives the optimized one.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
	}

	@After
	public void leave() {
		// The controller is null in tests that never open the page, such as remainingTimeFormat.
		if (controller != null) {
			controller.pause(); // cancels the pages' scans
		}
	}

	private ViewPagerActivity awaitScan(ActivityController<ViewPagerActivity> controller, String until)
			throws InterruptedException {
		ViewPagerActivity main = controller.get();
		// A target text starting with "Scan" is matched against the scan label; any other text is
		// matched against the background-apps label.
		TextView label = (TextView) main.findViewById(until.startsWith("Scan") ? R.id.textView_scan : R.id.tv_background_apps);
		long end = System.currentTimeMillis() + 10000;
		// The loop stops on the text or after 10 seconds, and the assertion that follows turns a
		// timeout into a failure that shows the last text reached.
		while (!until.contentEquals(label.getText()) && System.currentTimeMillis() < end) {
			Thread.sleep(50); // the scan's AsyncTask sleeps 200 ms between its steps
			ShadowLooper.idleMainLooper();
			String step = ((TextView) main.findViewById(R.id.textView_scan)).getText().toString();
			if (!seen.contains(step)) {
				seen.add(step);
			}
		}
		assertEquals(until, label.getText().toString());
		return main;
	}

	private ActivityController<ViewPagerActivity> openPage() {
		controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		// changeFragments(5) switches the screen to the tips page, and idling the looper lets it
		// start its scan.
		controller.get().changeFragments(5);
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * At 480 by 3000, every row is created as a child, so a child index is the row position.
	 */
	private static ListView laidOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private void assertTip(int expected, View row) {
		assertEquals(app.getString(expected), ((TextView) row.findViewById(R.id.tips_list_items_des)).getText());
	}

	@Test
	public void scanCompletesWithTipsAndRemainingTime() throws Exception {
		ViewPagerActivity main = awaitScan(openPage(), "Scan Complete");
		// The list is cut from the first screen step onward, because texts seen before the scan
		// began are also recorded; if that step was never seen, indexOf returns -1 and subList
		// throws.
		assertEquals("[Scanning Screen Display, Scanning Wi-Fi Manager, Scanning Bluetooth Adapter, "
				+ "Scanning Location Manager, Scan Complete]", seen.subList(seen.indexOf("Scanning Screen Display"),
				seen.size()).toString());
		// Rows run brightness, Wi-Fi, mobile data, Bluetooth and GPS; data is "not supported" here
		// because no telephony feature is set. The remaining time is 500 mAh over 0.7 mA, or
		// 714.2857 hours, where 0.2857 hours is about 17.1 minutes, shown as 17 min.
		ListView rows = laidOut((ListView) main.findViewById(R.id.list_tips_items));
		assertTip(R.string.tips_brightness_not_optimized, (rows.getChildAt(0)));
		assertTip(R.string.tips_wifi_not_optimized, (rows.getChildAt(1)));
		assertTip(R.string.data_not_supported, (rows.getChildAt(2)));
		assertTip(R.string.tips_bluetooth_not_optimized, (rows.getChildAt(3)));
		assertTip(R.string.tips_gps_not_optimized, (rows.getChildAt(4)));
		// 50 % of battery.capacity 1000 mAh over wifi.on + wifi.active + bluetooth.on + gps.on +
		// radio.active + cpu.active + cpu.idle = 0.7 mA: 714.29 hours
		assertEquals("714 hour 17 min", ((TextView) main.findViewById(R.id.tv_show_rem_time_battery_tips)).getText());

		// A check icon switches the device setting, and the same row view changes its text
		// straight away without another layout; a second tap on Wi-Fi turns it back on.
		rows.getChildAt(1).findViewById(R.id.tips_list_items_check_icon).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertTip(R.string.tips_wifi_optimized, (rows.getChildAt(1)));
		rows.getChildAt(3).findViewById(R.id.tips_list_items_check_icon).performClick();
		assertFalse(bluetooth.isEnabled());
		assertTip(R.string.tips_bluetooth_optimized, (rows.getChildAt(3)));
		rows.getChildAt(1).findViewById(R.id.tips_list_items_check_icon).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertTip(R.string.tips_wifi_not_optimized, (rows.getChildAt(1)));

		// The brightness icon opens a dialog that starts at the current 200; applyBrightness moves
		// it to 40 and checks that the setting was written.
		rows.getChildAt(0).findViewById(R.id.tips_list_items_check_icon).performClick();
		Platform.applyBrightness(app, 200, 40);
	}

	@Test
	public void backgroundAppsListedAndOpened() throws Exception {
		ActivityController<ViewPagerActivity> controller = openPage();
		ViewPagerActivity main = awaitScan(controller, "Nothing is running in background");

		// The installed package supplies the label that the dialog shows, and the fake running
		// task's top activity ties that package to the background-apps scan.
		PackageInfo info = Platform.install(main, "com.example.music", "Music Player");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(info.packageName, info.packageName + ".Main");
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		controller.pause().resume(); // back to the app: a new scan
		awaitScan(controller, "To save power close the running apps.");

		// The button opens a dialog listing background apps by label; tapping a row opens the
		// app's details settings and dismisses the dialog.
		main.findViewById(R.id.button_show_background_apps).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list_show_backapps_dialog);
		View row = laidOut(list).getChildAt(0);
		assertEquals("Music Player", ((TextView) row.findViewById(R.id.name_back_apps)).getText());
		list.performItemClick(row, 0, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.music", details.getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tipRowsFollowThePlatform() throws Exception {
		// Building the adapter here and calling getView with a null convertView makes each row
		// read the platform state at the moment of the call, so no scan is needed.
		ViewPagerActivity main = openPage().get();
		AdapterTipsItems tips = new AdapterTipsItems(main);
		ListView parent = (ListView) main.findViewById(R.id.list_tips_items);
		// Brightness 79 and GPS turned off both give the optimized tips.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 79);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTip(R.string.tips_brightness_optimized, (tips.getView(0, null, parent)));
		assertTip(R.string.tips_gps_optimized, (tips.getView(4, null, parent)));

		// Mobile data is judged only with the GSM feature present: DATA_CONNECTED shows not
		// optimized and DATA_SUSPENDED shows optimized.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDataState(TelephonyManager.DATA_CONNECTED);
		View dataRow = tips.getView(2, null, parent);
		assertTip(R.string.tips_mobile_data_not_optimized, dataRow);
		dataRow.findViewById(R.id.tips_list_items_check_icon).performClick(); // this platform refuses the switch
		assertTip(R.string.tips_mobile_data_not_optimized, dataRow);
		shadowOf(phone).setDataState(TelephonyManager.DATA_SUSPENDED);
		assertTip(R.string.tips_mobile_data_optimized, (tips.getView(2, null, parent)));

		// With the features removed, both rows show "not supported", and tapping the Bluetooth
		// icon leaves the adapter on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
		View bluetoothRow = tips.getView(3, null, parent);
		assertTip(R.string.bluetooth_not_supported, (bluetoothRow));
		bluetoothRow.findViewById(R.id.tips_list_items_check_icon).performClick();
		assertTrue(bluetooth.isEnabled());
		assertTip(R.string.wifi_not_supported, (tips.getView(1, null, parent)));

		// The GPS icon does not switch anything; it starts the location source settings screen.
		tips.getView(4, null, parent).findViewById(R.id.tips_list_items_check_icon).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void noRemainingTimeWithoutADrainRate() throws Exception {
		// With no Wi-Fi network info, the scan still completes but leaves the remaining-time text
		// empty.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // a device with no Wi-Fi network info
		ViewPagerActivity main = awaitScan(openPage(), "Scan Complete");
		assertEquals("", ((TextView) main.findViewById(R.id.tv_show_rem_time_battery_tips)).getText().toString());
	}

	@Test
	public void remainingTimeFormat() {
		// The scan is an inner class, so it needs a fragment instance, which is not attached here.
		// formatTime takes minutes: 45 gives "45  min" with two spaces, 120 drops a zero minute
		// part, and 125 gives "2 hour 5 min".
		FragmentBatteryTips.ScanBatteryTips scan = new FragmentBatteryTips().new ScanBatteryTips();
		assertEquals("45  min", scan.formatTime(45));
		assertEquals("2 hour", scan.formatTime(120));
		assertEquals("2 hour 5 min", scan.formatTime(125));
	}

}
