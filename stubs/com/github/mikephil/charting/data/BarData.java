// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: the data of a bar chart; the bars of all sets at one x index form a group.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    private float groupSpace = 80f;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    /** Space between two groups, in percent of one bar's width. */
    public void setGroupSpace(float percent) {
        // Kept in percent; the library keeps percent / 100.
        groupSpace = Math.max(0f, percent);
    }

    public float getGroupSpace() {
        return groupSpace;
    }
}
