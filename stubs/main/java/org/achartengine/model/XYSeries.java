// Stands in for AChartEngine's org.achartengine.model.XYSeries (not on Maven Central); written
// from this app's callers.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of (x, y) points in the order they were added.
 */
public class XYSeries implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mTitle;

    private final List<Double> mX = new ArrayList<Double>();

    private final List<Double> mY = new ArrayList<Double>();

    /**
     * Creates an empty series.
     *
     * @param title the title of the series
     */
    public XYSeries(String title) {
        mTitle = title;
    }

    /**
     * Adds a point.
     *
     * @param x the x value
     * @param y the y value
     */
    public void add(double x, double y) {
        // Points stay in the order added here, unlike AChartEngine, whose series keeps them sorted
        // by x.
        mX.add(x);
        mY.add(y);
    }

    /**
     * Gives the number of points.
     *
     * @return the number of points
     */
    public int getItemCount() {
        return mX.size();
    }

    /**
     * Gives the x value of a point.
     *
     * @param index the index of the point
     * @return the x value
     */
    public double getX(int index) {
        return mX.get(index);
    }

    /**
     * Gives the y value of a point.
     *
     * @param index the index of the point
     * @return the y value
     */
    public double getY(int index) {
        return mY.get(index);
    }
}
