// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.data;

/**
 * One point of a data set: a value at an index into the chart's x labels.
 */
public class Entry {

	private final float val;
	private final int xIndex;

	public Entry(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}
