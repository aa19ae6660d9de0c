// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/** Only the bar chart, which no screen shows, uses it: the bar settings change nothing. */
public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public void setBarWidth(float width) {
    }

    public float getGroupWidth(float groupSpace, float barSpace) {
        return 0f;
    }
}
