// Stands in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (not on Maven
// Central); written from this app's callers.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one line series is drawn: colour, point style, filled points and the fill below the line.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null here, unlike AChartEngine, whose line renderer starts with POINT.
     */
    private PointStyle mPointStyle;

    private boolean mFillPoints;

    private boolean mFillBelowLine;

    private int mFillBelowLineColor;

    /**
     * Sets the marker style of the points.
     *
     * @param style the style
     */
    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    /**
     * Sets whether point markers are filled.
     *
     * @param fill true for filled markers
     */
    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    /**
     * Tells whether point markers are filled.
     *
     * @return true for filled markers
     */
    public boolean isFillPoints() {
        return mFillPoints;
    }

    /**
     * Sets whether the area between the line and the X axis is filled.
     *
     * @param fill true to fill it
     */
    public void setFillBelowLine(boolean fill) {
        mFillBelowLine = fill;
    }

    /**
     * Tells whether the area between the line and the X axis is filled.
     *
     * @return true to fill it
     */
    public boolean isFillBelowLine() {
        return mFillBelowLine;
    }

    /**
     * Sets the colour of the area below the line.
     *
     * @param color the colour
     */
    public void setFillBelowLineColor(int color) {
        mFillBelowLineColor = color;
    }

    /**
     * Gives the colour of the area below the line.
     *
     * @return the colour
     */
    public int getFillBelowLineColor() {
        return mFillBelowLineColor;
    }
}
