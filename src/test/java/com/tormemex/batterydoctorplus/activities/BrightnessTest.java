/*
 * Sets the mode service's static low-battery and brightness-control flags, stores a GPS mode
 * through ModeServiceTest and ticks the service once. It then builds ActivityDummy from the intent
 * the service started and checks the system brightness setting, the window brightness and that the
 * activity finishes at once.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ActivityDummy as the mode service starts it at low battery. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {

	@Test
	public void appliesTheServicesBrightnessAndFinishes() throws Exception {
		ServiceActiveMode.flagLowBattery = true;
		ServiceActiveMode.flagBrightnessControl = true;
		ModeServiceTest.storeMode(ModeServiceTest.GPS, 10);
		ModeServiceTest.tick(ModeServiceTest.service());
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		Activity dummy = Robolectric.buildActivity(ActivityDummy.class, intent).create().get();
		assertEquals(77, Settings.System.getInt(dummy.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		// The window takes brightness as a fraction from 0 to 1, so the setting is divided by 255.
		assertEquals(77 / 255f, dummy.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertTrue(dummy.isFinishing());
	}
}
