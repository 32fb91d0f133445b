/*
 * Static helpers that put the emulated device into a chosen state through Robolectric shadows and
 * drive the brightness dialog as a user would. They hold no state. applyBrightness needs the
 * brightness dialog to be the latest dialog shown.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.SeekBar;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Device state that the page tests set as the platform would. */
final class Platform {

	private Platform() {
	}

	/**
	 * The coarse NetworkInfo.State is derived from the detailed state: CONNECTED only when the
	 * detailed state is CONNECTED, and DISCONNECTED for anything else; the subtype is 0 and the
	 * network is marked available.
	 */
	static void network(Context context, int type, NetworkInfo.DetailedState state) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
				ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED
						? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Installs an app with the given label. */
	static PackageInfo install(Context context, String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Setting the label as nonLocalizedLabel lets the package manager return it without any
		// resources, so a page that shows app labels reads exactly this string.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
		return info;
	}

	/** In the open brightness dialog, which shows the current value, moves the bar and applies it. */
	static void applyBrightness(Context context, int shown, int moved) {
		// The dialog must already be open: the method asserts that the bar shows the current
		// value, moves it, applies it, and then checks the system brightness setting.
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.s_bar_brightness_control);
		assertEquals(shown, bar.getProgress());
		bar.setProgress(moved);
		dialog.findViewById(R.id.button_apply_brightness).performClick();
		// The default of -1 makes a setting that was never written fail the comparison instead of
		// passing by chance.
		assertEquals(moved, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertFalse(dialog.isShowing());
	}
}
