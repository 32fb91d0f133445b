/*
 * Drives page 2 of the main screen, which lists each hardware component's share of the current
 * draw and opens a control when a row is tapped. device() switches on Wi-Fi, Bluetooth, GPS and
 * mobile data, and patches the platform power profile so every component the app reads draws 0.1,
 * which gives round shares. restoreProfile undoes the patch. rows() lays the list out at a fixed
 * size so every row exists as a child, then flattens each row to name, percent and progress. The
 * tests cover the percent rule, refresh, the pie dialog, each row's control and how the draw
 * follows connection state.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Page 2 of the main screen: power share per hardware component and each component's control. */
@RunWith(RobolectricTestRunner.class)
public class HardwarePageTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * The static map behind PowerProfile, shared by every instance; an entry added here is seen by
	 * the app and must be removed after each test.
	 */
	private Map<String, Double> profile;

	@Before
	@SuppressWarnings("unchecked")
	public void device() throws Exception {
		// This platform's power profile keeps the screen's draw under "screen.on.display0" only; a
		// device with the older profile the app reads also has it under "screen.on".
		Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
		// An instance is built first so the static map is loaded before it is read.
		powerProfile.getConstructor(Context.class).newInstance(app);
		Field items = powerProfile.getDeclaredField("sPowerItemMap");
		items.setAccessible(true);
		profile = (Map<String, Double>) items.get(null);
		profile.put("screen.on", profile.get("screen.on.display0")); // 0.1, "screen.full" absent: 0

		wifi.setWifiEnabled(true); // wifi.on 0.1 (not connected)
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // bluetooth.on 0.1
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true); // gps.on 0.1
		Platform.network(app, ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED); // radio.active 0.1
		// Brightness has no effect on the share here because screen.full is absent, which leaves
		// the Display draw at screen.on alone.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 60);
		// cpu.active + cpu.idle = 0.2; no sensors: total 0.7
	}

	@After
	public void restoreProfile() {
		// Removes the added key so the shared static map does not carry it into other tests.
		profile.remove("screen.on");
	}

	private ViewPagerActivity openPage() {
		ViewPagerActivity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible().get();
		main.vp.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static ListView list(ViewPagerActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list_hardware_consumption);
		// Laid out at 480 by 3000 px so every row is attached as a child; a ListView that has not
		// been laid out has none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		return list;
	}

	private static String rows(ViewPagerActivity main) {
		ListView list = list(main);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.hardwareName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.hardware_percent)).getText() + " "
					+ ((ProgressBar) row.findViewById(R.id.hardwareProgressBar)).getProgress());
		}
		return rows.toString();
	}

	private static View row(ViewPagerActivity main, String name) {
		ListView list = list(main);
		int i = 0;
		// Loops until the name matches; an absent name runs past the last child, where getChildAt
		// returns null and the loop fails instead of returning.
		while (!name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.hardwareName)).getText())) {
			i++;
		}
		return list.getChildAt(i);
	}

	@Test
	public void sharesRefreshAndGraph() {
		ViewPagerActivity main = openPage();
		// Each 0.1 component is 0.1/0.7, 14.28%, floored to 14, and CPU at 0.2 is 28.57%, floored
		// to 28; the progress bar takes the same whole number.
		String shares = "[Wi-Fi (14%) 14, Display (14%) 14, CPU (28%) 28, Gps (14%) 14, Bluetooth (14%) 14, "
				+ "Radio (14%) 14]";
		assertEquals(shares, rows(main));
		main.vp.setCurrentItem(0); // the page's view goes, and is made again on the way back
		ShadowLooper.idleMainLooper();
		main.vp.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(shares, rows(main));

		// With Wi-Fi off its row goes and the total falls to 0.6, so each 0.1 becomes 16% and CPU
		// 33%.
		wifi.setWifiEnabled(false);
		main.findViewById(R.id.image_refresh).performClick();
		assertEquals("[Display (16%) 16, CPU (33%) 33, Gps (16%) 16, Bluetooth (16%) 16, Radio (16%) 16]",
				rows(main));

		main.findViewById(R.id.image_show_hardware_graph).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		GraphicalView pie = (GraphicalView) ((LinearLayout) dialog.findViewById(R.id.lin_lay_dialog_hardware_graph))
				.getChildAt(0);
		CategorySeries series = pie.getSeries();
		StringBuilder slices = new StringBuilder();
		for (int i = 0; i < series.getItemCount(); i++) {
			slices.append(series.getCategory(i)).append('=').append(Math.round(series.getValue(i) * 10) / 10.0).append(' ');
		}
		// The pie uses its own labels (GPS, Screen), its own order and unfloored shares: 0.1/0.6
		// is 16.7 once rounded to one place here.
		assertEquals("Bluetooth=16.7 GPS=16.7 Radio=16.7 Screen=16.7 CPU=33.3 ", slices.toString());
		// The renderer count must match the slice count.
		assertEquals(series.getItemCount(), pie.getRenderer().getSeriesRendererCount());
	}

	@Test
	public void wifiAndBluetoothDialogsSwitchThem() {
		ViewPagerActivity main = openPage();
		row(main, "Wi-Fi").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Wi-Fi Control", ((TextView) dialog.findViewById(R.id.custom_dialog_title_text)).getText());
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_wifi_on)).isChecked());
		dialog.findViewById(R.id.rb_wifi_on).performClick(); // already on: nothing happens
		assertTrue(wifi.isWifiEnabled() && dialog.isShowing());
		// Choosing off switches Wi-Fi off and closes the dialog.
		dialog.findViewById(R.id.rb_wifi_off).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertFalse(dialog.isShowing());

		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		row(main, "Bluetooth").performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Bluetooth Control", ((TextView) dialog.findViewById(R.id.custom_dialog_title_text)).getText());
		// The Bluetooth dialog reuses the Wi-Fi radio button ids, so rb_wifi_off switches
		// Bluetooth off.
		dialog.findViewById(R.id.rb_wifi_off).performClick();
		assertFalse(bluetooth.isEnabled());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void displayGpsAndRadioOpenTheirControls() throws Exception {
		ViewPagerActivity main = openPage();
		row(main, "Display").performClick();
		Platform.applyBrightness(app, 60, 200);

		row(main, "Display").performClick(); // Apply with the bar unmoved only closes
		// The setting changes behind the open dialog; Apply with the bar unmoved must leave this
		// 10 in place.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_apply_brightness).performClick();
		assertEquals(10, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

		row(main, "Gps").performClick();
		// Gps opens the system location settings instead of a dialog.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// Data is marked connected so the Radio dialog opens with its on button checked.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDataState(TelephonyManager.DATA_CONNECTED);
		row(main, "Radio").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("MobileData\\Radio Control", ((TextView) dialog.findViewById(R.id.custom_dialog_title_text)).getText());
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_wifi_on)).isChecked());
		// The Radio row shows a dialog and starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		ListView list = list(main); // the Wi-Fi row's view, reused for the CPU row, opens nothing
		// Passing the Wi-Fi row as convertView makes the adapter rebind it as row 2, CPU; its
		// click must open no dialog, so the click follows the row's current item, not the view.
		list.getAdapter().getView(2, row(main, "Wi-Fi"), list).performClick();
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void drawFollowsWhatIsOnAndConnected() {
		ViewPagerActivity main = openPage();
		// Wi-Fi connected adds wifi.active, while mobile disconnected drops the Radio row.
		Platform.network(app, ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
		Platform.network(app, ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED);
		// A screen that is not interactive drops the Display row.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP,
				BluetoothProfile.STATE_CONNECTED);
		main.findViewById(R.id.image_refresh).performClick();
		// wifi.on + wifi.active 0.2, cpu 0.2, bluetooth.on + bluetooth.active 0.2: no Display, Gps or Radio
		assertEquals("[Wi-Fi (33%) 33, CPU (33%) 33, Bluetooth (33%) 33]", rows(main));
	}

	@Test
	public void percentIsFlooredAndAtLeastOne() {
		ViewPagerActivity main = openPage();
		List<HardwareDetails> items = new ArrayList<HardwareDetails>();
		for (double power : new double[] { 37.9, 0.2 }) {
			HardwareDetails item = new HardwareDetails(main);
			item.setHardwareName("CPU");
			item.setPowerUsage(power);
			items.add(item);
		}
		// With a total of 100, 37.9 floors to 37 and 0.2 floors to 0, which is raised to the
		// minimum of 1.
		FragmentHardwareUsage.powerConsumeRate = 100;
		AdapterHardwareList adapter = new AdapterHardwareList(items, main);
		FragmentHardwareUsage.powerConsumeRate = 1; // read once, when the adapter is made
		ListView list = (ListView) main.findViewById(R.id.list_hardware_consumption);
		// Setting the adapter directly replaces the page's own rows for this check.
		list.setAdapter(adapter);
		assertEquals("[CPU (37%) 37, CPU (1%) 1]", rows(main));
	}
}
