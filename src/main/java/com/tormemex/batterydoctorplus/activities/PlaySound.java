/*
 * Application subclass whose onCreate loads two sound clips and the shared preferences into static
 * fields. Its static helpers play a clip with the music stream at half volume, then restore the
 * earlier volume. The play methods read prefs without a null check, so onCreate must have run
 * first.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.tormemex.batterydoctorplus.R;

public class PlaySound extends Application {
	
	private static SharedPreferences prefs;
	private static MediaPlayer clickPlayer;
	private static MediaPlayer alertPlayer;
    static int initVolume;
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If a clip fails to load, its field is left null, and the play methods check for null
			// before starting it.
			clickPlayer = MediaPlayer.create(this, R.raw.button_output);
        } catch (Exception e) {
			e.printStackTrace();
		}
		try {
			alertPlayer = MediaPlayer.create(this, R.raw.alert);
		} catch (Exception e) {
			e.printStackTrace();
		}
		prefs = getMyPrefrences(this);
	}
	
	private SharedPreferences getMyPrefrences(Context mContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, MODE_MULTI_PROCESS lets other processes of the app see changes to
			// the "prefs" file.
			return getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		} else {
			return getSharedPreferences("prefs", Context.MODE_PRIVATE);
		}
	}

	public static void setVolume(Context mContext) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The current volume is saved statically so that setInitVolume can restore it. Halving
		// uses integer division, so 15 becomes 7 and 1 becomes 0.
		initVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume/2, 0);
	}

	public static void setInitVolume(Context mContext) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0);
	}

	public static void playClickSound(Context mContext) {
		setVolume(mContext);
		// The volume is lowered and restored even when sound is off or the clip is missing. Sound
		// stays on until the "app_sound" preference is set to false.
		if (clickPlayer != null && prefs.getBoolean("app_sound", true)) {
			clickPlayer.start();
		}
		setInitVolume(mContext);
    }
	
	public static void playAlertSound(Context mContext) {
		// Unlike playClickSound, this method changes the volume only when the alert will actually
		// play.
		if (alertPlayer != null && prefs.getBoolean("app_sound", true)) {
			setVolume(mContext);
			alertPlayer.start();
			setInitVolume(mContext);
		}
	}
}
