/*
 * Record of one app's uid, name, package, icon and power usage, filled by setters and read by
 * getters; the constructor only stores its context.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class UidDetails 
{
	Drawable icon;
	long uid;
	String uidName;
	String packageName;
	double powerUsage;
	
	Context mContext;
	
	public UidDetails(Context context)
	{
		mContext = context;
	}
	
	void setPowerUsage(double power)
	{
		powerUsage = power;
	}
	
	double getPowerUsage()
	{
		return powerUsage;
	}
	
	void setUidName(String uidname)
	{
		uidName = uidname;
	}
	
	String getPackageName()
	{
		return packageName;
	}
	
	void setPackageName(String pckage)
	{
		packageName = pckage;
	}
	
	String getUidName()
	{
		return uidName;
	}
	
	/**
	 * The int argument widens into the long field.
	 */
	void setUid(int uidid)
	{
		uid = uidid;
	}
	
	long getUid()
	{
		return uid;
	}
	
	void setIcon(Drawable icon)
	{
		this.icon = icon;
	}
	
	Drawable getIcon()
	{
		return icon;
	}
}
