/*
 * Holds one row of the hardware list: a display name and a power value. FragmentHardwareUsage sets
 * them and reads them back through the package-private accessors.
 */
package com.tormemex.batterydoctorplus.activities;

import android.content.Context;

public class HardwareDetails  {

	Context mContext;
    String hardwareName;

    double powerUsage;
		
	public HardwareDetails(Context mContext) {
		this.mContext = mContext;
	}
	
	void setPowerUsage(double powerUsage) {
		this.powerUsage = powerUsage;
	}
	
	double getPowerUsage() {
		return powerUsage;
	}
	
	void setHardwareName(String hardwareName) {
		this.hardwareName = hardwareName;
	}
	
	String getHardwareName() {
		return hardwareName;
	}
}
