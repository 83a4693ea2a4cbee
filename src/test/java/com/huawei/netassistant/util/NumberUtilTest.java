/*
 * Pins NumberUtil's helpers with fixed inputs as plain JUnit tests with no Android runtime:
 * setting text to int and back, byte counts to traffic text, limits scaled to bytes, and round
 * chart-axis labels.
 */
package com.huawei.netassistant.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * NumberUtil's rules as its callers rely on them (issue 3).
 */
public class NumberUtilTest {

    @Test
    public void settingTextTurnsBadInputToZeroAndUnsetToEmpty() {
        // Null, empty and partly numeric text all give 0, and surrounding spaces are ignored; -1
        // means unset and shows as empty text, while 0 shows as "0".
        assertEquals(0, NumberUtil.stringToInt(null));
        assertEquals(0, NumberUtil.stringToInt(""));
        assertEquals(0, NumberUtil.stringToInt("12a"));
        assertEquals(500, NumberUtil.stringToInt(" 500 "));
        assertEquals("", NumberUtil.intToString(-1));
        assertEquals("0", NumberUtil.intToString(0));
    }

    @Test
    public void trafficTextTakesTheLargestUnitKeepingAtLeastOne() {
        // Counts below 1024 stay in B, and 1572864 is 1.5 * 1048576, so it shows as 1.50MB. Two
        // decimals are always kept, and a negative count picks its unit by size and keeps its
        // sign.
        assertEquals("1023.00B", NumberUtil.trafficToString(1023));
        assertEquals("1.00KB", NumberUtil.trafficToString(1024));
        assertEquals("1.50MB", NumberUtil.trafficToString(1572864));
        assertEquals("1.00GB", NumberUtil.trafficToString(1073741824L));
        assertEquals("-2.00KB", NumberUtil.trafficToString(-2048));
        assertEquals("2.50GB", NumberUtil.trafficTransToString(2.5 * 1073741824L));
    }

    @Test
    public void limitsScaleByUnitPosition() {
        // 500 * 1048576 = 524288000; unit position 0 scales by 1024 (20 * 1024 = 20480) and
        // position 1 by 1048576 (20 * 1048576 = 20971520).
        assertEquals(524288000L, NumberUtil.calcAbsoluteValue(500, 1048576L));
        assertEquals(20480L, NumberUtil.calcAbsoluteValueByUnit(20, 0));
        assertEquals(20971520L, NumberUtil.calcAbsoluteValueByUnit(20, 1));
    }

    @Test
    public void labelsStepByRoundValues() {
        // 0 to 1000 in about 5 steps gives a label every 200, from 0 up to 1000.
        List<Double> labels = NumberUtil.getLabels(0, 1000, 5);
        assertEquals(0.0, labels.get(0), 0);
        assertEquals(200.0, labels.get(1), 0);
        assertEquals(1000.0, labels.get(labels.size() - 1), 0);
        // 730 / 4 rounds up to a step of 200, and the top label stays inside the range
        labels = NumberUtil.getLabels(0, 730, 4);
        assertEquals(200.0, labels.get(1), 0);
        assertEquals(600.0, labels.get(labels.size() - 1), 0);
        // A minimum above the maximum gives no labels.
        assertEquals(0, NumberUtil.getLabels(10, 5, 4).size());
    }
}
