// Stand-in for the MPAndroidChart library (com.github.mikephil.charting, 2.x API), which is not
// served here: text settings shared by axes and legend.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Text size in sp. */
    public void setTextSize(float size) {
        // The size is kept as given; the library clamps it to 6..24 and converts it to pixels.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
