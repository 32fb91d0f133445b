/*
 * Tests the power usage page (pager item 4) after its background scan has finished. The scan runs
 * as an AsyncTask, so openPage polls until the progress bar disappears. With no platform battery
 * statistics in Robolectric, the page shows a message instead of a list. The ranking test then
 * fills the page's fields and adapter by hand to check the percent text and the tap-to-details
 * intent. The @After method pauses the shared controller so the scan stops between tests.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Page 4 of the main screen: apps ranked by power, from the platform's battery statistics. */
@RunWith(RobolectricTestRunner.class)
public class PowerUsagePageTest {

	/**
	 * Every test must call openPage before it ends, because leave() uses this field and would
	 * throw on null.
	 */
	private ActivityController<ViewPagerActivity> controller;

	@Before
	public void ownThreads() {
		// tasks left sleeping by an earlier test must not hold up this test's tasks
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@After
	public void leave() {
		controller.pause(); // cancels the pages' scans
	}

	/**
	 * The loop polls at most 40 times 50 ms, about 2 seconds, while the scan's progress bar is
	 * still in the layout; it does not fail on a timeout, so a slow scan shows up in the later
	 * assertions instead.
	 */
	private ViewPagerActivity openPage() throws InterruptedException {
		controller = Robolectric.buildActivity(ViewPagerActivity.class).setup().visible();
		ViewPagerActivity main = controller.get();
		main.vp.setCurrentItem(4);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 40 && main.findViewById(R.id.pbar_battery_consumption) != null; i++) {
			Thread.sleep(50); // the scan is an AsyncTask
			ShadowLooper.idleMainLooper();
		}
		return main;
	}

	@Test
	public void noStatisticsReplacesTheScanningBar() throws Exception {
		ViewPagerActivity main = openPage();
		LinearLayout box = (LinearLayout) main.findViewById(R.id.linearlayout_battery_consumption);
		// Without battery statistics, the scan leaves exactly one child in the box: the message
		// text.
		assertEquals(1, box.getChildCount());
		assertEquals("No statistical data is available for this device.", ((TextView) box.getChildAt(0)).getText());
		assertNull(main.findViewById(R.id.textView_battery_consumption));
		assertEquals(0, ((ListView) main.findViewById(R.id.list_battery_consumption)).getCount());
	}

	/**
	 * The package name is built from the lowercased name, so "Mid" becomes com.example.mid, which
	 * is the package the tap test expects in the intent.
	 */
	private static UidDetails app(ViewPagerActivity main, String name, double power) {
		UidDetails uid = new UidDetails(main);
		uid.setUidName(name);
		uid.setPackageName("com.example." + name.toLowerCase());
		uid.setPowerUsage(power);
		return uid;
	}

	@Test
	public void rankingHighestFirstAndTapOpensDetails() throws Exception {
		ViewPagerActivity main = openPage();
		FragmentBatteryConsumption page = main.fragmentBatteryConsumption;
		List<UidDetails> apps = new ArrayList<UidDetails>();
		apps.add(app(main, "Small", 0.3));
		apps.add(app(main, "Big", 120));
		apps.add(app(main, "Mid", 79.7));
		// The page keeps package names in a separate list from uidDetails, so both are filled from
		// the same app objects.
		for (UidDetails uid : apps) {
			page.packageNamesList.add(uid.getPackageName());
		}
		// Percents are taken against a total of 200: 120 shows as 60%, 79.7 (39.85) shows as 39%,
		// and 0.3 (0.15) shows as 1%, with the rows ordered highest first.
		FragmentBatteryConsumption.totalPower = 200;
		page.uidDetails = apps;
		ListView list = (ListView) main.findViewById(R.id.list_battery_consumption);
		list.setAdapter(new AdapterUidList(apps, main));
		// The list is laid out at 480 by 2000 so that all three rows become children and can be
		// read by index.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.append(((TextView) row.findViewById(R.id.uidName)).getText())
					.append(((TextView) row.findViewById(R.id.uid_percent)).getText()).append(' ');
		}
		assertEquals("Big(60%) Mid(39%) Small(1%) ", rows.toString());

		// After sorting, position 1 is Mid, so the app details intent must carry
		// package:com.example.mid.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.mid", details.getDataString());
	}

	@Test
	public void appNameIsItsLabelOrItsUid() throws Exception {
		ViewPagerActivity main = openPage();
		Platform.install(main, "com.example.music", "Music Player");
		// Only uid 10077 is mapped to an installed package; uid 10078 has no package, so getName
		// falls back to the uid as a decimal string.
		shadowOf(main.getPackageManager()).setPackagesForUid(10077, "com.example.music");
		assertEquals("Music Player", main.fragmentBatteryConsumption.getName(10077));
		assertEquals("10078", main.fragmentBatteryConsumption.getName(10078));
	}
}
