// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: entries drawn as one line with a circle on each value.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private int circleColor = Color.GRAY;
    private int fillColor = Color.GRAY;
    private int fillAlpha = 85;
    private boolean drawCircleHole = true;
    private int highLightColor = Color.GRAY;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        // Kept as given, where the library clamps the width to 0.2–10 dp and converts it to
        // pixels.
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** Circle radius in dp. */
    public void setCircleSize(float size) {
        // Kept as given, where the library converts dp to pixels.
        circleSize = size;
    }

    @Override
    public float getCircleRadius() {
        return circleSize;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }
}
