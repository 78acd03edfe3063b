/*
 * Draws the 27 labels in equal vertical cells and maps a touch's y position to one label. It then
 * moves the ListView given by setListView to that label's first row. Without a list or an adapter,
 * touches are still consumed but nothing scrolls. The row is found through the adapter's
 * SectionIndexer sections when it has them, otherwise by scanning for the first EaseUser whose
 * initial letter matches.
 */
package com.garlalin.doctor.easeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.garlalin.doctor.bean.EaseUser;

/**
 * A vertical "A-Z #" index beside a contact list; touching a letter scrolls the list to the
 * first contact with that initial.
 */
public class EaseSidebar extends View {

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public EaseSidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			// cell * i + cell / 2 is the cell's centre. Ascent is negative, so subtracting
			// (descent + ascent) / 2 lowers the baseline until the glyph is centred. With height
			// 540 the cell is 20 and "A" centres at 10.
			canvas.drawText(LETTERS[i], x, cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// With height 540, y = 275 gives 275 / 540 * 27 = 13.75, which truncates to 13, or
				// "N". The clamps cover a finger dragged above or below the view.
				int index = (int) (event.getY() / getHeight() * LETTERS.length);
				if (index < 0) {
					index = 0;
				} else if (index >= LETTERS.length) {
					index = LETTERS.length - 1;
				}
				scrollTo(LETTERS[index]);
				return true;
			default:
				// Every action is consumed; returning true on ACTION_DOWN is what makes the later
				// ACTION_MOVE events reach this view.
				return true;
		}
	}

	private void scrollTo(String letter) {
		if (listView == null || listView.getAdapter() == null) {
			return;
		}
		Adapter adapter = listView.getAdapter();
		int headers = 0;
		// Header rows come before the wrapped adapter's rows, so the position found in the wrapped
		// adapter is shifted by their count when selecting.
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		int position = -1;
		if (adapter instanceof SectionIndexer) {
			SectionIndexer indexer = (SectionIndexer) adapter;
			Object[] sections = indexer.getSections();
			for (int i = 0; sections != null && i < sections.length; i++) {
				if (letter.equals(sections[i])) {
					position = indexer.getPositionForSection(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof EaseUser && letter.equals(((EaseUser) item).getInitialLetter())) {
					position = i;
					break;
				}
			}
		}
		// A letter with no contacts leaves position at -1, and the list stays where it is.
		if (position >= 0) {
			listView.setSelection(position + headers);
		}
	}
}
