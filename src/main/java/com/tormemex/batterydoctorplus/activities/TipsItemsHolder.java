/*
 * Holds the views of one tips list row so the row can be refilled through setters; all four view
 * fields must be assigned before any setter runs.
 */
package com.tormemex.batterydoctorplus.activities;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

class TipsItemsHolder 
{
	ImageView icon;
	TextView  tvName;
	TextView  tvDetails;
	ImageView checkIcon;
	
	void setIcon(Drawable drw)
	{
		icon.setImageDrawable(drw);
	}
	
	void setName(String uidname)
	{
		tvName.setText(uidname);
	}
	void setCheckIcon(Drawable drw)
	{
		checkIcon.setImageDrawable(drw);
	}
	void setDetailState(String detailState)
	{
		tvDetails.setText("");
		tvDetails.setText(detailState);
	}
}
