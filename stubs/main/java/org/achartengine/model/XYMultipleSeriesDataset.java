// Stands in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (not on Maven
// Central); written from this app's callers.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The series of a chart, in the order they were added.
 */
public class XYMultipleSeriesDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    /**
     * Adds a series.
     *
     * @param series the series
     */
    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    /**
     * Gives the number of series.
     *
     * @return the number of series
     */
    public int getSeriesCount() {
        return mSeries.size();
    }

    /**
     * Gives a series.
     *
     * @param index the index of the series
     * @return the series
     */
    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
