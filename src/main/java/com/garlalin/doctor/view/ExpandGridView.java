package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-height grid of MyGridView, under the name that some layouts use.
 */
public class ExpandGridView extends MyGridView {

	public ExpandGridView(Context context) {
		super(context);
	}

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
