/*
 * Pairs a spinner entry with the text its ArrayAdapter displays through toString().
 */
package com.huawei.netassistant;

/**
 * One entry of the year and month spinners of the graph screens. The ArrayAdapter shows its
 * text; the screens read the chosen entry by spinner position, which equals the value.
 */
public class SpinnerOption {

    /**
     * Only the text is kept; the value argument is dropped because callers identify the choice by
     * spinner position.
     */
    private final String mText;

    /**
     * Creates an entry.
     *
     * @param value the entry's position in its list (the screens read positions from the spinner)
     * @param text the text shown
     */
    public SpinnerOption(int value, String text) {
        mText = text;
    }

    /**
     * Gives the text the adapter shows.
     *
     * @return the text
     */
    @Override
    public String toString() {
        return mText;
    }
}
