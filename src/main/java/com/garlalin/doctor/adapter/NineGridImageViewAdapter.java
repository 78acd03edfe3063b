package com.garlalin.doctor.adapter;

import android.content.Context;
import android.widget.ImageView;

/**
 * Supplies the cells of a NineGridImageView: makes each ImageView and puts one item's image
 * into it.
 */
public abstract class NineGridImageViewAdapter<T> {

	public abstract void onDisplayImage(Context context, ImageView imageView, T t);

	/**
	 * A centre-cropped ImageView for one cell.
	 */
	public ImageView generateImageView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
