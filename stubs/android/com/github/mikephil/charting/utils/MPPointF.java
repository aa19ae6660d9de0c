// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.utils;

/** Only handed to DataSet.setIconsOffset, and the stand-in draws no icons. */
public class MPPointF {

    public MPPointF(float x, float y) {
    }
}
