package com.garlalin.doctor.tool;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Compact numbers for the glucose and breath charts, on the axis and above the points: at most
 * one decimal, none when it is zero (5.0 gives "5", 6.25 gives "6.3").
 */
public class ChartValueFormatter implements ValueFormatter, YAxisValueFormatter {
	private final DecimalFormat format = new DecimalFormat("0.#");

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
		return format.format(value);
	}

	@Override
	public String getFormattedValue(float value, YAxis yAxis) {
		return format.format(value);
	}
}
