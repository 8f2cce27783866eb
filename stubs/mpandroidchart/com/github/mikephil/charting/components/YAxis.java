/*
 * Small stand-in for MPAndroidChart, written for this project from the calls its code makes (that
 * library is not served by any registry reachable here). It holds only what the app uses.
 */
package com.github.mikephil.charting.components;

/** The vertical axis on the left of the content area. */
public class YAxis extends AxisBase {
}
