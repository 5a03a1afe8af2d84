// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: bars grouped by x index, one bar per data set in each group.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float slotWidth() {
        return contentWidth() / getXSlotCount();
    }

    @Override
    protected float xPixel(int xIndex) {
        return contentLeft - offsetX + slotWidth() * (xIndex + 0.5f);
    }

    /** Width of one bar: a group holds one bar per set plus the group space. */
    private float barWidth() {
        int sets = Math.max(1, data.getDataSetCount());
        // Each bar fills its whole share of the group; the data set's bar space, which
        // MPAndroidChart leaves empty around each bar, is not applied in this stub.
        return slotWidth() / (sets + data.getGroupSpace() / 100f);
    }

    /** Left pixel of the bar of this set at this x index. */
    private float barLeft(int xIndex, int setIndex) {
        float groupLeft = contentLeft - offsetX + slotWidth() * xIndex;
        return groupLeft + barWidth() * (data.getGroupSpace() / 200f + setIndex);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float base = yPixel(0f);
        float width = barWidth();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = barLeft(e.getXIndex(), s);
                float top = yPixel(e.getVal() * phaseY);
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), shapePaint);
                if (highlighted != null && highlighted.getDataSetIndex() == s && highlighted.getXIndex() == e.getXIndex()) {
                    // A fixed black overlay at alpha 120 is drawn here, whatever highlight color
                    // or alpha the data set was given, unlike MPAndroidChart, which uses the set's
                    // own highlight color and alpha.
                    shapePaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), shapePaint);
                }
                if (set.isDrawValuesEnabled()) {
                    String label = formatValue(set, e.getVal(), e, s);
                    if (label != null && label.length() > 0) {
                        textPaint.setTextSize(sp(set.getValueTextSize()));
                        textPaint.setColor(set.getValueTextColor());
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        float y = e.getVal() >= 0 ? top - dp(3) : top - textPaint.ascent() + dp(3);
                        canvas.drawText(label, left + width / 2f, y, textPaint);
                    }
                }
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int xIndex = xIndexAt(x, y);
        if (xIndex < 0) {
            return null;
        }
        float width = barWidth();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            float left = barLeft(xIndex, s);
            if (x >= left && x <= left + width) {
                return new Highlight(xIndex, s);
            }
        }
        return null;
    }
}
