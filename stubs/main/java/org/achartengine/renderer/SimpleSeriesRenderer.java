// Stands in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer (not on Maven
// Central); written from this app's callers.
package org.achartengine.renderer;

import java.io.Serializable;

/**
 * How one series is drawn: its colour.
 */
public class SimpleSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 here; AChartEngine starts it blue.
     */
    private int mColor;

    /**
     * Sets the colour of the series.
     *
     * @param color the colour
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Gives the colour of the series.
     *
     * @return the colour
     */
    public int getColor() {
        return mColor;
    }
}
