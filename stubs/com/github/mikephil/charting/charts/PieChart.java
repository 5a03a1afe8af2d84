// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: the entries of the one data set drawn as slices of a circle, with an optional hole
// that holds a center text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * drawChart stores the center and radius, and tap selection and drag rotation then measure against
 * them, so both do nothing until the pie has been drawn. Slices follow the entries' share of the
 * summed values. A highlighted slice moves outward by a fixed 8 dp.
 */
public class PieChart extends Chart<PieData> {

    private boolean usePercentValues = false;
    private boolean holeTransparent = false;
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private float holeRadiusPercent = 50f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private String centerText;
    private int centerTextColor = Color.BLACK;

    private float centerX, centerY, radius;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** When true, slices are labelled with their share of the total in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    /** When true, the hole shows what lies behind the chart; otherwise it is white. */
    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
        invalidate();
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        // Clamps the value to 0 to 100, while MPAndroidChart stores the percent as given.
        holeRadiusPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
        invalidate();
    }

    /** Text in the hole; line breaks start new lines. */
    public void setCenterText(String text) {
        centerText = text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    /** Where the first slice starts, in degrees clockwise from the 3 o'clock position. */
    public void setRotationAngle(float angle) {
        rotationAngle = normalize(angle);
        invalidate();
    }

    /** When true, dragging a finger around the center turns the pie. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    private static float normalize(float angle) {
        float a = angle % 360f;
        return a < 0 ? a + 360f : a;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = data.getDataSet();
        if (set == null) {
            return;
        }
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = getXValue(set.getEntryForIndex(i).getXIndex());
            labels.add(label == null ? "" : label);
            colors.add(set.getColor(i));
        }
    }

    /** Sweep of each slice in degrees, in entry order. */
    private float[] sliceAngles() {
        PieDataSet set = data.getDataSet();
        float total = data.getYValueSum();
        float[] angles = new float[set.getEntryCount()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = total > 0 ? Math.abs(set.getEntryForIndex(i).getVal()) / total * 360f : 0f;
        }
        return angles;
    }

    @Override
    protected void drawChart(Canvas canvas, float left, float top, float right, float bottom) {
        PieDataSet set = data.getDataSet();
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;
        radius = Math.min(right - left, bottom - top) / 2f - dp(8);
        if (radius <= 0 || set == null) {
            return;
        }
        float innerRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        float[] angles = sliceAngles();
        float total = data.getYValueSum();
        float space = set.getSliceSpace();

        float angle = rotationAngle * phaseX;
        for (int i = 0; i < angles.length; i++) {
            float sweep = angles[i] * phaseY;
            float gap = sweep > 0 && angles.length > 1 ? Math.min(sweep / 2f, (float) Math.toDegrees(dp(space) / radius)) : 0f;
            float shift = highlighted != null && highlighted.getXIndex() == set.getEntryForIndex(i).getXIndex() ? dp(8) : 0f;
            double middle = Math.toRadians(angle + sweep / 2f);
            float cx = centerX + (float) Math.cos(middle) * shift;
            float cy = centerY + (float) Math.sin(middle) * shift;
            Path slice = new Path();
            if (sweep >= 359.99f) {
                // A slice that takes the whole circle: a disc, or a ring around the hole.
                slice.setFillType(Path.FillType.EVEN_ODD);
                slice.addCircle(cx, cy, radius, Path.Direction.CW);
                if (innerRadius > 0) {
                    slice.addCircle(cx, cy, innerRadius, Path.Direction.CW);
                }
            } else {
                RectF outer = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                slice.arcTo(outer, angle + gap / 2f, sweep - gap, true);
                if (innerRadius > 0) {
                    RectF inner = new RectF(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
                    slice.arcTo(inner, angle + sweep - gap / 2f, -(sweep - gap));
                } else {
                    slice.lineTo(cx, cy);
                }
                slice.close();
            }
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(set.getColor(i));
            canvas.drawPath(slice, shapePaint);
            angle += sweep;
        }

        // Draws only the opaque white hole. MPAndroidChart also draws a translucent ring around
        // the hole, at 55 percent of the radius by default, and this stub has no such ring.
        if (drawHole && !holeTransparent && innerRadius > 0) {
            shapePaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, innerRadius, shapePaint);
        }

        if (set.isDrawValuesEnabled()) {
            textPaint.setTextSize(sp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelRadius = innerRadius > 0 ? (radius + innerRadius) / 2f : radius * 0.7f;
            angle = rotationAngle * phaseX;
            for (int i = 0; i < angles.length; i++) {
                float sweep = angles[i] * phaseY;
                Entry e = set.getEntryForIndex(i);
                float value = usePercentValues && total > 0 ? Math.abs(e.getVal()) / total * 100f : e.getVal();
                String label = formatValue(set, value, e, 0);
                if (label != null && label.length() > 0 && sweep > 0) {
                    double middle = Math.toRadians(angle + sweep / 2f);
                    float x = centerX + (float) Math.cos(middle) * labelRadius;
                    float y = centerY + (float) Math.sin(middle) * labelRadius - (textPaint.ascent() + textPaint.descent()) / 2f;
                    canvas.drawText(label, x, y, textPaint);
                }
                angle += sweep;
            }
        }

        if (drawHole && drawCenterText && centerText != null && innerRadius > 0) {
            textPaint.setTextSize(sp(12));
            textPaint.setColor(centerTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            String[] lines = centerText.split("\n");
            float lineHeight = textPaint.getFontSpacing();
            float y = centerY - lineHeight * (lines.length - 1) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
            for (String line : lines) {
                canvas.drawText(line, centerX, y, textPaint);
                y += lineHeight;
            }
        }
    }

    /** Angle of the point around the center, in degrees clockwise from 3 o'clock. */
    private float angleOf(float x, float y) {
        return normalize((float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = data.getDataSet();
        if (set == null || radius <= 0) {
            return null;
        }
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        float innerRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (distance > radius || distance < innerRadius) {
            return null;
        }
        float touchAngle = normalize(angleOf(x, y) - rotationAngle);
        float[] angles = sliceAngles();
        float start = 0f;
        for (int i = 0; i < angles.length; i++) {
            if (touchAngle >= start && touchAngle < start + angles[i]) {
                return new Highlight(set.getEntryForIndex(i).getXIndex(), 0);
            }
            start += angles[i];
        }
        return null;
    }

    @Override
    protected boolean onDrag(MotionEvent event, float dx, float dy) {
        if (!rotationEnabled || radius <= 0) {
            return false;
        }
        float before = angleOf(event.getX() - dx, event.getY() - dy);
        float after = angleOf(event.getX(), event.getY());
        setRotationAngle(rotationAngle + after - before);
        return true;
    }
}
