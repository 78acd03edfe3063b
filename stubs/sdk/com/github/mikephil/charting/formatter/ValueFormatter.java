// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/**
 * Turns the value of an entry into the text drawn above its point.
 */
public interface ValueFormatter {

	String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
