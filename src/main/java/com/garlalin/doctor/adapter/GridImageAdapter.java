package com.garlalin.doctor.adapter;

import android.content.Context;

import com.garlalin.doctor.bean.GroupDynamicImage;

import java.util.List;

/**
 * The thumbnail grid of a post's images, as GridDetailImageAdapter shows it (a tap opens the
 * gallery at that image).
 */
public class GridImageAdapter extends GridDetailImageAdapter {

	public GridImageAdapter(Context context, List<GroupDynamicImage> list) {
		super(context, list);
	}
}
