/*
 * Shows a grouped bar chart with two series side by side, built from a list of MyChartData rows.
 * The constructor finds the BarChart view and fixes its look, and the x-axis labels are read from
 * the same list. setHeadings must be called before the first populateChartData, because the series
 * labels are read only when the data sets are first created. Each populateChartData call turns the
 * strings into numbers, updates or creates the two data sets and lays the bars out in groups.
 */
package com.lorvinia.android.custom;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lorvinia.android.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;

public class MyChart implements OnChartValueSelectedListener {

    BarChart mChart;
    Activity activity;
    ArrayList<MyChartData> myChartDataList;
    /**
     * Legend labels of the first and second series; they stay null until setHeadings is called.
     */
    String x1Heading, x2Heading;

    /**
     * The chart view must already be in the activity's layout, because setupChart looks it up
     * right away.
     */
    public MyChart(Activity activity, int chartId, ArrayList<MyChartData> myChartDataList) {
        this.activity = activity;
        this.myChartDataList = myChartDataList;
        setupChart(chartId);
    }

    public void setHeadings(String heading1, String heading2) {
        this.x1Heading = heading1;
        this.x2Heading = heading2;
    }

    private void setupChart(int chartId) {

        mChart = activity.findViewById(chartId);
        mChart.setVisibility(View.VISIBLE);
        mChart.setOnChartValueSelectedListener(this);

        mChart.getDescription().setEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        MyMarkerView markerView = new MyMarkerView(activity, R.layout.custom_marker_view);
        markerView.setChartView(mChart);
        mChart.setMarker(markerView);

        Legend legend = mChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(true);
        legend.setYOffset(0.0f);
        legend.setXOffset(10.0f);
        legend.setYEntrySpace(0.0f);
        legend.setTextSize(8f);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setGranularity(1f);
        // With centred labels, each label sits in the middle of its bar group.
        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is cut to an index into the data list, so a label at 0.5 shows
                // row 0, and values outside the list get no label.
                int index = (int) value;
                if (value >= 0 && value < myChartDataList.size()) {
                    return myChartDataList.get(index).x;
                } else {
                    return "";
                }
            }
        });

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        // Leaves 35% headroom above the tallest bar, which gives the legend drawn inside the
        // top-right corner room to sit.
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);

        mChart.getAxisRight().setEnabled(false);
    }

    /**
     * Bar width 0.4, bar space 0.06 and group space 0.08 give each group a width of
     * (0.4+0.06)*2+0.08 = 1, so for 5 rows the x-axis runs from 0 to 5 with one group per unit.
     */
    public void populateChartData() {

        int size = myChartDataList.size();

        ArrayList<BarEntry> y1Values = new ArrayList<>();
        ArrayList<BarEntry> y2Values = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            // The y strings are parsed with Float.valueOf, and a non-numeric value throws
            // NumberFormatException.
            y1Values.add(new BarEntry(i, Float.valueOf(myChartDataList.get(i).y1)));
            if (myChartDataList.get(i).y2 != null) {
                // Rows without a second value add no bar, so the second series can have fewer
                // entries than the first.
                y2Values.add(new BarEntry(i, Float.valueOf(myChartDataList.get(i).y2)));
            }
        }

        BarDataSet set1, set2;

        // On later calls both existing data sets are reused and given new values, which keeps
        // their colours and labels.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {

            set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            // Index 1 exists because the first call always creates both sets together.
            set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(y1Values);
            set2.setValues(y2Values);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        } else {

            set1 = new BarDataSet(y1Values, x1Heading);
            set1.setColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));

            set2 = new BarDataSet(y2Values, x2Heading);
            set2.setColor(ContextCompat.getColor(activity, R.color.colorAccent));

            BarData data = new BarData(set1, set2);
            data.setValueFormatter(new LargeValueFormatter());

            mChart.setData(data);
        }

        // specify the width each bar should have
        mChart.getBarData().setBarWidth(0.4f);

        // restrict the x-axis range
        mChart.getXAxis().setAxisMinimum(0f);

        // (barWidth + barSpace) * 2 + groupSpace = 1
        mChart.getXAxis()
                .setAxisMaximum(0f + mChart.getBarData().getGroupWidth(0.08f, 0.06f) * size);

        // group the two data sets side by side, starting at x = 0
        mChart.groupBars(0f, 0.08f, 0.06f);
        // Forces a redraw with the new data and layout.
        mChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

}
