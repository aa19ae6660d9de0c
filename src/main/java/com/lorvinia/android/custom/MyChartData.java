/*
 * One chart row: an x label and one or two values kept as strings; y2 stays null when only one
 * value is given.
 */
package com.lorvinia.android.custom;

public class MyChartData {

    public String x, y1, y2;

    public MyChartData(String x, String y1) {
        this.x = x;
        this.y1 = y1;
    }

    public MyChartData(String x, String y1, String y2) {
        this.x = x;
        this.y1 = y1;
        this.y2 = y2;
    }
}
