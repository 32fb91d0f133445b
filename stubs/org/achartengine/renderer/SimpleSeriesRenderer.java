/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer: how one series (for a pie chart, one slice)
 * is drawn: its colour and whether and how its value is written.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

public class SimpleSeriesRenderer {

	private int mColor = Color.BLUE;
	private NumberFormat mChartValuesFormat;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	/** A pie chart writes its values as the DefaultRenderer says. */
	public void setDisplayChartValues(boolean display) {
	}

	public void setChartValuesFormat(NumberFormat format) {
		mChartValuesFormat = format;
	}

	public NumberFormat getChartValuesFormat() {
		return mChartValuesFormat;
	}
}
