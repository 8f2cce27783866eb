/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.components;

/** The row under the chart that names each data set beside a stroke of its colour. */
public class Legend extends ComponentBase {
}
