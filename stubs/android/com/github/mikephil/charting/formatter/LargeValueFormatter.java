// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Only the bar chart, which no screen shows, uses it, so it formats nothing. */
public class LargeValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return "";
    }
}
