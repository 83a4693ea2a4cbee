// Stands in for AChartEngine's org.achartengine.chart.AbstractChart (not on Maven Central);
// written from this app's callers.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

/**
 * A chart that draws itself on a canvas. It is Serializable so it can travel in an Intent extra.
 */
public abstract class AbstractChart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Draws the chart into the given area of the canvas.
     *
     * @param canvas the canvas
     * @param x the left of the area
     * @param y the top of the area
     * @param width the width of the area
     * @param height the height of the area
     */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height);

    /**
     * Draws a text, turned by extraAngle degrees (clockwise) around its anchor.
     *
     * @param canvas the canvas
     * @param text the text
     * @param x the anchor x, placed by the paint's text alignment
     * @param y the baseline y
     * @param paint the paint
     * @param extraAngle the angle in degrees; 0 draws it level
     */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint,
            float extraAngle) {
        if (extraAngle != 0) {
            canvas.save();
            canvas.rotate(extraAngle, x, y);
            canvas.drawText(text, x, y, paint);
            canvas.restore();
        } else {
            canvas.drawText(text, x, y, paint);
        }
    }
}
