/*
 * Stand-in for AChartEngine's DefaultRenderer: the chart-wide drawing settings plus one
 * SimpleSeriesRenderer per series (renderer i styles slice i of a pie chart).
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds chart-wide pie settings and an ordered list of per-slice renderers; unlike AChartEngine,
 * this stub has no setter for background or label colour, so they stay black and light grey.
 */
public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK;
	private boolean mShowLabels = true;
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.LTGRAY;
	private Typeface mTextTypeface;
	private boolean mDisplayValues;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	/** The stand-in's chart never pans. */
	public void setPanEnabled(boolean enabled) {
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setTextTypeface(Typeface typeface) {
		mTextTypeface = typeface;
	}

	public Typeface getTextTypeface() {
		return mTextTypeface;
	}

	/** The stand-in's chart draws no legend. */
	public void setLegendTextSize(float size) {
	}

	public void setDisplayValues(boolean display) {
		mDisplayValues = display;
	}

	public boolean isDisplayValues() {
		return mDisplayValues;
	}
}
