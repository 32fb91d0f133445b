/*
 * Shows per-app power use as a list sorted from highest to lowest, each row with a name, icon, and
 * a percent bar. The constructor sorts the given list in place and reads the total power once from
 * FragmentBatteryConsumption, and getView divides each entry's usage by that total.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterUidList extends BaseAdapter {

	/**
	 * Same list object the caller passed in, reordered by the constructor.
	 */
	private List<UidDetails> mUids;
	public class UidViewHolder {

		private TextView mTitle;
		private TextView mPercent;
		private ProgressBar mProgressBar;
		private ImageView uidImage;

		void setPercent(int percent) {
			this.mPercent.setText("(" + Integer.toString(percent) + "%)");
		}

		void setUidName(String uidName) {
			this.mTitle.setText(uidName);
		}

		void setProgress(int progress) {
			mProgressBar.setProgress(progress);
		}

		/**
		 * Entries without an icon fall back to the app launcher icon.
		 */
		void setUidIcon(Drawable icon) {
			if (icon != null) {
				this.uidImage.setImageDrawable(icon);
			} else {
				this.uidImage.setImageDrawable(mStdImg);
			}

		}

	}

	private LayoutInflater mInflater;
	private Drawable mStdImg;
	/**
	 * Copied at construction, so later changes to the fragment's total are not reflected.
	 */
	private double totalPower = 0;
	
	
	Context mContext;

	public AdapterUidList(List<UidDetails> uidDetails, Context c) {
		
		//sorting the list of uid details
		Collections.sort(uidDetails,new Comparator<UidDetails>() {
			
			@Override
			public int compare(UidDetails u1, UidDetails u2) {
				// Arguments are swapped so larger usage sorts first.
				return Double.compare(u2.getPowerUsage(), u1.getPowerUsage());
			}
		});
		
		mUids = uidDetails;
		mInflater = LayoutInflater.from(c);
		mStdImg = c.getResources().getDrawable(R.drawable.ic_launcher);
		totalPower = FragmentBatteryConsumption.totalPower;

		mContext = c;

	}

	@Override
	public int getCount() {
		return mUids.size();
	}

	@Override
	public Object getItem(int position) {
		return mUids.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UidViewHolder uidViewHolder;
		// when first time Load / New Records are added
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rowlayout_uid, null);
			uidViewHolder = new UidViewHolder();
			uidViewHolder.mTitle = (TextView) convertView
					.findViewById(R.id.uidName);
			uidViewHolder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.uidProgressBar);
			uidViewHolder.uidImage = (ImageView) convertView
					.findViewById(R.id.uidImage);
			uidViewHolder.mPercent = (TextView) convertView
					.findViewById(R.id.uid_percent);

			convertView.setTag(uidViewHolder);
		} else {
			uidViewHolder = (UidViewHolder) convertView.getTag();
		}

		UidDetails uidDetail = mUids.get(position);
		uidViewHolder.setUidName(uidDetail.getUidName());

		// Share of total as a percent; 3.7 out of 200 gives 1.85.
		double power = (uidDetail.getPowerUsage() / totalPower) * 100.0;

		int intPower = (int) Math.floor(power);
		// The percent is floored and then raised to at least 1, so 1.85 shows as 1 and 0.2 also
		// shows as 1, keeping small users visible on the bar.
		intPower = (intPower < 1) ? 1 : intPower;

		uidViewHolder.setProgress(intPower);
		uidViewHolder.setPercent(intPower);
		uidViewHolder.setUidIcon(uidDetail.getIcon());

		return convertView;
	}

}
