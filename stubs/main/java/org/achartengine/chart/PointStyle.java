// Stands in for AChartEngine's org.achartengine.chart.PointStyle (not on Maven Central); written
// from this app's callers.
package org.achartengine.chart;

/**
 * The marker style of a series' points.
 */
public enum PointStyle {
    /** A plain point. */
    POINT
}
