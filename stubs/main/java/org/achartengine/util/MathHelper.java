// Stands in for AChartEngine's org.achartengine.util.MathHelper (not on Maven Central); written
// from this app's callers.
package org.achartengine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis label arithmetic.
 */
public class MathHelper {

    /** Tolerance, in steps, for labels that fall on the range ends. */
    private static final double EPSILON = 1e-9;

    private MathHelper() {
    }

    /**
     * Gives about count evenly spaced round values from start to end, in ascending order: the
     * step is 1, 2 or 5 times a power of ten, the smallest such not below (end - start) / count,
     * and the values are the multiples of the step inside the range. When the first value is 0
     * the second one is the step.
     *
     * @param start the lowest value of the range
     * @param end the highest value of the range
     * @param count the number of labels wanted
     * @return the values; empty when count is not positive or end is below start, only start
     *         when end equals start
     */
    public static List<Double> getLabels(double start, double end, int count) {
        List<Double> labels = new ArrayList<Double>();
        if (count <= 0 || !(end >= start) || Double.isInfinite(end - start)) {
            return labels;
        }
        if (end == start) {
            labels.add(start);
            return labels;
        }

        double rawStep = (end - start) / count;
        int exponent = (int) Math.floor(Math.log10(rawStep));
        double fraction = rawStep / Math.pow(10, exponent);
        int factor;
        if (fraction <= 1) {
            factor = 1;
        } else if (fraction <= 2) {
            factor = 2;
        } else if (fraction <= 5) {
            factor = 5;
        } else {
            factor = 1;
            exponent++;
        }

        double step = factor * Math.pow(10, exponent);
        long first = (long) Math.ceil(start / step - EPSILON);
        long last = (long) Math.floor(end / step + EPSILON);
        for (long k = first; k <= last; k++) {
            labels.add(multiple(k * factor, exponent));
        }
        return labels;
    }

    /**
     * Gives multiple times ten to the exponent, dividing for negative exponents so that values
     * such as 0.6 come out as the nearest double rather than 0.6000000000000001.
     */
    private static double multiple(long multiple, int exponent) {
        if (exponent >= 0) {
            return multiple * Math.pow(10, exponent);
        }
        return multiple / Math.pow(10, -exponent);
    }
}
