/*
 * Keeps the views of one mode row so the setters can write the name, the details text and the icon
 * straight into them; those views must be assigned before any setter is called.
 */
package com.tormemex.batterydoctorplus.activities;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

class ModeNameHolder {
	TextView 
			tvModeName,
			tvModeDetails;
	
	ImageView
			imageModeIcon,
			imageSelectedModeIcon;

    void setModeDetails(String modeDetails) {
		this.tvModeDetails.setText(modeDetails);
	}

	void setModeName(String modeName) {
		this.tvModeName.setText(modeName);
	}

	void setModeIcon(Drawable modeIcon) {
		this.imageModeIcon.setImageDrawable(modeIcon);
	}
}
