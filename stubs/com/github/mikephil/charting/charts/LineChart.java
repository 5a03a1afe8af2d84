// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: a line per data set through its values, with a circle on each value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws straight segments between each data set's entries, with a circle and an optional value
 * label on each entry, and crosses the highlighted value with one vertical and one horizontal
 * line. Unlike MPAndroidChart, it offers no cubic curves or filled area.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected float xPixel(int xIndex) {
        int count = getXSlotCount();
        if (count <= 1) {
            return contentLeft + (contentRight - contentLeft) / 2f;
        }
        return contentLeft - offsetX + contentWidth() * xIndex / (count - 1);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        // With the x animation running, only the values up to this x index are drawn.
        float lastIndex = phaseX * Math.max(0, getXSlotCount() - 1);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getXIndex() > lastIndex) {
                    break;
                }
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal() * phaseY);
                if (started) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    started = true;
                }
            }
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeWidth(dp(set.getLineWidth()));
            shapePaint.setColor(set.getColor());
            canvas.drawPath(path, shapePaint);

            // Circles are drawn for every value here, while MPAndroidChart skips them when the
            // data set turns circles off.
            float radius = dp(set.getCircleRadius());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getXIndex() > lastIndex) {
                    break;
                }
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal() * phaseY);
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, shapePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    shapePaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2f, shapePaint);
                }
                // Labels depend only on the set's flag here, while MPAndroidChart also leaves them
                // out once the entry count reaches the chart's maximum visible count, which is 100
                // by default.
                if (set.isDrawValuesEnabled()) {
                    String label = formatValue(set, e.getVal(), e, s);
                    if (label != null && label.length() > 0) {
                        textPaint.setTextSize(sp(set.getValueTextSize()));
                        textPaint.setColor(set.getValueTextColor());
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(label, x, y - radius - dp(3), textPaint);
                    }
                }
            }
        }
        if (highlighted != null) {
            Entry e = getEntryForHighlight(highlighted);
            ILineDataSet set = data.getDataSetByIndex(highlighted.getDataSetIndex());
            if (e != null && set != null) {
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal() * phaseY);
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(dp(1));
                shapePaint.setColor(set.getHighLightColor());
                canvas.drawLine(x, contentTop, x, contentBottom, shapePaint);
                canvas.drawLine(contentLeft, y, contentRight, y, shapePaint);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int xIndex = xIndexAt(x, y);
        if (xIndex < 0) {
            return null;
        }
        // Of the sets with a value at that x index, the one drawn nearest to the touch wins.
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getXIndex() == xIndex) {
                    float distance = Math.abs(yPixel(e.getVal()) - y);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestSet = s;
                    }
                    break;
                }
            }
        }
        return bestSet < 0 ? null : new Highlight(xIndex, bestSet);
    }
}
