/*
 * Gives subclasses helpers for assembling an achartengine chart. buildRenderer creates one series
 * renderer per colour, and setChartSettings fills in titles, axis ranges and colours on that
 * renderer. buildBarDataset turns value arrays into series. Series renderers and series pair up by
 * index, so colours, styles, titles and value arrays must be passed in the same order.
 */
package com.huawei.netassistant.chart;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Helpers that build the renderer and the data set of the app's charts.
 */
public abstract class AbstractChart {

    /**
     * Builds a renderer with one series renderer per colour and point style.
     *
     * @param colors the line colour of each series
     * @param styles the point style of each series, as many as colors
     * @return the renderer
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // colors.length drives the loop, so styles must be at least as long; a shorter styles
        // array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setColor(colors[i]);
            seriesRenderer.setPointStyle(styles[i]);
            // Added in array order, so the i-th series renderer draws the i-th series of the
            // dataset.
            renderer.addSeriesRenderer(seriesRenderer);
        }
        return renderer;
    }

    /**
     * Sets the titles, axis ranges and colours of a renderer.
     *
     * @param renderer the renderer
     * @param title the chart title
     * @param xTitle the X axis title
     * @param yTitle the Y axis title
     * @param xMin the lowest X value shown
     * @param xMax the highest X value shown
     * @param yMin the lowest Y value shown
     * @param yMax the highest Y value shown
     * @param axesColor the colour of the axes
     * @param labelsColor the colour of the labels
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
            String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
            int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        // Explicit limits fix the visible window instead of letting it follow the data.
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * Builds a data set with one series per title whose k-th point is (k + 1, values[k]), the day
     * number and its traffic.
     *
     * @param titles the series titles
     * @param values the values of each series, as many as titles
     * @return the data set
     */
    protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        for (int i = 0; i < titles.length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            // values.get(i) pairs with titles[i]; fewer arrays than titles throws
            // IndexOutOfBoundsException, and extra arrays are ignored.
            double[] seriesValues = values.get(i);
            for (int k = 0; k < seriesValues.length; k++) {
                // X starts at 1, so values {5, 7} become points (1, 5) and (2, 7).
                series.add(k + 1, seriesValues[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }
}
