// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/**
 * Turns a value of the y axis into the text of its label.
 */
public interface YAxisValueFormatter {

	String getFormattedValue(float value, YAxis yAxis);
}
