/*
 * A list adapter that turns an array of row labels into rows with an icon, a title and an optional
 * checkbox-style second icon. The constructor reads seven advanced-mode flags from the "prefs"
 * SharedPreferences and copies each one as 0 or 1 into this adapter's option arrays and into the
 * matching static arrays on ActivityModes. getView picks the main icon from the label's prefix,
 * and the second icon from the label's suffix and the stored flag. When ActivityModes.modeName
 * starts with "Advanced Mode", tapping the second icon flips one flag in both the local and the
 * static array and redraws the checkbox at once.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterImageArray extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	ImageView imageView;

	/**
	 * Flags per option group, 1 set and 0 clear. Network uses index 0 Wi-Fi, 1 mobile data and 2
	 * Bluetooth; screen uses 0 brightness and 1 timeout; general and schedule use only index 0.
	 * Clicks index these arrays by row position, so a clickable row's position must stay below 5.
	 */
	public int[] advancedModeNetworkOption = new int[5];
	public int[] advancedModeScreenOption = new int[5];
	public int[] advancedModeGeneralOption = new int[5];
	public int[] advancedModeScheduleOption = new int[5];

	/**
	 * Labels shown in order, one row each; their prefixes choose the icon and a "    Allowed" or "
	 * Not" suffix adds the second icon.
	 */
	final String[] values;

	/**
	 * readValues must run before initialisation, which copies the flags it has just loaded.
	 */
	public AdapterImageArray(Context context, String[] rows) {
		values = rows;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		readValues();
		initialisation();
	}

	boolean advancedModeWifi;
	boolean advancedModeMobileData;
	boolean advancedModeBluetooth;

	boolean advancedModeScreenTimeout;
	boolean advancedModeScreenBrightness;

	boolean advancedModeLowBatterySettings;

	boolean advancedModeNightSchedule;

	/**
	 * Each missing key reads as false, so on a fresh install every option array starts at 0.
	 */
	void readValues() {
		SharedPreferences prefs = mContext.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		advancedModeWifi = prefs.getBoolean("advanced_wifi", false);
		advancedModeMobileData = prefs.getBoolean("advanced_mobile_data",
				false);
		advancedModeBluetooth = prefs.getBoolean("advanced_bluetooth", false);
		advancedModeScreenTimeout = prefs.getBoolean("advanced_screen_timeout",
				false);
		advancedModeScreenBrightness = prefs.getBoolean("advanced_brightness",
				false);
		advancedModeLowBatterySettings = prefs.getBoolean(
				"advanced_low_battery_settings", false);
		advancedModeNightSchedule = prefs.getBoolean(
				"advanced_night_schedule", false);
	}

	// Mirrors the stored advanced mode flags into the local and shared option arrays
	private void initialisation() {

		if (advancedModeWifi) {
			advancedModeNetworkOption[0] = 1;
			ActivityModes.localNetwork[0] = 1;
		} else {
			advancedModeNetworkOption[0] = 0;
			ActivityModes.localNetwork[0] = 0;
		}
		if (advancedModeMobileData) {
			advancedModeNetworkOption[1] = 1;
			ActivityModes.localNetwork[1] = 1;
		} else {
			advancedModeNetworkOption[1] = 0;
			ActivityModes.localNetwork[1] = 0;
		}
		if (advancedModeBluetooth) {
			advancedModeNetworkOption[2] = 1;
			ActivityModes.localNetwork[2] = 1;
		} else {
			advancedModeNetworkOption[2] = 0;
			ActivityModes.localNetwork[2] = 0;
		}
		// Screen index 0 is brightness and index 1 is timeout, the reverse of the field order;
		// getView reads the same indexes.
		if (advancedModeScreenBrightness) {
			advancedModeScreenOption[0] = 1;
			ActivityModes.localScreen[0] = 1;
		} else {
			advancedModeScreenOption[0] = 0;
			ActivityModes.localScreen[0] = 0;
		}
		if (advancedModeScreenTimeout) {
			advancedModeScreenOption[1] = 1;
			ActivityModes.localScreen[1] = 1;
		} else {
			advancedModeScreenOption[1] = 0;
			ActivityModes.localScreen[1] = 0;
		}
		if (advancedModeLowBatterySettings) {
			advancedModeGeneralOption[0] = 1;
			ActivityModes.localGeneral[0] = 1;
		} else {
			advancedModeGeneralOption[0] = 0;
			ActivityModes.localGeneral[0] = 0;
		}
		if (advancedModeNightSchedule) {
			advancedModeScheduleOption[0] = 1;
			ActivityModes.localSchedule[0] = 1;
		} else {
			advancedModeScheduleOption[0] = 0;
			ActivityModes.localSchedule[0] = 0;
		}
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public String getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row reuses its cached AppViewHolder and is fully rebound: icon, title and second
	 * icon are set again for the current label.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AppViewHolder holder;

		// convertView handling
		if (convertView == null) { // if it's not recycled, initialize some
									// attributes
			convertView = mInflater.inflate(R.layout.rowlayout, null);
			holder = new AppViewHolder();
			holder.mTitle = (TextView) convertView.findViewById(R.id.secondline);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mAllowedIcon = (ImageView) convertView
					.findViewById(R.id.secondIcon);

			// The click listener is set only when a row is first inflated, and a recycled row keeps
			// it. The position tag it reads is set again below on every call.
			if (ActivityModes.modeName.startsWith("Advanced Mode")) {
				// This field is overwritten by each newly inflated row, so it holds only the most
				// recent one.
				imageView = (ImageView) convertView
						.findViewById(R.id.secondIcon);
				imageView.setTag(position);
				// the list's id tells the click handler which option group this row belongs to
				imageView.setId(parent.getId());
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PlaySound.playClickSound(mContext);

						// The id tested here is the list id copied onto the icon, so the parent
						// ListView decides the group, and the position tag decides the index.
						// Example: tapping the row at position 2 in the data policy list while
						// localNetwork[2] is 0 sets both arrays to 1 and shows cheq_box2.
						if (v.getId() == R.id.list_mode_activity_data_policy) {
							// cheq_box2 marks a set flag and cheq_box1 a clear one, matching the
							// choice getView makes when it binds a row.
							if (advancedModeNetworkOption[((Integer) v.getTag())] == 0) {
								// 0 means false
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box2));
								advancedModeNetworkOption[((Integer) v.getTag())] = 1;
								ActivityModes.localNetwork[((Integer) v
										.getTag())] = 1;

							} else {
								// 1 means true
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box1));
								advancedModeNetworkOption[((Integer) v.getTag())] = 0;
								ActivityModes.localNetwork[((Integer) v
										.getTag())] = 0;
								Log.d("image testing", "in else");

							}
						}

						else if (v.getId() == R.id.list_mode_activity_screen_control) {
							if (advancedModeScreenOption[((Integer) v.getTag())] == 0) {
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box2));
								advancedModeScreenOption[((Integer) v.getTag())] = 1;
								ActivityModes.localScreen[((Integer) v
										.getTag())] = 1;

							} else {
								// 1 means true
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box1));
								advancedModeScreenOption[((Integer) v.getTag())] = 0;
								ActivityModes.localScreen[((Integer) v
										.getTag())] = 0;
							}
						}

						else if (v.getId() == R.id.list_mode_activity_general_control) {
							if (advancedModeGeneralOption[((Integer) v.getTag())] == 0) {
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box2));
								advancedModeGeneralOption[((Integer) v.getTag())] = 1;
								ActivityModes.localGeneral[((Integer) v
										.getTag())] = 1;

							} else {
								// 1 means true
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box1));
								advancedModeGeneralOption[((Integer) v.getTag())] = 0;
								ActivityModes.localGeneral[((Integer) v
										.getTag())] = 0;

							}
						}

						else if (v.getId() == R.id.list_mode_activity_schedule_control) {
							if (advancedModeScheduleOption[((Integer) v.getTag())] == 0) {
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box2));
								advancedModeScheduleOption[((Integer) v.getTag())] = 1;
								ActivityModes.localSchedule[((Integer) v
										.getTag())] = 1;

							} else {
								// 1 means true
								((ImageView) v)
										.setImageDrawable(v
												.getResources()
												.getDrawable(
														R.drawable.cheq_box1));
								advancedModeScheduleOption[((Integer) v.getTag())] = 0;
								ActivityModes.localSchedule[((Integer) v
										.getTag())] = 0;

							}
						}

					}
				});
			}

			holder.mDescription = (TextView) convertView
					.findViewById(R.id.tv_mode_contents);
			convertView.setTag(holder);

		} // convertView not null
		else
			holder = (AppViewHolder) convertView.getTag();
		// mAllowedIcon is the same view the click listener reads, so refreshing its tag on every
		// bind points a recycled row's listener at the row's current position.
		holder.mAllowedIcon.setTag(position);

		// Populate widgets with values
		String stringName = values[position];
		// Prefixes are tested in this order and the first match wins. A label matching none of
		// them gets ic_launcher, and the full label, suffix included, is set as the title for now.
		if (stringName.startsWith("Normal")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.normal));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("Intelligent")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.intelligent));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("General Power Saving")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.general_power_saving));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("Advanced Mode")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.advanced_mode));
			holder.setTitle(stringName);
		}

		else if (stringName.startsWith("Wi-Fi")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.wifi_mode));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("Mobile Data")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.mobile_data_mode));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("Bluetooth")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.bluetooth_mode));
			holder.setTitle(stringName);
		}

		else if (stringName.startsWith("Screen Brightness")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.brightness_mode));
			holder.setTitle(stringName);
		} else if (stringName.startsWith("Screen Timeout")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.screen_timeout));
			holder.setTitle(stringName);
		}

		else if (stringName.startsWith("Low Battery Settings")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.low_battery_setting));
			holder.setTitle(stringName);
		}

		else if (stringName.startsWith("Night Schedule")) {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.night_schedule));
			holder.setTitle(stringName);
		}

		else {
			holder.setIcon(mContext.getResources().getDrawable(
					R.drawable.ic_launcher));
			holder.setTitle(stringName);
		}

		// The suffix starts with four spaces, so only labels built with that exact padding get the
		// checkbox. A suffixed label whose prefix is not listed below keeps whatever second icon
		// the view already had, which for a recycled row is the previous row's.
		if (stringName.endsWith("    Allowed")
				|| stringName.endsWith("    Not")) {

			holder.mAllowedIcon.setVisibility(View.VISIBLE);
			if (stringName.startsWith("Bluetooth")) {
				if (advancedModeNetworkOption[2] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			} else if (stringName.startsWith("Wi-Fi")) {
				if (advancedModeNetworkOption[0] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			} else if (stringName.startsWith("Mobile Data")) {
				if (advancedModeNetworkOption[1] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			}

			else if (stringName.startsWith("Screen Brightness")) {
				if (advancedModeScreenOption[0] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			} else if (stringName.startsWith("Screen Timeout")) {
				if (advancedModeScreenOption[1] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			}

			else if (stringName.startsWith("Low Battery Settings")) {
				if (advancedModeGeneralOption[0] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			}

			else if (stringName.startsWith("Night Schedule")) {
				if (advancedModeScheduleOption[0] == 1) {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box2));
				} else {
					holder.setAllowedIcon(mContext.getResources().getDrawable(
							R.drawable.cheq_box1));
				}
			}

		}

		// replace removes every "Not" in the label, not only the suffix. For example "Wi-Fi
		// Not" becomes "Wi-Fi    ". Outside advanced mode the checkbox chosen above is replaced by
		// the not_allowed icon.
		if (stringName.endsWith("    Not")) {
			stringName = stringName.replace("Not", "");
			holder.setTitle(stringName);
			if (!ActivityModes.modeName.startsWith("Advanced Mode"))
				holder.setAllowedIcon(mContext.getResources().getDrawable(
						R.drawable.not_allowed));
		}

		// stringName may already have been changed by the step above, so this test runs on the
		// edited label.
		if (stringName.endsWith("    Allowed")) {
			stringName = stringName.replace("Allowed", "");
			holder.setTitle(stringName);
			if (!ActivityModes.modeName.startsWith("Advanced Mode"))
				holder.setAllowedIcon(mContext.getResources().getDrawable(
						R.drawable.allowed));
		}

		return convertView;
	}

	/**
	 * Caches the row's child views on the row's tag, so rebinding a recycled row needs no further
	 * findViewById lookups.
	 */
	public class AppViewHolder {

		private TextView mTitle;
		private TextView mDescription;
		private ImageView mIcon;
		private ImageView mAllowedIcon;

		public void setTitle(String title) {
			mTitle.setText(title);
		}

		public void setDescription(String description) {
			mDescription.setText(description);
		}

		/**
		 * A null drawable is ignored and the previous image stays.
		 */
		public void setIcon(Drawable img) {
			if (img != null)
				mIcon.setImageDrawable(img);
		}

		public void setAllowedIcon(Drawable img) {
			if (img != null)
				mAllowedIcon.setImageDrawable(img);
		}

	}

}
