// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A horizontal line across the chart at a y value, with a label beside it.
 */
public class LimitLine {

	public enum LimitLabelPosition {
		LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
	}

	private final float limit;
	private final String label;
	private float lineWidth = 2f;
	private int lineColor = Color.RED;
	private float textSize = 10f;
	private int textColor = Color.BLACK;
	private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

	public LimitLine(float limit, String label) {
		this.limit = limit;
		this.label = label;
	}

	public float getLimit() {
		return limit;
	}

	public String getLabel() {
		return label;
	}

	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineColor(int color) {
		this.lineColor = color;
	}

	public int getLineColor() {
		return lineColor;
	}

	/** Text size in dp, as the app passes it. */
	public void setTextSize(float size) {
		this.textSize = size;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setLabelPosition(LimitLabelPosition position) {
		this.labelPosition = position;
	}

	public LimitLabelPosition getLabelPosition() {
		return labelPosition;
	}
}
