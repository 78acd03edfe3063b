/*
 * The setters only store a value and call invalidate. onDraw works out a square oval from the
 * current size and padding on every pass. It then draws the grey track, the coloured arc over its
 * start, and the label last, on top of both.
 */
package com.garlalin.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dial gauge: a grey 270-degree track open at the bottom, a coloured arc over the share given by
 * setPercent (0 to 1), and a label in the centre.
 */
public class DialChartView extends View {

	/**
	 * Angles run clockwise from three o'clock, so 135 is lower left and a 270 sweep ends at 45,
	 * lower right, leaving a 90-degree gap at the bottom. At percent 0.5 the arc sweeps 135 and
	 * stops at the top.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP = 270f;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float percent;
	private String text = "";

	public DialChartView(Context context) {
		super(context);
		init();
	}

	public DialChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DialChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeWidth(8 * density);
		trackPaint.setColor(Color.rgb(0xE5, 0xE5, 0xE5));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(8 * density);
		arcPaint.setColor(Color.rgb(0x5B, 0x68, 0xC2));
		textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(18 * density);
	}

	public void setPercent(float rate) {
		// Clamped into 0..1: 1.5 becomes 1 and -0.2 becomes 0.
		percent = Math.max(0f, Math.min(1f, rate));
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The default size is 100dp, and resolveSize lets an exact or at-most spec from the parent
		// override it.
		int size = (int) (100 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = trackPaint.getStrokeWidth();
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// A stroke is centred on the oval's edge, so removing one stroke width keeps half of it
		// inside each side. For a 100px square at density 1 the stroke is 8, d is 92, and the oval
		// spans 4 to 96.
		float d = Math.min(w, h) - stroke;
		if (d <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		oval.set(cx - d / 2f, cy - d / 2f, cx + d / 2f, cy + d / 2f);
		canvas.drawArc(oval, START_ANGLE, SWEEP, false, trackPaint);
		if (percent > 0) {
			canvas.drawArc(oval, START_ANGLE, SWEEP * percent, false, arcPaint);
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative and descent positive, so subtracting their half-sum centres the glyph
		// box on cy.
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
	}
}
