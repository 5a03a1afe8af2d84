// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here. The chart views are plain Views: they keep their data, draw it plainly on the
// Canvas and report a tapped value to the value-selected listener.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * What all charts share: the data, the listener, the legend, the "no data" text, the description,
 * the opening animation and tap selection. Subclasses lay out and draw the values.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T data;
    protected final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected Highlight highlighted;
    /** Share of the values shown by the running animation, 1 when none runs. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultValueFormat = new DecimalFormat("###,###,###,##0.##");

    private OnChartValueSelectedListener selectionListener;
    /**
     * Null by default, so this stub draws no description until one is set; the library's default
     * text is "Description", which setting an empty string hides.
     */
    private String description;
    /**
     * The library's default text here is "No chart data available.", not "No data".
     */
    private String noDataText = "No data";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private boolean highlightPerTapEnabled = true;

    private float downX;
    private float downY;
    private boolean movedSinceDown;
    private ValueAnimator animatorX;
    private ValueAnimator animatorY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data and any highlight; the chart then shows its "no data" text. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /** True when there is no data or no data set holds an entry. */
    public boolean isEmpty() {
        return data == null || data.getYValCount() <= 0;
    }

    /** The x label at the index, or null when there is none. */
    public String getXValue(int index) {
        if (data == null || index < 0 || index >= data.getXValCount()) {
            return null;
        }
        return data.getXVals().get(index);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Text drawn in the lower right corner; an empty text draws nothing. */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Second line shown under the "no data" text while the chart is empty. */
    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /** When true, a tap on a value highlights it and tells the listener. */
    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Reveals the values from left to right over the given milliseconds. */
    public void animateX(int durationMillis) {
        animatorX = startPhase(animatorX, durationMillis, true);
    }

    /** Grows the values from the base over the given milliseconds. */
    public void animateY(int durationMillis) {
        animatorY = startPhase(animatorY, durationMillis, false);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animateX(durationMillisX);
        animateY(durationMillisY);
    }

    private ValueAnimator startPhase(ValueAnimator running, int durationMillis, final boolean xPhase) {
        if (running != null) {
            running.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (xPhase) {
                    phaseX = value;
                } else {
                    phaseY = value;
                }
                invalidate();
            }
        });
        if (xPhase) {
            phaseX = 0f;
        } else {
            phaseY = 0f;
        }
        animator.start();
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animatorX != null) {
            animatorX.cancel();
        }
        if (animatorY != null) {
            animatorY.cancel();
        }
        phaseX = 1f;
        phaseY = 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float descriptionHeight = drawDescription(canvas);
        if (isEmpty()) {
            drawNoData(canvas);
            return;
        }
        float legendHeight = legend.isEnabled() ? drawLegend(canvas, getHeight() - getPaddingBottom() - descriptionHeight, false) : 0f;
        float left = getPaddingLeft() + dp(4);
        float top = getPaddingTop() + dp(4);
        float right = getWidth() - getPaddingRight() - dp(4);
        float bottom = getHeight() - getPaddingBottom() - descriptionHeight - legendHeight - dp(4);
        if (right > left && bottom > top) {
            drawChart(canvas, left, top, right, bottom);
        }
        if (legend.isEnabled()) {
            drawLegend(canvas, getHeight() - getPaddingBottom() - descriptionHeight, true);
        }
    }

    /**
     * Draws the values into the given area, which the legend and description leave free.
     */
    protected abstract void drawChart(Canvas canvas, float left, float top, float right, float bottom);

    /**
     * The data set and x index of the value under a tap, or null when the tap hits none.
     */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Labels and colors of the legend, one pair per item. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            labels.add(set.getLabel());
            colors.add(set.getColor());
        }
    }

    /**
     * Lays out the legend in rows that end at bottomY; draws it only when draw is true. Returns
     * the height it takes.
     */
    private float drawLegend(Canvas canvas, float bottomY, boolean draw) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        if (labels.isEmpty()) {
            return 0f;
        }
        textPaint.setTextSize(sp(legend.getTextSize()));
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = textPaint.getFontSpacing();
        float box = textPaint.getTextSize() * 0.8f;
        float gap = dp(6);
        float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * gap;
        // First pass counts the rows, the second draws them from the top row down.
        int rows = 1;
        float x = 0;
        for (String label : labels) {
            float itemWidth = box + gap / 2 + textPaint.measureText(label == null ? "" : label) + gap;
            if (x > 0 && x + itemWidth > maxWidth) {
                rows++;
                x = 0;
            }
            x += itemWidth;
        }
        float height = rows * lineHeight + gap;
        if (draw) {
            float startX = getPaddingLeft() + gap;
            float baseline = bottomY - height + gap / 2 - textPaint.ascent();
            x = 0;
            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i) == null ? "" : labels.get(i);
                float itemWidth = box + gap / 2 + textPaint.measureText(label) + gap;
                if (x > 0 && x + itemWidth > maxWidth) {
                    baseline += lineHeight;
                    x = 0;
                }
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(colors.get(i));
                canvas.drawRect(startX + x, baseline - box, startX + x + box, baseline, shapePaint);
                canvas.drawText(label, startX + x + box + gap / 2, baseline, textPaint);
                x += itemWidth;
            }
        }
        return height;
    }

    private float drawDescription(Canvas canvas) {
        if (description == null || description.length() == 0) {
            return 0f;
        }
        textPaint.setTextSize(sp(9));
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        float height = textPaint.getFontSpacing() + dp(2);
        canvas.drawText(description, getWidth() - getPaddingRight() - dp(4),
                getHeight() - getPaddingBottom() - textPaint.descent() - dp(2), textPaint);
        return height;
    }

    private void drawNoData(Canvas canvas) {
        textPaint.setTextSize(sp(12));
        textPaint.setColor(Color.rgb(247, 189, 51));
        textPaint.setTextAlign(Paint.Align.CENTER);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawText(noDataText, cx, cy, textPaint);
        if (noDataTextDescription != null && noDataTextDescription.length() > 0) {
            canvas.drawText(noDataTextDescription, cx, cy + textPaint.getFontSpacing(), textPaint);
        }
    }

    /** The value label through the set's formatter, or a plain number when it has none. */
    protected String formatValue(IDataSet<? extends Entry> set, float value, Entry entry, int dataSetIndex) {
        ValueFormatter formatter = set.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
        }
        return defaultValueFormat.format(value);
    }

    /** The entry of the highlighted data set at the highlighted x index, or null. */
    protected Entry getEntryForHighlight(Highlight h) {
        if (data == null || h == null) {
            return null;
        }
        IDataSet<? extends Entry> set = data.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() == h.getXIndex()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Highlights the value and tells the listener; null, or the value that is already
     * highlighted, clears the highlight and reports that nothing is selected.
     */
    protected void selectValue(Highlight h) {
        Entry entry = getEntryForHighlight(h);
        if (entry == null || h.equalTo(highlighted)) {
            highlighted = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            highlighted = h;
            if (selectionListener != null) {
                selectionListener.onValueSelected(entry, h.getDataSetIndex(), h);
            }
        }
        invalidate();
    }

    /**
     * A finger moved by this many pixels since touching down; subclasses use it to drag or
     * rotate. Returns true when they used the move.
     */
    protected boolean onDrag(MotionEvent event, float dx, float dy) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                movedSinceDown = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (movedSinceDown || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    movedSinceDown = true;
                    if (onDrag(event, dx, dy)) {
                        downX = event.getX();
                        downY = event.getY();
                    } else {
                        // Lets a pager take over a swipe that the chart does not use.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!movedSinceDown && highlightPerTapEnabled) {
                    selectValue(getHighlightByTouchPoint(event.getX(), event.getY()));
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
