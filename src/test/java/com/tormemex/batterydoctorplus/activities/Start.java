/*
 * Runs the app from its launcher activity into whatever activity the splash opens, and prints the
 * title, charge percent, charge source and selected mode. It then draws the main screen into a PNG
 * file. It asserts nothing and serves as a smoke run. A sticky battery broadcast sent before
 * launch gives the screens a reading (45%, charging on AC). Setting the "large" system property
 * switches the run to large landscape qualifiers and a 1280-pixel-wide image. Native graphics mode
 * is set so that drawing to the Canvas produces real pixels.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start: runs the app from its launcher activity and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean reads a JVM system property, for example -Dlarge=true; the qualifiers
		// must be set before any activity is built.
		if (Boolean.getBoolean("large")) {
			RuntimeEnvironment.setQualifiers("+large-land");
		}
		// The sticky broadcast is sent before launch, so any receiver that registers for battery
		// changes gets this reading as soon as it registers.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
		// Three seconds of looper time are run so the splash's delayed start of the next activity
		// fires; if the splash started nothing, next is null and the following line throws.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getShortClassName());

		@SuppressWarnings("unchecked")
		Class<? extends Activity> mainClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		ActionBarActivity main = (ActionBarActivity) Robolectric.buildActivity(mainClass, next).setup().visible().get();
		// This waits 30 times 100 ms, 3 seconds in all, idling the looper each time so the bar's
		// posted updates reach the views.
		for (int i = 0; i < 30; i++) { // the usage page's bar counts up to the charge on its own thread
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// A custom action bar view is used as the title only when it is a TextView; otherwise the
		// activity title is printed.
		View title = main.getSupportActionBar().getCustomView();
		System.out.println("title: " + (title instanceof TextView ? ((TextView) title).getText() : main.getTitle()));
		System.out.println("percent: " + text(main, R.id.tv_charge_remain));
		System.out.println("charge: " + text(main, R.id.tv_charging_via));
		System.out.println("mode: " + text(main, R.id.selectedMode));

		View screen = main.getWindow().getDecorView();
		// The window is measured and laid out at the same size as the bitmap (480 or 1280 by 800),
		// so the drawing fills the image exactly.
		int width = Boolean.getBoolean("large") ? 1280 : 480, height = 800;
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must exist or
		// FileOutputStream throws; try-with-resources closes the stream even if compression fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/main-screen.png");
	}

	/**
	 * Returns "(not shown)" instead of throwing when the id is not in the current view hierarchy.
	 */
	private static CharSequence text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view == null ? "(not shown)" : view.getText();
	}
}
