// Stands in for AChartEngine's org.achartengine.GraphicalView (not on Maven Central); written
// from this app's callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.AbstractChart;

/**
 * A view that draws a chart over its whole area.
 */
public class GraphicalView extends View {

    private final AbstractChart mChart;

    /**
     * Creates the view.
     *
     * @param context the context
     * @param chart the chart to draw
     */
    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, 0, 0, getWidth(), getHeight());
    }
}
