package com.garlalin.doctor.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * ClickableSpan without the underline. The text colour is left as it is: callers colour the same
 * range with their own ForegroundColorSpan.
 */
public abstract class NoLineCllikcSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
