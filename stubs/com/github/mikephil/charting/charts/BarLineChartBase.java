// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: the part that line and bar charts share, an x axis with the labels and a left and
// right value axis, plainly drawn, with a simple zoom and drag.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /**
     * The stub always draws this fixed number of labels, spaced evenly over the visible range,
     * unlike MPAndroidChart, which takes the axis's label count and rounds the steps to even
     * values.
     */
    private static final int Y_LABEL_COUNT = 6;

    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();

    private boolean drawGridBackground = true;
    private boolean drawBorders = false;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;

    /** Zoom factors (1 = everything visible) and how far the zoomed content is moved, in pixels. */
    protected float scaleX = 1f;
    protected float scaleY = 1f;
    protected float offsetX = 0f;
    protected float offsetY = 0f;

    /** Area of the last drawing and the value range it showed. */
    protected float contentLeft, contentTop, contentRight, contentBottom;
    protected float yMin, yMax;

    private final DecimalFormat axisFormat = new DecimalFormat("###,###,###,##0.##");
    private final ScaleGestureDetector scaleDetector;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                float factorX = detector.getScaleFactor();
                // With pinch zoom off, this stub never zooms the y axis, unlike MPAndroidChart,
                // which then lets the x and y axes be zoomed separately.
                float factorY = pinchZoom ? detector.getScaleFactor() : 1f;
                zoom(factorX, factorY, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** When true, a pinch zooms both axes alike; otherwise only the x axis. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /**
     * Multiplies the zoom by the factors around the point (x, y) in view pixels. The zoom never
     * goes below 1, so factors of 0 show the whole chart again.
     */
    public void zoom(float scaleXFactor, float scaleYFactor, float x, float y) {
        float newScaleX = Math.max(1f, scaleX * scaleXFactor);
        float newScaleY = Math.max(1f, scaleY * scaleYFactor);
        // Keeps the content under (x, y) where it is.
        float px = x - contentLeft;
        float py = y - contentTop;
        offsetX = (offsetX + px) * (newScaleX / scaleX) - px;
        offsetY = (offsetY + py) * (newScaleY / scaleY) - py;
        scaleX = newScaleX;
        scaleY = newScaleY;
        clampOffsets();
        invalidate();
    }

    private void clampOffsets() {
        float width = Math.max(0f, contentRight - contentLeft);
        float height = Math.max(0f, contentBottom - contentTop);
        offsetX = Math.max(0f, Math.min(offsetX, width * (scaleX - 1f)));
        offsetY = Math.max(0f, Math.min(offsetY, height * (scaleY - 1f)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchEnabled() && !isEmpty() && event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean onDrag(MotionEvent event, float dx, float dy) {
        if (!dragEnabled || (scaleX <= 1f && scaleY <= 1f)) {
            return false;
        }
        offsetX -= dx;
        offsetY -= dy;
        clampOffsets();
        invalidate();
        return true;
    }

    /** Number of slots on the x axis. */
    protected int getXSlotCount() {
        return Math.max(1, data.getXValCount());
    }

    /** The x pixel of the center of the slot with this index. */
    protected abstract float xPixel(int xIndex);

    /** The y pixel of this value. */
    protected float yPixel(float value) {
        float height = (contentBottom - contentTop) * scaleY;
        return contentBottom + offsetY - (value - yMin) / (yMax - yMin) * height;
    }

    protected float contentWidth() {
        return (contentRight - contentLeft) * scaleX;
    }

    /** Value range to show: the data's range, with zero in it when the axis starts at zero. */
    protected float[] computeYRange() {
        // Every data set is scaled to this one range, and only the left axis's settings shape it,
        // unlike MPAndroidChart, which gives the right axis its own range for the sets that depend
        // on it.
        float[] minMax = data.getYMinMax();
        float min = minMax[0];
        float max = minMax[1];
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max - min < 1e-6f) {
            min -= 1f;
            max += 1f;
        }
        float space = (max - min) * 0.1f;
        if (!(axisLeft.isStartAtZeroEnabled() && min == 0f)) {
            min -= space;
        }
        max += space;
        return new float[]{min, max};
    }

    @Override
    protected void drawChart(Canvas canvas, float left, float top, float right, float bottom) {
        float[] range = computeYRange();
        yMin = range[0];
        yMax = range[1];

        textPaint.setTextSize(sp(axisLeft.getTextSize()));
        float yLabelWidth = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            yLabelWidth = Math.max(yLabelWidth, textPaint.measureText(axisFormat.format(yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1))));
        }
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();
        contentLeft = left + (leftLabels ? yLabelWidth + dp(6) : 0f);
        contentRight = right - (rightLabels ? yLabelWidth + dp(6) : 0f);
        textPaint.setTextSize(sp(xAxis.getTextSize()));
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? textPaint.getFontSpacing() + dp(4) : 0f;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        contentTop = top + (xTop ? xLabelHeight : 0f) + dp(4);
        contentBottom = bottom - (xBottom ? xLabelHeight : 0f);
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            return;
        }
        clampOffsets();

        if (drawGridBackground) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, shapePaint);
        }

        drawYAxis(canvas, axisLeft, true, yLabelWidth);
        drawYAxis(canvas, axisRight, false, yLabelWidth);
        drawXAxis(canvas, xTop, xBottom);

        canvas.save();
        canvas.clipRect(contentLeft, contentTop - dp(2), contentRight, contentBottom);
        drawValues(canvas);
        canvas.restore();

        if (drawBorders) {
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(dp(1));
            shapePaint.setColor(Color.BLACK);
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, shapePaint);
        }
    }

    /** Draws the data sets inside the content area. */
    protected abstract void drawValues(Canvas canvas);

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide, float labelWidth) {
        if (!axis.isEnabled()) {
            return;
        }
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(dp(0.7f));
        textPaint.setTextSize(sp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float visibleMin = valueAtPixel(contentBottom);
        float visibleMax = valueAtPixel(contentTop);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = visibleMin + (visibleMax - visibleMin) * i / (Y_LABEL_COUNT - 1);
            float y = contentBottom - (contentBottom - contentTop) * i / (Y_LABEL_COUNT - 1);
            if (axis.isDrawGridLinesEnabled()) {
                shapePaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawLine(contentLeft, y, contentRight, y, shapePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                float x = leftSide ? contentLeft - dp(4) : contentRight + dp(4);
                canvas.drawText(axisFormat.format(value), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            shapePaint.setColor(Color.GRAY);
            float x = leftSide ? contentLeft : contentRight;
            canvas.drawLine(x, contentTop, x, contentBottom, shapePaint);
        }
    }

    private float valueAtPixel(float y) {
        float height = (contentBottom - contentTop) * scaleY;
        return yMin + (contentBottom + offsetY - y) / height * (yMax - yMin);
    }

    private void drawXAxis(Canvas canvas, boolean top, boolean bottom) {
        if (!xAxis.isEnabled()) {
            return;
        }
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(dp(0.7f));
        textPaint.setTextSize(sp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        int count = data.getXValCount();
        float widest = 0f;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
        }
        float slot = count > 1 ? Math.abs(xPixel(1) - xPixel(0)) : contentWidth();
        float needed = widest + xAxis.getSpaceBetweenLabels() * textPaint.measureText("M");
        int step = slot > 0 ? Math.max(1, (int) Math.ceil(needed / slot)) : 1;
        for (int i = 0; i < count; i++) {
            float x = xPixel(i);
            if (x < contentLeft - 1 || x > contentRight + 1) {
                continue;
            }
            if (xAxis.isDrawGridLinesEnabled()) {
                shapePaint.setColor(Color.rgb(200, 200, 200));
                canvas.drawLine(x, contentTop, x, contentBottom, shapePaint);
            }
            if (xAxis.isDrawLabelsEnabled() && i % step == 0) {
                String label = data.getXVals().get(i);
                if (label != null) {
                    if (bottom) {
                        canvas.drawText(label, x, contentBottom + dp(2) - textPaint.ascent(), textPaint);
                    }
                    if (top) {
                        canvas.drawText(label, x, contentTop - dp(4) - textPaint.descent(), textPaint);
                    }
                }
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            shapePaint.setColor(Color.GRAY);
            if (bottom) {
                canvas.drawLine(contentLeft, contentBottom, contentRight, contentBottom, shapePaint);
            }
            if (top) {
                canvas.drawLine(contentLeft, contentTop, contentRight, contentTop, shapePaint);
            }
        }
    }

    /** Index of the x slot nearest to the pixel, or -1 outside the content area. */
    protected int xIndexAt(float x, float y) {
        if (data == null || x < contentLeft || x > contentRight || y < contentTop - dp(8) || y > contentBottom) {
            return -1;
        }
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getXValCount(); i++) {
            float distance = Math.abs(xPixel(i) - x);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
