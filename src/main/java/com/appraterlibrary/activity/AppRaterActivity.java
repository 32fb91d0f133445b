/*
 * A one-screen prompt whose two button handlers are bound from the activity_app_rater layout;
 * onCreate caches the package name, so both handlers rely on it having run first.
 */
package com.appraterlibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.teldatia.appraterlibrary.activity.R;

/**
 * Asks the user to rate the app. Submit opens the store page of the package given in the
 * "package_name" extra; No thanks closes the prompt.
 */
public class AppRaterActivity extends Activity {

	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_rater);
		// Null when the extra is absent, and the string concatenation in onSubmit then yields
		// id=null.
		packageName = getIntent().getStringExtra("package_name");
	}

	/** Called by the Submit button of activity_app_rater. */
	public void onSubmit(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
		finish();
	}

	/** Called by the No thanks button of activity_app_rater. */
	public void onNoThanks(View view) {
		finish();
	}
}
