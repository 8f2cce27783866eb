/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** A line of entries with the way it is drawn. */
public interface ILineDataSet {
    List<Entry> getEntries();

    String getLabel();

    int getColor();

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();

    boolean isHorizontalHighlightIndicatorEnabled();

    boolean isVerticalHighlightIndicatorEnabled();

    /** The position of this very entry in the data set, or -1 when it is not there. */
    int getEntryIndex(Entry e);
}
