// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.data;

/** Only the bar chart, which no screen shows, uses it, so x is not kept. */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(y);
    }
}
