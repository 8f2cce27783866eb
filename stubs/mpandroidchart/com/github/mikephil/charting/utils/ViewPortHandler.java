/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The content area of a chart, in view pixels: the view less the room its labels and legend take. */
public class ViewPortHandler {
    private final RectF content = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public float contentLeft() {
        return content.left;
    }

    public float contentRight() {
        return content.right;
    }

    public float contentTop() {
        return content.top;
    }

    public float contentBottom() {
        return content.bottom;
    }
}
