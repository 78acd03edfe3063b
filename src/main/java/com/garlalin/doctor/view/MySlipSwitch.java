package com.garlalin.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawn on/off slide switch. A tap toggles it and a drag moves the knob, which settles on the
 * nearer side when released. The listener runs only for such a user switch, never for
 * updateSwitchState.
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private static final int COLOR_ON = Color.rgb(0x5B, 0x68, 0xC2);
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean switchOn;
	private OnSwitchListener listener;
	private boolean dragging;
	private float downX;
	/** Knob centre while dragging, in view coordinates. */
	private float dragX;

	public MySlipSwitch(Context context) {
		super(context);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySlipSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	public void updateSwitchState(boolean on) {
		switchOn = on;
		invalidate();
	}

	public boolean getSwitchState() {
		return switchOn;
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(dp(50), widthMeasureSpec), resolveSize(dp(28), heightMeasureSpec));
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	private float minKnobX() {
		return radius();
	}

	private float maxKnobX() {
		return getWidth() - radius();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = radius();
		float knobX;
		if (dragging) {
			knobX = Math.max(minKnobX(), Math.min(maxKnobX(), dragX));
		} else {
			knobX = switchOn ? maxKnobX() : minKnobX();
		}
		boolean onColour = dragging ? knobX > getWidth() / 2f : switchOn;
		paint.setColor(onColour ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, getHeight() / 2f, r - dp(2), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragX = switchOn ? maxKnobX() : minKnobX();
			dragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(event.getX() - downX) > dp(4)) {
				dragging = true;
				dragX = (switchOn ? maxKnobX() : minKnobX()) + event.getX() - downX;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			boolean newState;
			if (dragging) {
				newState = Math.max(minKnobX(), Math.min(maxKnobX(), dragX)) > getWidth() / 2f;
			} else {
				newState = !switchOn;
			}
			dragging = false;
			boolean changed = newState != switchOn;
			switchOn = newState;
			invalidate();
			if (changed && listener != null) {
				listener.onSwitched(switchOn);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
