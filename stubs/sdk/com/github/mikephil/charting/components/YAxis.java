// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A y axis of a LineChart: its range (fixed ends or taken from the data), the number of
 * labels, their formatter and the limit lines drawn across the chart.
 */
public class YAxis extends AxisBase {

	private float axisMinValue = Float.NaN;
	private float axisMaxValue = Float.NaN;
	private boolean startAtZero = true;
	private int labelCount = 6;
	private boolean forceLabels = false;
	private YAxisValueFormatter valueFormatter;
	private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

	public void setAxisMinValue(float min) {
		this.axisMinValue = min;
	}

	/** The fixed lower end, or NaN when the data decides. */
	public float getAxisMinValue() {
		return axisMinValue;
	}

	public void setAxisMaxValue(float max) {
		this.axisMaxValue = max;
	}

	/** The fixed upper end, or NaN when the data decides. */
	public float getAxisMaxValue() {
		return axisMaxValue;
	}

	public void setStartAtZero(boolean startAtZero) {
		this.startAtZero = startAtZero;
	}

	public boolean isStartAtZeroEnabled() {
		return startAtZero;
	}

	/**
	 * Number of labels along the axis (2 to 25). When force is false the chart may round the
	 * step between labels.
	 */
	public void setLabelCount(int count, boolean force) {
		this.labelCount = Math.max(2, Math.min(25, count));
		this.forceLabels = force;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public boolean isForceLabelsEnabled() {
		return forceLabels;
	}

	public void setValueFormatter(YAxisValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public YAxisValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void addLimitLine(LimitLine line) {
		limitLines.add(line);
	}

	public List<LimitLine> getLimitLines() {
		return limitLines;
	}
}
