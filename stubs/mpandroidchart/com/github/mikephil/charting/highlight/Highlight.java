/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.highlight;

/** A selected entry: its values and the index of its data set. */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
