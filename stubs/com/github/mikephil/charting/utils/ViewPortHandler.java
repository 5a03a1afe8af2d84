// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: the chart's view port that value formatters are handed; no formatter here reads it.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
