package com.lorvinia.android.custom;

import android.content.Context;
import android.widget.TextView;

import com.lorvinia.android.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Shows the value of the selected bar above it.
 */
public class MyMarkerView extends MarkerView {

    private TextView contentTextView;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentTextView = (TextView) findViewById(R.id.marker_content);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        contentTextView.setText(String.valueOf((int) e.getY()));
        super.refreshContent(e, highlight);
    }

    // centred horizontally, just above the selected point
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
