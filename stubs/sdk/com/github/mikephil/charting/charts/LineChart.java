// Stand-in for the MPAndroidChart charting library, written for this project from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A line chart view. Entries are placed by their x index over the x label list, evenly spaced
 * from the left to the right edge of the content area; the y range comes from the left axis
 * (fixed ends where set, else the data with some room).
 */
public class LineChart extends View {

	private static final float AXIS_TEXT_DP = 10f;
	private static final float VALUE_TEXT_DP = 9f;

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private LineData data;
	private String description = "Description";
	private String noDataText = "No chart data available.";
	private boolean drawGridBackground = true;
	private boolean autoScaleMinMax = false;

	private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public LineChart(Context context) {
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		infoPaint.setColor(Color.rgb(247, 189, 51));
		infoPaint.setTextSize(dp(12f));
		infoPaint.setTextAlign(Paint.Align.CENTER);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	public void setNoDataText(String text) {
		this.noDataText = text == null ? "" : text;
	}

	public void setInfoColor(int color) {
		infoPaint.setColor(color);
	}

	/** Size in pixels of the no-data text. */
	public void setInfoTextSize(float size) {
		infoPaint.setTextSize(size);
	}

	public void setDrawGridBackground(boolean enabled) {
		this.drawGridBackground = enabled;
	}

	/** Only the whole data is ever shown here, so the range is the same either way. */
	public void setAutoScaleMinMaxEnabled(boolean enabled) {
		this.autoScaleMinMax = enabled;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	/** No animation: the chart is drawn at once. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	private float dp(float value) {
		return value * density;
	}

	/**
	 * Unlike MPAndroidChart, which also draws a legend and handles touch to drag, zoom and
	 * highlight, this stub only paints axes, limit lines, lines, circles, values and the
	 * description, and has no touch handling.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (data == null || data.getEntryCount() == 0) {
			Paint.FontMetrics fm = infoPaint.getFontMetrics();
			canvas.drawText(noDataText, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, infoPaint);
			return;
		}

		// y range
		float[] range = yRange(axisLeft);
		float yMin = range[0];
		float yMax = range[1];
		List<Float> yLabels = yLabelValues(axisLeft, yMin, yMax);

		textPaint.setTextSize(dp(AXIS_TEXT_DP));
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		float margin = dp(5f);

		float left = getPaddingLeft() + margin;
		float right = width - getPaddingRight() - margin;
		float top = getPaddingTop() + margin;
		float bottom = height - getPaddingBottom() - margin;
		if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
			left += maxLabelWidth(axisLeft, yLabels) + margin;
		}
		if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
			right -= maxLabelWidth(axisRight, yLabels) + margin;
		}
		boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
			if (xAtBottom) {
				bottom -= textHeight + margin;
			} else {
				top += textHeight + margin;
			}
		}
		if (description.length() > 0) {
			bottom -= textHeight;
		}
		if (right <= left || bottom <= top) {
			return;
		}

		if (drawGridBackground) {
			fillPaint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, fillPaint);
		}

		List<String> xVals = data.getXVals();
		int xCount = Math.max(xVals.size(), maxXIndex() + 1);
		float xStep = xCount > 1 ? (right - left) / (xCount - 1) : 0f;
		float ySpan = yMax - yMin;

		// y axes: grid lines, axis lines and labels
		drawYAxis(canvas, axisLeft, yLabels, yMin, ySpan, left, right, top, bottom, true);
		// The right axis reuses the left axis's range and label values here, whereas
		// MPAndroidChart scales each y axis on its own from the data sets bound to it.
		drawYAxis(canvas, axisRight, yLabels, yMin, ySpan, left, right, top, bottom, false);

		// x axis: grid lines, axis line and every (skip + 1)th label
		if (xAxis.isEnabled()) {
			int skip = xAxis.getLabelsToSkip();
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(dp(1f));
			textPaint.setColor(xAxis.getTextColor());
			textPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < xVals.size(); i += skip + 1) {
				float x = left + i * xStep;
				if (xAxis.isDrawGridLinesEnabled()) {
					linePaint.setColor(Color.LTGRAY);
					canvas.drawLine(x, top, x, bottom, linePaint);
				}
				if (xAxis.isDrawLabelsEnabled()) {
					String label = xVals.get(i) == null ? "" : xVals.get(i);
					if (xAxis.isAvoidFirstLastClippingEnabled()) {
						float half = textPaint.measureText(label) / 2f;
						x = Math.max(half, Math.min(width - half, x));
					}
					float y = xAtBottom ? bottom + margin - fm.ascent : top - margin - fm.descent;
					canvas.drawText(label, x, y, textPaint);
				}
			}
			if (xAxis.isDrawAxisLineEnabled()) {
				linePaint.setColor(xAxis.getAxisLineColor());
				float y = xAtBottom ? bottom : top;
				canvas.drawLine(left, y, right, y, linePaint);
			}
		}

		// limit lines with their labels
		for (LimitLine limit : axisLeft.getLimitLines()) {
			if (limit.getLimit() < yMin || limit.getLimit() > yMax) {
				continue;
			}
			float y = bottom - (limit.getLimit() - yMin) / ySpan * (bottom - top);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(limit.getLineWidth());
			linePaint.setColor(limit.getLineColor());
			canvas.drawLine(left, y, right, y, linePaint);
			String label = limit.getLabel();
			if (label != null && label.length() > 0) {
				textPaint.setTextSize(dp(limit.getTextSize()));
				textPaint.setColor(limit.getTextColor());
				Paint.FontMetrics lfm = textPaint.getFontMetrics();
				LimitLine.LimitLabelPosition pos = limit.getLabelPosition();
				boolean atRight = pos == LimitLine.LimitLabelPosition.RIGHT_TOP
						|| pos == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
				boolean atTop = pos == LimitLine.LimitLabelPosition.RIGHT_TOP
						|| pos == LimitLine.LimitLabelPosition.LEFT_TOP;
				textPaint.setTextAlign(atRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
				float x = atRight ? right - dp(4f) : left + dp(4f);
				float half = limit.getLineWidth() / 2f + dp(2f);
				float ty = atTop ? y - half - lfm.descent : y + half - lfm.ascent;
				canvas.drawText(label, x, ty, textPaint);
			}
		}

		// the lines, their circles and values
		canvas.save();
		canvas.clipRect(left - dp(10f), top - dp(20f), right + dp(10f), bottom + dp(10f));
		List<LineDataSet> sets = data.getDataSets();
		for (int s = 0; s < sets.size(); s++) {
			LineDataSet set = sets.get(s);
			List<Entry> entries = set.getEntries();
			if (entries.isEmpty()) {
				continue;
			}
			float[] px = new float[entries.size()];
			float[] py = new float[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				px[i] = left + e.getXIndex() * xStep;
				py[i] = bottom - (e.getVal() - yMin) / ySpan * (bottom - top);
			}
			if (Color.alpha(set.getColor()) != 0 && entries.size() > 1) {
				Path path = new Path();
				path.moveTo(px[0], py[0]);
				for (int i = 1; i < px.length; i++) {
					path.lineTo(px[i], py[i]);
				}
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeWidth(dp(set.getLineWidth()));
				linePaint.setColor(set.getColor());
				canvas.drawPath(path, linePaint);
			}
			float radius = dp(set.getCircleSize());
			for (int i = 0; i < px.length; i++) {
				fillPaint.setColor(set.getCircleColor(i));
				canvas.drawCircle(px[i], py[i], radius, fillPaint);
				if (set.isDrawCircleHoleEnabled()) {
					fillPaint.setColor(set.getCircleColorHole());
					canvas.drawCircle(px[i], py[i], radius / 2f, fillPaint);
				}
			}
			if (set.isDrawValuesEnabled()) {
				textPaint.setTextSize(dp(VALUE_TEXT_DP));
				textPaint.setColor(set.getValueTextColor());
				textPaint.setTextAlign(Paint.Align.CENTER);
				ValueFormatter formatter = set.getValueFormatter();
				DecimalFormat plain = new DecimalFormat("0.0");
				for (int i = 0; i < px.length; i++) {
					Entry e = entries.get(i);
					String text = formatter != null ? formatter.getFormattedValue(e.getVal(), e, s)
							: plain.format(e.getVal());
					if (text != null) {
						canvas.drawText(text, px[i], py[i] - radius - dp(3f), textPaint);
					}
				}
			}
		}
		canvas.restore();

		if (description.length() > 0) {
			textPaint.setTextSize(dp(AXIS_TEXT_DP));
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description, width - getPaddingRight() - margin,
					height - getPaddingBottom() - margin - fm.descent, textPaint);
		}
	}

	private void drawYAxis(Canvas canvas, YAxis axis, List<Float> labels, float yMin, float ySpan,
			float left, float right, float top, float bottom, boolean isLeft) {
		if (!axis.isEnabled()) {
			return;
		}
		textPaint.setTextSize(dp(AXIS_TEXT_DP));
		textPaint.setColor(axis.getTextColor());
		textPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(dp(1f));
		for (Float value : labels) {
			float y = bottom - (value - yMin) / ySpan * (bottom - top);
			if (axis.isDrawGridLinesEnabled()) {
				linePaint.setColor(Color.LTGRAY);
				canvas.drawLine(left, y, right, y, linePaint);
			}
			if (axis.isDrawLabelsEnabled()) {
				float x = isLeft ? left - dp(5f) : right + dp(5f);
				canvas.drawText(formatYLabel(axis, value, labels), x, y - (fm.ascent + fm.descent) / 2f, textPaint);
			}
		}
		if (axis.isDrawAxisLineEnabled()) {
			linePaint.setColor(axis.getAxisLineColor());
			float x = isLeft ? left : right;
			canvas.drawLine(x, top, x, bottom, linePaint);
		}
	}

	private int maxXIndex() {
		int max = 0;
		for (LineDataSet set : data.getDataSets()) {
			for (Entry e : set.getEntries()) {
				max = Math.max(max, e.getXIndex());
			}
		}
		return max;
	}

	/** Lower and upper end of the axis: fixed ends where set, else the data with 10% room. */
	private float[] yRange(YAxis axis) {
		float dataMin = Float.NaN;
		float dataMax = Float.NaN;
		for (LineDataSet set : data.getDataSets()) {
			if (set.getEntries().isEmpty()) {
				continue;
			}
			dataMin = Float.isNaN(dataMin) ? set.getYMin() : Math.min(dataMin, set.getYMin());
			dataMax = Float.isNaN(dataMax) ? set.getYMax() : Math.max(dataMax, set.getYMax());
		}
		if (axis.isStartAtZeroEnabled() && dataMin > 0) {
			dataMin = 0;
		}
		float room = Math.abs(dataMax - dataMin) * 0.1f;
		if (room == 0) {
			room = Math.max(1f, Math.abs(dataMax) * 0.1f);
		}
		float min = Float.isNaN(axis.getAxisMinValue()) ? dataMin - (dataMin == 0 ? 0 : room) : axis.getAxisMinValue();
		float max = Float.isNaN(axis.getAxisMaxValue()) ? dataMax + room : axis.getAxisMaxValue();
		if (max <= min) {
			max = min + 1f;
		}
		return new float[] { min, max };
	}

	/** The values at which labels are drawn: evenly spaced when forced, else on round steps. */
	private List<Float> yLabelValues(YAxis axis, float min, float max) {
		List<Float> values = new ArrayList<Float>();
		int count = axis.getLabelCount();
		float range = max - min;
		if (axis.isForceLabelsEnabled()) {
			float step = range / (count - 1);
			for (int i = 0; i < count; i++) {
				values.add(min + i * step);
			}
			return values;
		}
		double raw = range / (count - 1);
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double normalized = raw / magnitude;
		double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 2.5 ? 2.5 : normalized <= 5 ? 5 : 10;
		double step = nice * magnitude;
		double first = Math.ceil(min / step) * step;
		for (double v = first; v <= max + step * 1e-6; v += step) {
			values.add((float) v);
		}
		return values;
	}

	private String formatYLabel(YAxis axis, float value, List<Float> labels) {
		YAxisValueFormatter formatter = axis.getValueFormatter();
		if (formatter != null) {
			String text = formatter.getFormattedValue(value, axis);
			return text == null ? "" : text;
		}
		float step = labels.size() > 1 ? Math.abs(labels.get(1) - labels.get(0)) : 1f;
		int decimals = step >= 1 || step == 0 ? 0 : (int) Math.ceil(-Math.log10(step));
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value);
	}

	private float maxLabelWidth(YAxis axis, List<Float> labels) {
		textPaint.setTextSize(dp(AXIS_TEXT_DP));
		float max = 0;
		for (Float value : labels) {
			max = Math.max(max, textPaint.measureText(formatYLabel(axis, value, labels)));
		}
		return max;
	}
}
