// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/** Slices of the first data set, sized by value and coloured by the data set's colours. */
public class PieChart extends Chart<PieData> {
    private final RectF mOval = new RectF();
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private boolean mUsePercentValues = false;
    private boolean mDrawEntryLabels = true;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private CharSequence mCenterText;
    private float mRotationAngle = 270f;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are drawn as percent of the total. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /** No transparent circle is drawn by this stand-in. */
    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    /** Angle of the first slice's start, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /** The stand-in cannot be turned by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    private float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        return total;
    }

    private float sweep(PieDataSet set, int index, float total) {
        return total > 0f ? Math.abs(set.getEntryForIndex(index).getValue()) / total * 360f * mPhaseY : 0f;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getLabel() != null) {
                labels.add(set.getEntryForIndex(i).getLabel());
                colors.add(set.getColor(i));
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        float shift = dp(set.getSelectionShift());
        mCenterX = mContent.centerX();
        mCenterY = mContent.centerY();
        mRadius = Math.max(0f, Math.min(mContent.width(), mContent.height()) / 2f - shift);

        float angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = sweep(set, i, total);
            float r = mHighlight != null && (int) mHighlight.getX() == i ? mRadius + shift : mRadius;
            mOval.set(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(mOval, angle, sweep, true, mPaint);
            // Gaps are painted as white outlines over the slices, unlike MPAndroidChart, which
            // cuts the gap out of the slices so the background shows through.
            if (set.getSliceSpace() > 0f && set.getEntryCount() > 1) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(set.getSliceSpace()));
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(mOval, angle, sweep, true, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
            angle += sweep;
        }

        if (mDrawHole) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * 0.5f, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mDrawCenterText && mCenterText != null) {
            // Only newlines break the centre text, and toString() drops any styling spans, unlike
            // MPAndroidChart, which lays the text out to fit the hole and keeps its spans.
            String[] lines = mCenterText.toString().split("\n");
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(dp(12));
            float lineHeight = mPaint.getTextSize() * 1.2f;
            float y = mCenterY - lineHeight * (lines.length - 1) / 2f + mPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, mCenterX, y, mPaint);
                y += lineHeight;
            }
        }

        boolean drawValues = mData.isDrawValuesEnabled() && set.isDrawValuesEnabled();
        if (!mDrawEntryLabels && !drawValues) {
            return;
        }
        float labelRadius = mDrawHole ? mRadius * 0.75f : mRadius * 0.6f;
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = sweep(set, i, total);
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep <= 0f) {
                continue;
            }
            float x = mCenterX + labelRadius * (float) Math.cos(mid);
            float y = mCenterY + labelRadius * (float) Math.sin(mid);
            float value = set.getEntryForIndex(i).getValue();
            String label = set.getEntryForIndex(i).getLabel();
            if (mDrawEntryLabels && label != null) {
                mPaint.setColor(mEntryLabelColor);
                mPaint.setTextSize(dp(mEntryLabelTextSize));
                canvas.drawText(label, x, y, mPaint);
                y += mPaint.getTextSize() * 1.2f;
            }
            if (drawValues) {
                mPaint.setColor(Color.WHITE);
                mPaint.setTextSize(dp(13));
                // The " %" sign is added here, unlike MPAndroidChart, which only turns the value
                // into a percent and leaves any sign to the value formatter.
                canvas.drawText(mUsePercentValues ? formatValue(Math.abs(value) / total * 100f) + " %"
                        : formatValue(value), x, y, mPaint);
            }
        }
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float total = total(set);
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        if (total <= 0f || distance > mRadius || (mDrawHole && distance < mRadius * 0.5f)) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        float rest = ((angle - mRotationAngle) % 360f + 720f) % 360f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            if (rest < sweep) {
                return new Highlight(i, 0);
            }
            rest -= sweep;
        }
        return null;
    }
}
