/*
 * List adapter that shows one row per background app, pairing each name in backApps with the icon
 * at the same index in backAppsIcon. Rows are recycled: a new row is inflated only when none is
 * offered, and its views are cached in a holder stored as the row's tag.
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

import java.util.List;

public class AdapterBackgroundApps extends BaseAdapter {
	Context mContext;
	/**
	 * The icon list must be at least as long as the name list, since getCount uses the names but
	 * getView reads icons by the same index.
	 */
	List<String> backApps;
	List<Drawable> backAppsIcon;
	private LayoutInflater mInflater;

	public AdapterBackgroundApps(Context context, List<String> backgroundApps,
			List<Drawable> icons) {
		mContext = context;
		backApps = backgroundApps;
		mInflater = LayoutInflater.from(context);
		backAppsIcon = icons;
	}

	@Override
	public int getCount() {
		return backApps.size();
	}

	@Override
	public String getItem(int id) {
		return backApps.get(id);
	}

	@Override
	public long getItemId(int pos) {
		// Position doubles as the id, so ids follow the list order rather than the app.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BackGroundAppViewHolder backGroundAppViewHolder;

		if (convertView == null) {
			// Inflating with a null parent skips the parent's layout parameters for the row's
			// root.
			convertView = mInflater.inflate(R.layout.rowlayout_back_apps, null);
			backGroundAppViewHolder = new BackGroundAppViewHolder();
			backGroundAppViewHolder.mTitle = (TextView) convertView
					.findViewById(R.id.name_back_apps);
			backGroundAppViewHolder.mIcon = (ImageView) convertView
					.findViewById(R.id.icon_back_apps);
			convertView.setTag(backGroundAppViewHolder);
		} else {
			backGroundAppViewHolder = (BackGroundAppViewHolder) convertView
					.getTag();
		}
		backGroundAppViewHolder.setTitle(backApps.get(position));
		backGroundAppViewHolder.setIcon(backAppsIcon.get(position));
		return convertView;
	}

	/**
	 * Holds the two views found once per inflated row, so rebinding a recycled row needs no view
	 * lookup.
	 */
	public class BackGroundAppViewHolder {
		private TextView mTitle;
		private ImageView mIcon;

		public void setTitle(String title) {
			mTitle.setText(title);
		}

		public void setIcon(Drawable img) {
			if(img!=null)
			{
				mIcon.setImageDrawable(img);
			}
			else
			{
				// a recycled row must not keep the previous app's icon
				mIcon.setImageDrawable(null);
			}
		}
	}

}
