/*
 * Stand-in for AChartEngine's ChartFactory: builds the view for a chart. Only the pie chart is
 * provided.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries series,
			DefaultRenderer renderer) {
		// No check that slice and renderer counts match, unlike AChartEngine, which throws
		// IllegalArgumentException when they differ.
		return new GraphicalView(context, series, renderer);
	}
}
