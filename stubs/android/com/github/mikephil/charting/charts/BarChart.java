// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Bars of every data set at their entries' x, with the left axis labels and the x axis labels below.
 * The right axis is never drawn.
 */
public class BarChart extends Chart<BarData> {
    private static final DecimalFormat AXIS_FORMAT = new DecimalFormat("#,##0.#");

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final RectF mPlot = new RectF();
    private final RectF mBar = new RectF();
    private float mMinX;
    private float mMaxX;
    private float mMinY;
    private float mMaxY;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public BarData getBarData() {
        return mData;
    }

    /** The stand-in neither zooms nor draws shadows or a grid background. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    /** See BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    private float toX(float value) {
        return mPlot.left + (value - mMinX) / (mMaxX - mMinX) * mPlot.width();
    }

    private float toY(float value) {
        return mPlot.bottom - (value - mMinY) / (mMaxY - mMinY) * mPlot.height();
    }

    private String axisLabel(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis)
                : AXIS_FORMAT.format(value);
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            if (set.getLabel() != null) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        mMinY = 0f;
        mMaxY = 0f;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                mMinX = Math.min(mMinX, e.getX() - half);
                mMaxX = Math.max(mMaxX, e.getX() + half);
                mMinY = Math.min(mMinY, e.getY());
                mMaxY = Math.max(mMaxY, e.getY());
            }
        }
        if (mMinX > mMaxX) {
            mMinX = 0f;
            mMaxX = 1f;
        }
        if (!Float.isNaN(mXAxis.getAxisMinimum())) mMinX = mXAxis.getAxisMinimum();
        if (!Float.isNaN(mXAxis.getAxisMaximum())) mMaxX = mXAxis.getAxisMaximum();
        if (!Float.isNaN(mAxisLeft.getAxisMinimum())) mMinY = mAxisLeft.getAxisMinimum();
        mMaxY += (mMaxY - mMinY) * mAxisLeft.getSpaceTop() / 100f;
        if (!Float.isNaN(mAxisLeft.getAxisMaximum())) mMaxY = mAxisLeft.getAxisMaximum();
        if (mMaxX <= mMinX) mMaxX = mMinX + 1f;
        if (mMaxY <= mMinY) mMaxY = mMinY + 1f;

        mPaint.setTextSize(dp(10));
        float textHeight = mPaint.getTextSize();
        mPlot.set(mContent);
        mPlot.top += textHeight;
        if (mAxisLeft.isEnabled()) {
            mPlot.left += mPaint.measureText(axisLabel(mAxisLeft, mMaxY)) + dp(6);
        }
        if (mXAxis.isEnabled()) {
            mPlot.bottom -= textHeight + dp(6);
        }

        mPaint.setStrokeWidth(dp(1));
        if (mAxisLeft.isEnabled()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (int k = 0; k <= 4; k++) {
                float value = mMinY + (mMaxY - mMinY) * k / 4f;
                float y = toY(value);
                if (mAxisLeft.isDrawGridLinesEnabled()) {
                    mPaint.setColor(Color.LTGRAY);
                    canvas.drawLine(mPlot.left, y, mPlot.right, y, mPaint);
                }
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(axisLabel(mAxisLeft, value), mPlot.left - dp(4), y + textHeight / 3f, mPaint);
            }
            canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mPaint);
        }
        if (mXAxis.isEnabled()) {
            float step = mXAxis.getGranularity() > 0f ? mXAxis.getGranularity() : 1f;
            float offset = mXAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float v = (float) Math.ceil(mMinX / step) * step; v + offset <= mMaxX; v += step) {
                canvas.drawText(axisLabel(mXAxis, v), toX(v + offset), mPlot.bottom + dp(4) + textHeight, mPaint);
            }
            canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mPaint);
        }

        float base = Math.max(mMinY, 0f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = e.getY() * mPhaseY;
                mBar.set(toX(e.getX() - half), toY(Math.max(top, base)), toX(e.getX() + half), toY(Math.min(top, base)));
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(mBar, mPaint);
                if (mHighlight != null && mHighlight.getDataSetIndex() == s && mHighlight.getX() == e.getX()) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(mBar, mPaint);
                }
                if (mData.isDrawValuesEnabled() && set.isDrawValuesEnabled()) {
                    mPaint.setColor(Color.DKGRAY);
                    canvas.drawText(formatValue(e.getY()), mBar.centerX(), mBar.top - dp(3), mPaint);
                }
            }
        }
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        if (!mPlot.contains(x, y)) {
            return null;
        }
        float half = mData.getBarWidth() / 2f;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (x >= toX(e.getX() - half) && x <= toX(e.getX() + half)) {
                    return new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return null;
    }

    @Override
    protected Entry getEntry(Highlight h) {
        BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == h.getX()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h) {
        return new float[]{toX(h.getX()), toY(h.getY() * mPhaseY)};
    }
}
