// Stands in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (not on Maven
// Central); written from this app's callers.
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a chart is drawn: its series renderers, axis ranges, label counts, colours and what is
 * shown. This replacement draws no titles, legend or chart values; their settings are only
 * kept.
 */
public class XYMultipleSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SimpleSeriesRenderer> mSeriesRenderers =
            new ArrayList<SimpleSeriesRenderer>();

    private String mChartTitle;

    private String mXTitle;

    private String mYTitle;

    /**
     * The axis ends start at 0 and have no unset state here, unlike AChartEngine, where an end
     * that was never set is worked out from the data.
     */
    private double mXAxisMin;

    private double mXAxisMax;

    private double mYAxisMin;

    private double mYAxisMax;

    /**
     * Both label counts start at 0 here, unlike AChartEngine, which starts them at 5.
     */
    private int mXLabels;

    private int mYLabels;

    /**
     * The axes and label colours start at 0 here, unlike AChartEngine, which starts both light
     * grey.
     */
    private int mAxesColor;

    private int mLabelsColor;

    /**
     * Starts at 0 here, unlike AChartEngine, which starts it at 10.
     */
    private float mLabelsTextSize;

    /**
     * Starts false here, unlike AChartEngine, which draws the labels by default.
     */
    private boolean mShowLabels;

    private boolean mShowGrid;

    /**
     * Starts false here, unlike AChartEngine, which shows the legend by default.
     */
    private boolean mShowLegend;

    private boolean mDisplayChartValues;

    /**
     * Adds the renderer of the next series.
     *
     * @param renderer the series renderer
     */
    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    /**
     * Gives the renderer of a series.
     *
     * @param index the index of the series
     * @return the series renderer
     */
    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mSeriesRenderers.get(index);
    }

    /**
     * Sets the chart title (kept, not drawn).
     *
     * @param title the title
     */
    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    /**
     * Sets the X axis title (kept, not drawn).
     *
     * @param title the title
     */
    public void setXTitle(String title) {
        mXTitle = title;
    }

    /**
     * Sets the Y axis title (kept, not drawn).
     *
     * @param title the title
     */
    public void setYTitle(String title) {
        mYTitle = title;
    }

    /**
     * Sets the X value at the left edge of the plot area.
     *
     * @param min the value
     */
    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    /**
     * Gives the X value at the left edge of the plot area.
     *
     * @return the value
     */
    public double getXAxisMin() {
        return mXAxisMin;
    }

    /**
     * Sets the X value at the right edge of the plot area.
     *
     * @param max the value
     */
    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    /**
     * Gives the X value at the right edge of the plot area.
     *
     * @return the value
     */
    public double getXAxisMax() {
        return mXAxisMax;
    }

    /**
     * Sets the Y value at the bottom edge of the plot area.
     *
     * @param min the value
     */
    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    /**
     * Gives the Y value at the bottom edge of the plot area.
     *
     * @return the value
     */
    public double getYAxisMin() {
        return mYAxisMin;
    }

    /**
     * Sets the Y value at the top edge of the plot area.
     *
     * @param max the value
     */
    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    /**
     * Gives the Y value at the top edge of the plot area.
     *
     * @return the value
     */
    public double getYAxisMax() {
        return mYAxisMax;
    }

    /**
     * Sets about how many X labels are drawn.
     *
     * @param count the number of labels
     */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    /**
     * Gives about how many X labels are drawn.
     *
     * @return the number of labels
     */
    public int getXLabels() {
        return mXLabels;
    }

    /**
     * Sets about how many Y labels are drawn.
     *
     * @param count the number of labels
     */
    public void setYLabels(int count) {
        mYLabels = count;
    }

    /**
     * Gives about how many Y labels are drawn.
     *
     * @return the number of labels
     */
    public int getYLabels() {
        return mYLabels;
    }

    /**
     * Sets the colour of the axes.
     *
     * @param color the colour
     */
    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    /**
     * Gives the colour of the axes.
     *
     * @return the colour
     */
    public int getAxesColor() {
        return mAxesColor;
    }

    /**
     * Sets the colour of the labels.
     *
     * @param color the colour
     */
    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    /**
     * Gives the colour of the labels.
     *
     * @return the colour
     */
    public int getLabelsColor() {
        return mLabelsColor;
    }

    /**
     * Sets the text size of the labels.
     *
     * @param size the size in pixels
     */
    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    /**
     * Gives the text size of the labels.
     *
     * @return the size in pixels
     */
    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    /**
     * Sets whether the axis labels are drawn.
     *
     * @param show true to draw them
     */
    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    /**
     * Tells whether the axis labels are drawn.
     *
     * @return true to draw them
     */
    public boolean isShowLabels() {
        return mShowLabels;
    }

    /**
     * Sets whether the grid is drawn.
     *
     * @param show true to draw it
     */
    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    /**
     * Tells whether the grid is drawn.
     *
     * @return true to draw it
     */
    public boolean isShowGrid() {
        return mShowGrid;
    }

    /**
     * Sets whether a legend is shown (kept, not drawn).
     *
     * @param show true to show it
     */
    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    /**
     * Sets whether the values are written at the points (kept, not drawn).
     *
     * @param display true to write them
     */
    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    /**
     * Tells whether lines and text are antialiased; this replacement always antialiases.
     *
     * @return true
     */
    public boolean isAntialiasing() {
        return true;
    }
}
