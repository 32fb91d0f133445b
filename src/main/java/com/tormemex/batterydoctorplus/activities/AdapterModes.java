/*
 * A list adapter for four fixed power modes, with one row per mode holding its icon, name and
 * detail text, taken from three parallel arrays at the row's position. On each bind, the row whose
 * name matches the "selected_modename" preference shows a marker icon.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterModes extends BaseAdapter {

	LayoutInflater mLayoutInflater;
	Context mContext;
	SharedPreferences prefs;
	// mode names
	String[] modeNames = { "Normal", "General Power Saving", "Intelligent",
			"Advanced Mode" };
	// mode icons
	int[] modeIcons = { R.drawable.normal, R.drawable.general_power_saving,
			R.drawable.intelligent, R.drawable.advanced_mode };

	/**
	 * All three arrays are indexed by row position, and getCount uses the length of modeNames, so
	 * the icon and detail arrays must stay the same length and in the same order.
	 */
	int[] modeDetails = { R.string.normal_mode_details,
			R.string.general_power_saving_mode_details,
			R.string.intelligent_mode_details, R.string.advanced_mode_details };

	public AdapterModes(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return modeNames.length;
	}

	@Override
	public String getItem(int position) {
		return modeNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModeNameHolder modeNameHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_layout_modes,
					null);
			modeNameHolder = new ModeNameHolder();
			modeNameHolder.imageModeIcon = (ImageView) convertView
					.findViewById(R.id.image_mode_icon);
			modeNameHolder.imageSelectedModeIcon = (ImageView) convertView
					.findViewById(R.id.image_selected_mode_icon);
			modeNameHolder.tvModeName = (TextView) convertView
					.findViewById(R.id.tv_mode_name);
			modeNameHolder.tvModeDetails = (TextView) convertView
					.findViewById(R.id.tv_modes_details);
			convertView.setTag(modeNameHolder);
		} else {
			modeNameHolder = (ModeNameHolder) convertView.getTag();
		}

		modeNameHolder.setModeName(modeNames[position]);
		modeNameHolder.setModeIcon(mContext.getResources().getDrawable(
				modeIcons[position]));
		modeNameHolder.setModeDetails(mContext.getResources().getString(
				modeDetails[position]));

		// The preference is read again on every bind, so rows redrawn after a change show the
		// current choice. The match is exact, and when nothing is stored the choice is "Normal".
		// INVISIBLE keeps the marker's space, so unmarked rows keep the same layout.
		if (prefs.getString("selected_modename", "Normal").contentEquals(
				modeNames[position]))
			modeNameHolder.imageSelectedModeIcon.setVisibility(View.VISIBLE);
		else
			modeNameHolder.imageSelectedModeIcon.setVisibility(View.INVISIBLE);

		return convertView;
	}

}
