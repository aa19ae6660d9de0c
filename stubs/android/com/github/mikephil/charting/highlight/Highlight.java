// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.highlight;

/** A selected value: x of the entry (the entry index for a pie) and its data set. */
public class Highlight {
    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
