// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    /** axis is null when the value is a data value rather than an axis label. */
    String getFormattedValue(float value, AxisBase axis);
}
