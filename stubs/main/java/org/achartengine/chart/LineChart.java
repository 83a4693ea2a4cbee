// Stands in for AChartEngine's org.achartengine.chart.LineChart (not on Maven Central); written
// from this app's callers (MonthTrafficChart overrides and calls its members).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Arrays;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.util.MathHelper;

/**
 * A line chart: each series is a line through its points, optionally filled below. The plot area
 * spans the renderer's axis ranges and leaves room for the Y labels at the left and the X labels
 * at the bottom of the drawing area.
 */
public class LineChart extends AbstractChart {

    private static final long serialVersionUID = 1L;

    /** The colour of the grid lines. */
    protected static final int GRID_COLOR = Color.argb(75, 200, 200, 200);

    /** Pixels left of the plot area, for the Y labels. */
    private static final int LEFT_MARGIN = 20;

    /** Pixels below the plot area, for the X labels. */
    private static final int BOTTOM_MARGIN = 30;

    /** Stroke width of a series line in pixels. */
    private static final float LINE_WIDTH = 2f;

    /** The renderer of the chart. */
    protected XYMultipleSeriesRenderer mRenderer;

    private final XYMultipleSeriesDataset mDataset;

    /**
     * Creates the chart.
     *
     * @param dataset the series to draw
     * @param renderer how to draw them, one series renderer per series
     */
    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * Draws the axes, the X labels and grid, and every series into the given area.
     *
     * @param canvas the canvas
     * @param x the left of the area
     * @param y the top of the area
     * @param width the width of the area
     * @param height the height of the area
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height) {
        // The margins here are fixed pixel counts, whereas AChartEngine's XYChart takes them from
        // the renderer's margins.
        int left = x + LEFT_MARGIN;
        int top = y;
        int right = x + width;
        int bottom = y + height - BOTTOM_MARGIN;

        double minX = mRenderer.getXAxisMin();
        double maxX = mRenderer.getXAxisMax();
        double minY = mRenderer.getYAxisMin();
        double maxY = mRenderer.getYAxisMax();
        double xPixelsPerUnit = maxX > minX ? (right - left) / (maxX - minX) : 0;
        double yPixelsPerUnit = maxY > minY ? (bottom - top) / (maxY - minY) : 0;

        Paint paint = new Paint();
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        // Only the X labels and grid are drawn here; AChartEngine's XYChart also draws the Y
        // labels, the chart title and the legend, which this stub never draws.
        List<Double> xLabels = MathHelper.getLabels(minX, maxX, mRenderer.getXLabels());
        drawXLabels(xLabels, new Double[0], canvas, paint, left, top, bottom, xPixelsPerUnit, minX);

        // The fill below a line ends at the X axis: value 0, or the nearest edge of the Y range.
        double axisValue = Math.min(Math.max(0, minY), maxY);
        float yAxisValue = (float) (bottom - (axisValue - minY) * yPixelsPerUnit);

        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int count = series.getItemCount();
            float[] points = new float[count * 2];
            for (int k = 0; k < count; k++) {
                points[2 * k] = (float) (left + (series.getX(k) - minX) * xPixelsPerUnit);
                points[2 * k + 1] = (float) (bottom - (series.getY(k) - minY) * yPixelsPerUnit);
            }
            Paint seriesPaint = new Paint();
            seriesPaint.setAntiAlias(mRenderer.isAntialiasing());
            drawSeries(canvas, seriesPaint, points, mRenderer.getSeriesRendererAt(i), yAxisValue, i);
        }
    }

    /**
     * Draws one series: the area below the line in the fill colour when the series renderer asks
     * for it, then the line in the series colour.
     *
     * @param canvas the canvas
     * @param paint the paint to use
     * @param points the pixel points of the series, as x0, y0, x1, y1, ...
     * @param seriesRenderer the series renderer
     * @param yAxisValue the pixel y of the X axis, where the fill ends
     * @param seriesIndex the index of the series
     */
    public void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex) {
        if (points.length < 2) {
            return;
        }
        if (seriesRenderer instanceof XYSeriesRenderer
                && ((XYSeriesRenderer) seriesRenderer).isFillBelowLine()) {
            // The line's points, then down to the axis under the last point and back under the
            // first one.
            int length = points.length;
            float[] fillPoints = Arrays.copyOf(points, length + 4);
            fillPoints[length] = points[length - 2];
            fillPoints[length + 1] = yAxisValue;
            fillPoints[length + 2] = points[0];
            fillPoints[length + 3] = yAxisValue;
            paint.setColor(((XYSeriesRenderer) seriesRenderer).getFillBelowLineColor());
            paint.setStyle(Paint.Style.FILL);
            drawPath(canvas, fillPoints, paint, true);
        }
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LINE_WIDTH);
        drawPath(canvas, points, paint, false);
    }

    /**
     * Draws a path through the points.
     *
     * @param canvas the canvas
     * @param points the pixel points, as x0, y0, x1, y1, ...
     * @param paint the paint
     * @param circular true to close the path back to its first point (a filled area)
     */
    protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
        if (points.length < 2) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (circular) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the X labels under the plot area when the renderer shows labels, and a vertical grid
     * line at each when it shows the grid.
     *
     * @param xLabels the label values
     * @param xTextLabelLocations the places of text labels; this chart has none, the array is
     *            empty
     * @param canvas the canvas
     * @param paint the paint
     * @param left the pixel x of the plot area's left edge
     * @param top the pixel y of the plot area's top edge
     * @param bottom the pixel y of the plot area's bottom edge
     * @param xPixelsPerUnit pixels per X unit
     * @param minX the X value at the left edge
     */
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas,
            Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX) {
        boolean showLabels = mRenderer.isShowLabels();
        boolean showGrid = mRenderer.isShowGrid();
        paint.setTextSize(mRenderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Double label : xLabels) {
            float x = (float) (left + (label - minX) * xPixelsPerUnit);
            if (showLabels) {
                paint.setColor(mRenderer.getLabelsColor());
                drawText(canvas, getLabel(label), x, bottom + mRenderer.getLabelsTextSize(), paint,
                        0);
            }
            if (showGrid) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(x, bottom, x, top, paint);
            }
        }
    }

    /**
     * Gives the text of a label value: whole numbers without decimals ("0", "15"), others as
     * decimal text.
     *
     * @param label the value
     * @return the text
     */
    protected String getLabel(double label) {
        if (label == Math.rint(label) && Math.abs(label) < Long.MAX_VALUE) {
            return String.valueOf((long) label);
        }
        return String.valueOf(label);
    }
}
