/*
 * Stand-in for the Flurry analytics library's FlurryAgent. Analytics is a remote service, so this
 * stand-in records and sends nothing: both calls do nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
