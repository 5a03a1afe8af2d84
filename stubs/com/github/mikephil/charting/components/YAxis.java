// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: a value axis on the left or right of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        /**
         * The library also has RIGHT.
         */
        LEFT
    }

    private boolean startAtZero = true;

    /** When true, the axis range always includes zero. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }
}
