package com.lorvinia.android.custom;

import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;

/**
 * The marker custom/MyChart gives its bar chart; no screen creates that chart.
 */
public class MyMarkerView extends MarkerView {

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }
}
