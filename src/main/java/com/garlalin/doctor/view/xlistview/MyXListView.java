package com.garlalin.doctor.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XListView measured to its full content height, for a list that sits inside an outer scroll
 * view and never scrolls itself. Load-more then runs from a tap on the footer.
 */
public class MyXListView extends XListView {

	public MyXListView(Context context) {
		super(context);
	}

	public MyXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
