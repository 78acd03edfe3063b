package com.garlalin.doctor.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.ChatImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;
import com.hyphenate.chat.EMImageMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over the images of a chat, one page view per image. Each page's PhotoView gets its image
 * from a ChatImageLoader, and a tap closes the screen. imageData must have at least as many
 * entries as the page list.
 */
public class ChatImagePagerAdapter extends PagerAdapter {

	private List<View> mList;
	private BaseActivity context;
	private List<ChatImageLoader> loaders;
	private List<EMImageMessageBody> imageData;

	public ChatImagePagerAdapter(BaseActivity context, List<View> mListViews, List<EMImageMessageBody> imageData) {
		this.mList = mListViews;
		this.context = context;
		this.imageData = imageData;
		loaders = new ArrayList<>();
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
	public Object instantiateItem(ViewGroup container, final int position) {
		PhotoView image = (PhotoView) mList.get(position).findViewById(R.id.image);
		image.setOnViewTapListener(new OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				context.finish();
			}
		});
		ChatImageLoader loader = new ChatImageLoader(context, image, imageData.get(position));
		Bitmap bitmap = loader.showBigChatImage();
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		}
		// A page view may still be attached from an earlier instantiation, so it is removed first.
		container.removeView(mList.get(position));
		container.addView(mList.get(position));
		loaders.add(loader);
		return mList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mList.get(position));
	}

	/**
	 * Stops every loader started so far.
	 */
	public void finishTask() {
		for (ChatImageLoader loader : loaders) {
			loader.stop();
		}
	}
}
