/*
 * Stand-in for AChartEngine's GraphicalView, as a pie chart: one slice per value of the series,
 * its angle the value's share of the total, coloured by the series renderer of the same index,
 * with the category and value written beside it when the renderer asks for them.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.text.NumberFormat;

public class GraphicalView extends View {

	private final CategorySeries mSeries;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		mSeries = series;
		mRenderer = renderer;
	}

	public CategorySeries getSeries() {
		return mSeries;
	}

	public DefaultRenderer getRenderer() {
		return mRenderer;
	}

	/**
	 * Unlike AChartEngine's pie chart, this stub draws no chart title, no legend and no zoom
	 * buttons, only slices and their labels.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int count = mSeries.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += mSeries.getValue(i);
		}
		if (count == 0 || total <= 0 || width <= 0 || height <= 0) {
			return;
		}

		// leave room around the pie for the labels: beside it for the widest, above and below for one line
		float textSize = mRenderer.getLabelsTextSize();
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(mRenderer.getTextTypeface());
		float widest = 0;
		for (int i = 0; i < count; i++) {
			widest = Math.max(widest, mPaint.measureText(label(i, mSeries.getValue(i), seriesRendererAt(i))));
		}
		float radius = Math.min(width / 2f - widest - textSize / 2, height / 2f - textSize * 2);
		if (radius <= 0) {
			radius = Math.min(width, height) / 2f;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		float start = 0;
		for (int i = 0; i < count; i++) {
			double value = mSeries.getValue(i);
			float sweep = (float) (value / total * 360);
			SimpleSeriesRenderer seriesRenderer = seriesRendererAt(i);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : Color.GRAY);
			canvas.drawArc(mOval, start, sweep, true, mPaint);

			String text = label(i, value, seriesRenderer);
			if (text.length() > 0) {
				double middle = Math.toRadians(start + sweep / 2);
				float x = cx + (float) Math.cos(middle) * (radius + textSize / 2);
				float y = cy + (float) Math.sin(middle) * (radius + textSize / 2);
				mPaint.setColor(mRenderer.getLabelsColor());
				mPaint.setTextAlign(Math.cos(middle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.drawText(text, x, y, mPaint);
			}
			start += sweep;
		}
	}

	private SimpleSeriesRenderer seriesRendererAt(int index) {
		return index < mRenderer.getSeriesRendererCount() ? mRenderer.getSeriesRendererAt(index) : null;
	}

	private String label(int index, double value, SimpleSeriesRenderer seriesRenderer) {
		StringBuilder text = new StringBuilder();
		if (mRenderer.isShowLabels()) {
			text.append(mSeries.getCategory(index));
		}
		if (mRenderer.isDisplayValues()) {
			NumberFormat format = seriesRenderer != null ? seriesRenderer.getChartValuesFormat() : null;
			if (format == null) {
				format = NumberFormat.getInstance();
			}
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(format.format(value));
		}
		return text.toString();
	}
}
