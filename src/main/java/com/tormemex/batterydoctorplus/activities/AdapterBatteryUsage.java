/*
 * Feeds a ListView with one row per battery detail, pairing names[i] as the title with values[i]
 * as the detail text and choosing an icon from the title's leading text. Each row is inflated once
 * and then reused through a UsageListViewHolder kept in the view's tag, so getView only rebinds
 * the text and the icon. The two arrays are read at the same index, so values must hold at least
 * as many entries as names.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterBatteryUsage extends BaseAdapter{

	/**
	 * Detail texts shown under each title, read at the same index as names.
	 */
	final String[] values;
	/**
	 * Row titles; the length of this array sets the row count, and each title's prefix picks that
	 * row's icon.
	 */
	String names[];

	/**
	 * Kept so getView can load the icon drawables from the app resources.
	 */
	private Context mContext;
	private LayoutInflater mInflater;

	
	// Constructor
	public AdapterBatteryUsage(Context context, String[] batteryDetNames, String[] batteryDetValues) {		
		values = batteryDetValues;
		names = batteryDetNames;
		mContext = context;	
		// The inflater is obtained once here, so creating a new row does not look it up again.
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Only names is counted, so a values array shorter than names fails in getView at the
		// first index it lacks.
		return names.length;
	}

	@Override
	public String getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to a row only while the arrays keep
		// their order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UsageListViewHolder usageListViewHolder;
		// A null convertView means there is no row to reuse, so one is inflated and its child
		// views are cached in a holder stored as the tag; otherwise the tag already holds those
		// cached views.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.rowlayout_battery_usage, null);
			usageListViewHolder = new UsageListViewHolder();
			usageListViewHolder.mTitle = (TextView)convertView.findViewById(R.id.name_battery_usage_list);
			usageListViewHolder.mIcon = (ImageView)convertView.findViewById(R.id.icon_battery_usage_list);
			usageListViewHolder.mDetails = (TextView)convertView.findViewById(R.id.details_battery_usage_list);
			convertView.setTag(usageListViewHolder);
		}
		else
		{
			usageListViewHolder = (UsageListViewHolder)convertView.getTag();
		}
		
		String stringName = names[position];
		String details = values[position];
		
		// The prefix tests run in order and the first match wins, and startsWith is case
		// sensitive, so "battery temp:" falls through to the launcher icon. "TalkTime(Poor
		// Signal)" is not caught by "Talk Time" because it has no space after "Talk", and
		// "Audio(Bluetooth)" is not caught by "Audio Time" for the same reason.
		if(stringName.startsWith("Battery Tech:"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.battery_tech));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Battery Health:"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.health));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Battery Temp:"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.temperature));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Battery Voltage:"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.voltage));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Capacity:"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.capacity));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);			
		}
		else if (stringName.startsWith("Talk Time"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.takltime));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);			
		}
		else if (stringName.startsWith("Wi-Fi Time"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.wifi));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
			
		}
		else if (stringName.startsWith("Audio Time"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.audio));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);

		}
		else if (stringName.startsWith("Video Time"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.video));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
			
		}
		else if (stringName.startsWith("StandBy"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.standby));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
			
		}
		else if (stringName.startsWith("Audio(Bluetooth)"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.audiobluetooth));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
			
		}
		else if (stringName.startsWith("TalkTime(Poor Signal)"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.talk_time_poor_signal));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
			
		}
		else if (stringName.startsWith("3G Web"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.three_g_web));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Edge Web"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.edge_web));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else if (stringName.startsWith("Airplane Mode"))
		{
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.airplane));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		else
		{
			// A name that matches no prefix, including an empty one, still shows its title and
			// details, with the launcher icon.
			usageListViewHolder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
			usageListViewHolder.setTitle(stringName);
			usageListViewHolder.setDetails(details);
		}
		return convertView;
	}
	
	// Inner ViewHolder class
	public class UsageListViewHolder
	{
		private TextView mTitle,mDetails;
		private ImageView mIcon;
		
		public void setTitle(String title)
		{
			mTitle.setText(title);
		}
		
		public void setIcon(Drawable img)
		{
			// A null drawable leaves the icon the reused row showed before.
			if(img != null)
			{
				mIcon.setImageDrawable(img);
			}
		}
		
		public void setDetails(String details)
		{
			mDetails.setText(details);
		}
	}
	
	

}
