// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/** Only custom/MyChart uses it and no screen creates one, so it draws nothing. */
public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each axis getter returns a new object, so settings made on it are lost, unlike
     * MPAndroidChart, which hands back the chart's own axis every time.
     */
    public XAxis getXAxis() {
        return new XAxis();
    }

    public YAxis getAxisLeft() {
        return new YAxis();
    }

    public YAxis getAxisRight() {
        return new YAxis();
    }

    public BarData getBarData() {
        return mData;
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
    }

    @Override
    protected void drawData(Canvas canvas) {
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        return null;
    }
}
