/*
 * Backs a five-row list of battery tips (brightness, Wi-Fi, mobile data, Bluetooth, GPS), showing
 * for each row whether its setting counts as optimized and letting the row's check icon change
 * that setting. getView fills a recycled row holder, reads the live state through the is...Enabled
 * helpers or getBrightness, and hands it to setDetailForItem, which picks the icon and text.
 * Clicks toggle Wi-Fi and Bluetooth directly, switch mobile data through reflection, open the
 * system location settings for GPS, and open a slider dialog for brightness. The INDEX_ values
 * must match the order of tipsItems and tipsItemsIcon.
 */
package com.tormemex.batterydoctorplus.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdapterTipsItems extends BaseAdapter {

	Context mContext;
	LayoutInflater mLayoutInflater;
	TextView textDetails;
	ImageView imageCheckIcon;

	/**
	 * Raw screen_brightness value at or above which the brightness row reads as not optimized;
	 * with the usual 0–255 setting range, 120 gives not optimized and 50 gives optimized.
	 */
	int BRIGHTNESS_THRESHOLD_VALUE = 80;
	/**
	 * Each INDEX_ value is a row position and an index into both arrays below, so reordering
	 * either array without these breaks the row-to-action mapping.
	 */
	int INDEX_BRIGHTNESS = 0;
	int INDEX_WIFI = 1;
	int INDEX_MOBILE_DATA = 2;
	int INDEX_BLUETOOTH = 3;
	int INDEX_GPS = 4;
	String tipsItems[] = { "Brightness", "Wi-Fi", "Mobile Data", "Bluetooth", "Gps" };
	int tipsItemsIcon[] = { R.drawable.brightness_tips, R.drawable.wifi_tips,
			R.drawable.mobile_data_tips, R.drawable.bluetooth_tips, R.drawable.gps_tips };

	public AdapterTipsItems(Context c) {
		mContext = c;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// The row count comes from the label array, so tipsItemsIcon must have at least as many
		// entries.
		return tipsItems.length;
	}

	@Override
	public String getItem(int pos) {
		// The item is the row's label, not a state object.
		return tipsItems[pos];
	}

	@Override
	public long getItemId(int pos) {
		// Positions double as ids because the list is fixed.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TipsItemsHolder tipsItemsHolder;
		// Rows are inflated once and then reused through the holder kept in the view's tag, so
		// every field set below must be set for every position or a recycled row keeps another
		// row's state.
		if (convertView == null) {

			convertView = mLayoutInflater.inflate(
					R.layout.row_layout_battery_tips, null);
			tipsItemsHolder = new TipsItemsHolder();
			tipsItemsHolder.icon = (ImageView) convertView
					.findViewById(R.id.tips_list_items_icon);
			tipsItemsHolder.checkIcon = (ImageView) convertView
					.findViewById(R.id.tips_list_items_check_icon);
			tipsItemsHolder.tvName = (TextView) convertView
					.findViewById(R.id.tips_list_items_name);
			tipsItemsHolder.tvDetails = (TextView) convertView
					.findViewById(R.id.tips_list_items_des);
			convertView.setTag(tipsItemsHolder);
		} else {
			tipsItemsHolder = (TipsItemsHolder) convertView.getTag();
		}

		tipsItemsHolder.setName(tipsItems[position]);
		tipsItemsHolder.setIcon(mContext.getResources().getDrawable(
				tipsItemsIcon[position]));

		if (position == INDEX_WIFI) {

			if (mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_WIFI)) {
				setDetailForItem(tipsItemsHolder, isWifiEnabled(mContext),
						R.string.tips_wifi_optimized,
						R.string.tips_wifi_not_optimized);
			} else {
				// Without the feature the row shows the "not supported" text with the checked
				// icon, because false selects the third argument in setDetailForItem.
				setDetailForItem(tipsItemsHolder, false,
						R.string.wifi_not_supported,
						R.string.tips_wifi_not_optimized);
			}

		} else if (position == INDEX_MOBILE_DATA) {

			// Mobile data is offered if the device reports either GSM or CDMA telephony.
			if (mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_TELEPHONY_GSM)
					|| mContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY_CDMA)) {
				setDetailForItem(tipsItemsHolder,
						isMobileDataEnabled(mContext),
						R.string.tips_mobile_data_optimized,
						R.string.tips_mobile_data_not_optimized);
			} else {
				setDetailForItem(tipsItemsHolder, false,
						R.string.data_not_supported,
						R.string.tips_mobile_data_not_optimized);
			}

		} else if (position == INDEX_BLUETOOTH) {

			if (mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH)) {
				setDetailForItem(tipsItemsHolder,
						isBluetoothEnabled(mContext),
						R.string.tips_bluetooth_optimized,
						R.string.tips_bluetooth_not_optimized);
			} else {
				setDetailForItem(tipsItemsHolder, false,
						R.string.bluetooth_not_supported,
						R.string.tips_bluetooth_not_optimized);
			}

		} else if (position == INDEX_GPS) {
			// GPS has no feature check, so a device without a location manager provider would
			// still reach isGpsEnabled.
			setDetailForItem(tipsItemsHolder, isGpsEnabled(mContext),
					R.string.tips_gps_optimized, R.string.tips_gps_not_optimized);
		}

		// Final copy so the click listener can update this row's views.
		final TipsItemsHolder holder = tipsItemsHolder;
		/*
		 * For checking/unchecking any state
		 */
		tipsItemsHolder.checkIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				PlaySound.playClickSound(mContext);
				boolean state;

				// This listener is set for every row; for the brightness row it is replaced
				// further down.
				if (position == INDEX_WIFI) {

					WifiManager wifiManager = (WifiManager) mContext
							.getSystemService(Context.WIFI_SERVICE);

					state = isWifiEnabled(mContext);
					wifiManager.setWifiEnabled(!state);

					// The row flips to the opposite state right away, without reading the Wi-Fi
					// state again.
					setDetailForItem(holder, !state,
							R.string.tips_wifi_optimized,
							R.string.tips_wifi_not_optimized);
				}

				else if (position == INDEX_BLUETOOTH) {

					if (mContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH)) {
						BluetoothAdapter bluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
						// Reading the adapter's own state here, rather than calling
						// isBluetoothEnabled, avoids a second feature check already done above.
						state = bluetoothAdapter.isEnabled();

						if (state) {
							bluetoothAdapter.disable();
						} else {
							bluetoothAdapter.enable();
						}

						setDetailForItem(holder, !state,
								R.string.tips_bluetooth_optimized,
								R.string.tips_bluetooth_not_optimized);
					} else {
						setDetailForItem(holder, false,
								R.string.bluetooth_not_supported,
								R.string.tips_bluetooth_not_optimized);
					}

				} else if (position == INDEX_MOBILE_DATA) {

					if (mContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_TELEPHONY_GSM)
							|| mContext.getPackageManager().hasSystemFeature(
									PackageManager.FEATURE_TELEPHONY_CDMA)) {

						// Mobile data state is read from the telephony data connection, so a data
						// switch that is on but not yet connected reads as off.
						state = isMobileDataEnabled(mContext);
						// A refused switch leaves the row on the current state.
						if (setMobileDataEnabled(mContext, !state))
							state = !state;

						setDetailForItem(holder, state,
								R.string.tips_mobile_data_optimized,
								R.string.tips_mobile_data_not_optimized);
					} else {
						setDetailForItem(holder, false,
								R.string.data_not_supported,
								R.string.tips_mobile_data_not_optimized);
					}

				} else if (position == INDEX_GPS) {

					// GPS cannot be switched from here; the row text only changes when getView
					// runs again after the user returns.
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mContext.startActivity(myIntent);

				}
			}
		});

		/*
		 * For Brightness Setting
		 */
		if (position == INDEX_BRIGHTNESS) {

			// The brightness row never goes through setDetailForItem, so its check icon is a
			// settings button instead of a checked or unchecked mark.
			tipsItemsHolder.setCheckIcon(mContext.getResources().getDrawable(
					R.drawable.tips_brightness_setting));
			tipsItemsHolder.checkIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					PlaySound.playClickSound(mContext);
					showBrightnessControlDialog(R.drawable.brightness_tips,
							mContext);

				}
			});

			// A missing brightness setting makes getBrightness return 0, which reads as optimized.
			if (getBrightness(mContext) >= BRIGHTNESS_THRESHOLD_VALUE) {
				tipsItemsHolder.setDetailState(mContext.getResources()
						.getString(R.string.tips_brightness_not_optimized));

			} else {
				tipsItemsHolder.setDetailState(mContext.getResources()
						.getString(R.string.tips_brightness_optimized));
			}
		}

		return convertView;
	}

	/**
	 * Turns mobile data on or off by reflection: it reads the ConnectivityManager's private
	 * mService field and calls its hidden setMobileDataEnabled(boolean). Any failure is logged
	 * and returns false, so the caller's row keeps the current state.
	 */
	private boolean setMobileDataEnabled(Context context, boolean enabled) {
		final ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// getDeclaredField only sees fields declared on this exact runtime class, not on its
			// superclasses.
			final Class conmanClass = Class.forName(conman.getClass().getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			// The boolean is boxed for invoke; any reflection or invocation error lands in the
			// catch below.
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * for setting state for each item (enabled/disabled state)
	 */
	void setDetailForItem(TipsItemsHolder tipsItemsHolder, boolean flag,
			int enabledStringId, int disabledStringId) {

		// True selects the unchecked icon and the fourth argument's text; false selects the
		// checked icon and the third argument's; callers pass the optimized text third, so an
		// enabled radio shows as not optimized.
		if (flag) {
			tipsItemsHolder.setCheckIcon(mContext.getResources().getDrawable(
					R.drawable.unchecked_tips));
			tipsItemsHolder.setDetailState(mContext.getResources().getString(
					disabledStringId));

		} else {
			tipsItemsHolder.setCheckIcon(mContext.getResources().getDrawable(
					R.drawable.checked_tips));
			tipsItemsHolder.setDetailState(mContext.getResources().getString(
					enabledStringId));
		}

	}

	/**
	 * For showing dialog for adjusting brightness
	 */
	void showBrightnessControlDialog(int iconID, final Context mContext) {

		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_brightness_control);

		ImageView icon = (ImageView) dialog
				.findViewById(R.id.brightness_dialog_icon);
		icon.setImageDrawable(dialog.getContext().getResources()
				.getDrawable(iconID));

		final SeekBar sBarBrightnessControl = (SeekBar) dialog
				.findViewById(R.id.s_bar_brightness_control);
		sBarBrightnessControl.setProgressDrawable(mContext.getResources()
				.getDrawable(R.drawable.s_bar_brightness_tips));

		final ImageButton buttonApplyBrightness = (ImageButton) dialog
				.findViewById(R.id.button_apply_brightness);
		buttonApplyBrightness.setImageDrawable(mContext.getResources()
				.getDrawable(R.drawable.button_apply_tips));

		// The slider starts at the stored system brightness, so its maximum is expected to match
		// the 0–255 range used below.
		sBarBrightnessControl.setProgress(getBrightness(mContext));
		sBarBrightnessControl
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							final int progress, boolean fromUser) {

						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						// Progress is scaled to the 0–1 window brightness; 51 gives 0.2.
						float brightness = progress / (float) 255;
						// Zero is raised to 0.1 so the dialog window does not go fully dark.
						if (progress == 0) {
							brightness = 0.1f;
						}

						lp.screenBrightness = brightness;
						dialog.getWindow().setAttributes(lp);

						// Each slider move replaces the apply listener with one that captures the
						// latest progress, so only the last value is written to the system
						// setting; the preview above only affects this dialog's window.
						buttonApplyBrightness
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										PlaySound.playClickSound(mContext);
										Settings.System.putInt(mContext
												.getContentResolver(), "screen_brightness",
												progress);
										dialog.dismiss();
									}
								});
					}
				});

		// Until the slider is moved, apply just closes the dialog and writes nothing.
		buttonApplyBrightness.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				PlaySound.playClickSound(mContext);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * returns current screen brightness
	 */
	int getBrightness(Context mContext) {

		// Stays 0 if the setting does not exist.
		int brightness = 0;
		try {
			brightness = Settings.System.getInt(mContext.getContentResolver(),
					"screen_brightness");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return brightness;
	}

	/**
	 * For checking GPS state
	 */
	boolean isGpsEnabled(Context mContext) {
		LocationManager locationManager;

		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * For checking Wifi state on the device
	 */
	boolean isWifiEnabled(Context mContext) {
		boolean enabledFlag = false;

		if (mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI)) {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager.isWifiEnabled()) {
				enabledFlag = true;
			}
		}
		return enabledFlag;
	}

	/**
	 * For checking Bluetooth state on the device
	 */
	boolean isBluetoothEnabled(Context mContext) {
		boolean enabledFlag = false;

		if (mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH)) {

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled()) {
				enabledFlag = true;
			}
		}
		return enabledFlag;
	}

	/**
	 * For checking Data state on the device
	 */
	private boolean isMobileDataEnabled(Context mContext) {
		// Only DATA_CONNECTED and DATA_CONNECTING count as enabled; every other data state,
		// including disconnected and suspended, returns false.
		boolean enabledFlag = true;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		int dataState = tm.getDataState();
		if (dataState != TelephonyManager.DATA_CONNECTED
				&& dataState != TelephonyManager.DATA_CONNECTING) {
			enabledFlag = false;
		}
		return enabledFlag;
	}

}
