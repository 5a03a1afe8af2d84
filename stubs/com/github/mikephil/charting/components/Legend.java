// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: the color key drawn under a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
