/*
 * Pages through case images at full size, one prebuilt view per page whose PhotoView, found by id,
 * shows the image at the same index of imageData, so imageData must be at least as long as the
 * view list. instantiateItem starts a CaseImageLoader for each page and records it, so finishTask
 * can stop every loader started; tapping an image finishes the hosting activity.
 */
package com.garlalin.doctor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.tool.CaseImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class CaseImagePagerAdapter extends PagerAdapter {

	private List<View> mList;
	private BaseActivity context;
	private List<CaseImageLoader> loaders;
	private List<CaseImgInfo> imageData;

	public CaseImagePagerAdapter(BaseActivity context, List<View> mListViews, List<CaseImgInfo> imageData) {
		this.mList = mListViews;// 参数是页卡列表
		this.context = context;
		this.imageData = imageData;
		loaders = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return mList.size();// 返回页卡的数量
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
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
		CaseImageLoader loader = new CaseImageLoader(context,image,imageData.get(position));
		image.setImageBitmap(loader.showBigCaseImage());
		// Removing first keeps addView from throwing if the view still has a parent from an
		// earlier call.
		container.removeView(mList.get(position));// 删除页卡
		container.addView(mList.get(position));// 添加页卡
		// Loaders accumulate on every call, including repeat calls for the same page, until
		// finishTask stops them.
		loaders.add(loader);
		return mList.get(position);
	}

	// 删除
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mList.get(position));// 删除页卡
	}
	public void finishTask(){
		if (loaders != null && loaders.size() > 0) {
			for (CaseImageLoader caseImageLoader : loaders) {
				caseImageLoader.stop();
			}
		}
	}
}
