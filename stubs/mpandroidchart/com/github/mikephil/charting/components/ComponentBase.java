/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Settings shared by the axes and the legend. The text size is in dp. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
