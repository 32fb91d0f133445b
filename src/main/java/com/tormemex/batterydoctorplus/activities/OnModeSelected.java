/*
 * Callback that reports which mode was chosen, by its position.
 */
package com.tormemex.batterydoctorplus.activities;

public interface OnModeSelected {
	void selectedMode(int position);
}
