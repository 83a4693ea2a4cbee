/*
 * Converts between the numbers the app stores and the text or byte values it shows and edits.
 * Parsing turns bad input into 0, and negative setting values show as empty fields. Traffic sizes
 * are scaled to the largest binary unit that fits, and limit inputs become bytes through the
 * spinner-position unit mapping. Axis label spacing is handed to achartengine's MathHelper.
 */
package com.huawei.netassistant.util;

import java.util.List;
import java.util.Locale;

import org.achartengine.util.MathHelper;

/**
 * Number parsing and formatting shared by the screens, the service and the chart: setting values
 * as text, traffic sizes as readable text, and the byte values of the limit settings.
 */
public class NumberUtil {

    /** Bytes in one KB, the unit of limit spinner position 0. */
    private static final long KB = 1024L;

    /** Bytes in one MB, the unit of limit spinner position 1. */
    private static final long MB = 1024L * 1024L;

    /** Bytes in one GB, the largest unit a traffic size is shown in. */
    private static final long GB = 1024L * 1024L * 1024L;

    /** Limit spinner position for MB; any other position counts in KB. */
    private static final int UNIT_MB = 1;

    /**
     * Private, so the class only serves as a holder of static helpers.
     */
    private NumberUtil() {
    }

    /**
     * Parses decimal text to an int.
     *
     * @param text the text, surrounding spaces allowed
     * @return the value, or 0 for null, empty or non-numeric text
     */
    public static int stringToInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // trim() lets " 42 " parse as 42; text out of int range, such as "3000000000", also
            // throws NumberFormatException and yields 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Gives the decimal text of a setting value for an edit field.
     *
     * @param value the value; negative means "not set"
     * @return the decimal text, or "" for a negative value so the field opens empty
     */
    public static String intToString(int value) {
        return value < 0 ? "" : String.valueOf(value);
    }

    /**
     * Gives a traffic size as readable text in binary units with two decimals, in the largest of
     * B, KB, MB and GB that keeps the number at least 1 (1572864 gives "1.50MB").
     *
     * @param bytes the size in bytes; a negative size keeps its sign
     * @return the readable text
     */
    public static String trafficToString(long bytes) {
        return trafficTransToString(bytes);
    }

    /**
     * Gives a traffic size as readable text by the rules of {@link #trafficToString(long)}; the
     * chart's Y labels use it.
     *
     * @param bytes the size in bytes
     * @return the readable text
     */
    public static String trafficTransToString(double bytes) {
        // The unit is chosen from the magnitude, so -2048 gives "-2.00KB" rather than a byte
        // count.
        double size = Math.abs(bytes);
        double divisor;
        String unit;
        // Checks run from the largest unit down, so exactly 1024 bytes gives "1.00KB" while 1023
        // stays "1023.00B".
        if (size >= GB) {
            divisor = GB;
            unit = "GB";
        } else if (size >= MB) {
            divisor = MB;
            unit = "MB";
        } else if (size >= KB) {
            divisor = KB;
            unit = "KB";
        } else {
            divisor = 1;
            unit = "B";
        }
        // Locale.US fixes the decimal point, so the text never becomes "1,50MB" under locales that
        // use a comma.
        return String.format(Locale.US, "%.2f%s", bytes / divisor, unit);
    }

    /**
     * Multiplies a value by its unit.
     *
     * @param value the value in units
     * @param unit the bytes in one unit, e.g. 1048576 for MB
     * @return the value in bytes
     */
    public static long calcAbsoluteValue(long value, long unit) {
        return value * unit;
    }

    /**
     * Multiplies a value by the unit of a limit spinner position.
     *
     * @param value the value in units
     * @param unit the spinner position: 0 for KB (1024), 1 for MB (1048576)
     * @return the value in bytes
     */
    public static long calcAbsoluteValueByUnit(long value, int unit) {
        // Any position other than 1 counts as KB, so 5 at position 1 gives 5242880 and 5 at
        // position 0 gives 5120.
        return calcAbsoluteValue(value, unit == UNIT_MB ? MB : KB);
    }

    /**
     * Gives about count evenly spaced round axis values from start to end, in ascending order.
     * When the first value is 0 the second one is the step.
     *
     * @param start the lowest value of the axis
     * @param end the highest value of the axis
     * @param count the number of labels wanted
     * @return the labels, empty when count is not positive or end is below start
     */
    public static List<Double> getLabels(double start, double end, int count) {
        return MathHelper.getLabels(start, end, count);
    }
}
