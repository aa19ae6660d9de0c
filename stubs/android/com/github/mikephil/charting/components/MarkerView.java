// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;

/** Only the bar chart, which no screen shows, gets one, and the stand-in charts draw no marker. */
public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
    }

    public void setChartView(Chart<?> chart) {
    }
}
