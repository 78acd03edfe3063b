package com.garlalin.doctor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

import java.util.List;

/**
 * Pager over the images of a post, one page view per image. Each page's PhotoView shows the
 * full-size image, and a tap closes the screen. imageData must have at least as many entries as
 * the page list.
 */
public class DynamicImagePagerAdapter extends PagerAdapter {

	private List<View> mList;
	private BaseActivity context;
	private List<GroupDynamicImage> imageData;
	private ImageLoader imageLoader;

	public DynamicImagePagerAdapter(BaseActivity context, List<View> mListViews, List<GroupDynamicImage> imageData) {
		this.mList = mListViews;
		this.context = context;
		this.imageData = imageData;
		this.imageLoader = new ImageLoader(context);
	}

	public GroupDynamicImage getCurrentData(int position) {
		return imageData.get(position);
	}

	public View getCurrentView(int position) {
		return mList.get(position);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView image = (PhotoView) mList.get(position).findViewById(R.id.image);
		image.setOnViewTapListener(new OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				context.finish();
			}
		});
		imageLoader.displayImage(image, imageData.get(position).getOriginurl(), null, R.drawable.no_img);
		// A page view may still be attached from an earlier instantiation, so it is removed first.
		container.removeView(mList.get(position));
		container.addView(mList.get(position));
		return mList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mList.get(position));
	}
}
