package com.garlalin.doctor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same full-height list as view.xlistview.MyXListView, under the name that some layouts and
 * screens use.
 */
public class MyXListView extends com.garlalin.doctor.view.xlistview.MyXListView {

	public MyXListView(Context context) {
		super(context);
	}

	public MyXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
