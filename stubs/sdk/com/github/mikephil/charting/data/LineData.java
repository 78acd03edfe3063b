// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a LineChart shows: the x labels (entry x indexes point into this list) and the lines.
 */
public class LineData {

	private final List<String> xVals;
	private final List<LineDataSet> dataSets;

	public LineData(List<String> xVals, LineDataSet dataSet) {
		this.xVals = xVals == null ? new ArrayList<String>() : xVals;
		this.dataSets = new ArrayList<LineDataSet>();
		if (dataSet != null) {
			dataSets.add(dataSet);
		}
	}

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		this.xVals = xVals == null ? new ArrayList<String>() : xVals;
		this.dataSets = dataSets == null ? new ArrayList<LineDataSet>() : dataSets;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}

	/** Number of entries over all lines. */
	public int getEntryCount() {
		int count = 0;
		for (LineDataSet set : dataSets) {
			count += set.getEntries().size();
		}
		return count;
	}
}
