// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a LineChart: its entries, ordered by x index, and how the line, its circles and
 * its values look.
 */
public class LineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private float lineWidth = 1f;
	private float circleSize = 4f;
	private List<Integer> circleColors = new ArrayList<Integer>();
	private int circleColorHole = Color.WHITE;
	private boolean drawCircleHole = true;
	private boolean drawValues = true;
	private int valueTextColor = Color.BLACK;
	private int highLightColor = Color.rgb(255, 187, 115);
	private ValueFormatter valueFormatter;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries == null ? new ArrayList<Entry>() : entries;
		this.label = label;
		circleColors.add(color);
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	/** Line width in dp. */
	public float getLineWidth() {
		return lineWidth;
	}

	public void setCircleSize(float size) {
		this.circleSize = size;
	}

	/** Circle radius in dp. */
	public float getCircleSize() {
		return circleSize;
	}

	public void setCircleColor(int color) {
		circleColors = new ArrayList<Integer>();
		circleColors.add(color);
	}

	/** One colour per entry; a shorter list is repeated. */
	public void setCircleColors(List<Integer> colors) {
		circleColors = colors == null ? new ArrayList<Integer>() : colors;
	}

	/** The circle colour of the entry at position index in the entry list. */
	public int getCircleColor(int index) {
		if (circleColors.isEmpty()) {
			return color;
		}
		return circleColors.get(index % circleColors.size());
	}

	public void setCircleColorHole(int color) {
		this.circleColorHole = color;
	}

	public int getCircleColorHole() {
		return circleColorHole;
	}

	public void setDrawCircleHole(boolean enabled) {
		this.drawCircleHole = enabled;
	}

	public boolean isDrawCircleHoleEnabled() {
		return drawCircleHole;
	}

	public void setDrawValues(boolean enabled) {
		this.drawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	public void setValueTextColor(int color) {
		this.valueTextColor = color;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	public void setHighLightColor(int color) {
		this.highLightColor = color;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public float getYMin() {
		float min = Float.NaN;
		for (Entry e : entries) {
			if (Float.isNaN(min) || e.getVal() < min) {
				min = e.getVal();
			}
		}
		return min;
	}

	public float getYMax() {
		float max = Float.NaN;
		for (Entry e : entries) {
			if (Float.isNaN(max) || e.getVal() > max) {
				max = e.getVal();
			}
		}
		return max;
	}
}
