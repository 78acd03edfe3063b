package com.garlalin.doctor.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class ScreenshotUtil {

	/**
	 * Draws the view into a bitmap of its size. A scroll container with one child is drawn at
	 * the child's full height. Null when the view has no size.
	 */
	public static Bitmap getViewBitmap(ViewGroup view) {
		if (view == null) {
			return null;
		}
		View target = view;
		if ((view instanceof ScrollView || view instanceof HorizontalScrollView)
				&& view.getChildCount() == 1) {
			target = view.getChildAt(0);
		}
		int width = target.getWidth();
		int height = target.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A saved JPEG has no transparency, so the background is white, not black.
		canvas.drawColor(Color.WHITE);
		target.draw(canvas);
		return bitmap;
	}
}
