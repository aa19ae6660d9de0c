// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the legend, then the data (subclasses). A tap selects the value under the finger (a second
 * tap on it clears the selection).
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#,##0.#");

    protected T mData;
    protected Highlight mHighlight;
    protected float mPhaseY = 1f;
    /** Area left for the data once padding, extra offsets and the legend are taken off. */
    protected final RectF mContent = new RectF();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final float[] mExtraOffsets = new float[4];
    private boolean mHighlightPerTap = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    protected abstract void drawData(Canvas canvas);

    /** The value drawn at view position (x, y), or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Everything is computed when drawing, so this only redraws. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** Only the bar chart, which no screen shows, gets a listener and a marker: both are dropped. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    public void setMarker(MarkerView marker) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** The stand-in has no drag or fling, so this changes nothing. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Extra room around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
    }

    /** Selects the first given value; null or empty clears the selection. */
    public void highlightValues(Highlight[] highs) {
        // Values after the first are ignored here, unlike MPAndroidChart, which highlights every
        // value in the array.
        mHighlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    /** Grows the values from 0 to their size. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(Easing.getEasingFunctionFromOption(easing));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected String formatValue(float value) {
        return VALUE_FORMAT.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        mContent.set(getPaddingLeft() + dp(mExtraOffsets[0]), getPaddingTop() + dp(mExtraOffsets[1]),
                getWidth() - getPaddingRight() - dp(mExtraOffsets[2]),
                getHeight() - getPaddingBottom() - dp(mExtraOffsets[3]));
        if (mLegend.isEnabled()) {
            drawLegend(canvas);
        }
        drawData(canvas);
    }

    private void drawLegend(Canvas canvas) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        if (labels.isEmpty()) {
            return;
        }
        Legend l = mLegend;
        boolean vertical = l.getOrientation() == Legend.LegendOrientation.VERTICAL;
        // The colour square is as tall as the legend text, unlike MPAndroidChart, whose legend
        // form has its own size apart from the text size.
        mPaint.setTextSize(dp(l.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        float box = mPaint.getTextSize();
        float gap = dp(4);
        float line = box * 1.4f + dp(l.getYEntrySpace());
        // Item positions relative to the legend's top left; a horizontal legend wraps to new rows.
        float[] itemX = new float[labels.size()];
        float[] itemY = new float[labels.size()];
        float maxRow = mContent.width() - 2 * dp(l.getXOffset());
        float width = 0f;
        float rowX = 0f;
        float rowY = 0f;
        for (int i = 0; i < labels.size(); i++) {
            float item = box + gap + mPaint.measureText(labels.get(i));
            if (vertical) {
                rowY = i * line;
            } else if (rowX > 0f && rowX + item > maxRow) {
                rowX = 0f;
                rowY += line;
            }
            itemX[i] = rowX;
            itemY[i] = rowY;
            width = Math.max(width, rowX + item);
            if (!vertical) {
                rowX += item + dp(l.getXEntrySpace());
            }
        }
        float height = rowY + line;

        float x;
        if (l.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
            x = mContent.left + dp(l.getXOffset());
        } else if (l.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
            x = mContent.right - width - dp(l.getXOffset());
        } else {
            x = mContent.centerX() - width / 2f;
        }
        float y;
        if (l.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            y = mContent.top + dp(l.getYOffset());
        } else if (l.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            y = mContent.bottom - height - dp(l.getYOffset());
        } else {
            y = mContent.centerY() - height / 2f;
        }

        if (!l.isDrawInsideEnabled()) {
            if (vertical && l.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
                mContent.left = x + width + gap;
            } else if (vertical && l.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                mContent.right = x - gap;
            } else if (l.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                mContent.top = y + height + gap;
            } else if (l.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                mContent.bottom = y - gap;
            }
        }

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < labels.size(); i++) {
            float left = x + itemX[i];
            float centerY = y + itemY[i] + line / 2f;
            mPaint.setColor(colors.get(i));
            canvas.drawRect(left, centerY - box / 2f, left + box, centerY + box / 2f, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(labels.get(i), left + box + gap, centerY - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighlightPerTap) {
            return super.onTouchEvent(event);
        }
        // The selection changes on every finger lift, even at the end of a drag, and no listener
        // is told, unlike MPAndroidChart, which selects only on a single tap and calls the
        // value-selected listener.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightAt(event.getX(), event.getY());
            if (h != null && mHighlight != null && h.getX() == mHighlight.getX()
                    && h.getDataSetIndex() == mHighlight.getDataSetIndex()) {
                h = null;
            }
            mHighlight = h;
            invalidate();
            performClick();
        }
        return true;
    }
}
