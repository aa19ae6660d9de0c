package com.lorvinia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

/**
 * One dashboard page: a pie chart of one entry of the graphs/v2/byservice "charts" array. The
 * dashboard may hand over the data before the pager has created this page's view, so the data is
 * kept and drawn when the view exists.
 */
public class ChartFragment extends Fragment {

    PieChart chart;
    ArrayList<PieEntry> pieEntries;
    String title;

    /**
     * The dashboard passes 0 for every page: only the pie kind is drawn.
     */
    public static ChartFragment newInstance(int chartType) {
        return new ChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chart, container, false);

        chart = rootView.findViewById(R.id.chart_pie_chart);
        chart.setUsePercentValues(false);
        chart.getDescription().setEnabled(false);

        // The pager rebuilds views of pages it has dropped, so data set earlier is drawn again.
        if (pieEntries != null) {
            showChartData();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chart = null;
    }

    /**
     * Each entry's label already carries its value, e.g. "Done: 12", so values are not drawn on
     * the slices. The title goes in the centre of the chart.
     */
    public void setChartData(ArrayList<PieEntry> entries, String title) {
        this.pieEntries = entries;
        this.title = title;
        if (chart != null) {
            showChartData();
        }
    }

    private void showChartData() {
        PieDataSet dataSet = new PieDataSet(pieEntries, title);
        dataSet.setDrawValues(false);

        // Colours repeat in this order when there are more slices than colours.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_green_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_red_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_blue_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_yellow_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_pink_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_brown_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_light_blue_500));
        colors.add(ContextCompat.getColor(chart.getContext(), R.color.md_grey_500));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);

        chart.setCenterText(title);
        chart.setData(data);
        // Clears a highlight left from the previous data before redrawing.
        chart.highlightValues(null);
        chart.invalidate();
    }
}
