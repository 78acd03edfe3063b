/*
 * Builds one full-size, center-cropped ImageView per banner and serves them to a ViewPager as its
 * pages. getCount and instantiateItem read only imageViewList, which each setData call clears,
 * refills and then announces with notifyDataSetChanged. Pages are keyed by the view object itself.
 */
package com.garlalin.doctor.adapter;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.DashboardInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BannerImgAdapter extends PagerAdapter {

    private Context context;
    private List<ImageView> imageViewList;// 存放图片视图的容器
    private ImageLoader imageLoader;// 图片加载类

    public BannerImgAdapter(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context);
        imageViewList = new ArrayList<ImageView>();
    }

    public void setData(List<DashboardInfo> banners) {

        // Old views are dropped first, so a second setData call replaces the pages instead of
        // appending, and a null list leaves zero pages.
        imageViewList.clear();
        if (banners != null && banners.size() >= 0) {

            for (int i = 0; i < banners.size(); i++) {

                ImageView imageView = new ImageView(context);
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(params);
                imageViewList.add(imageView);

                // imageViewList.get(i) is the view just added, because the list was cleared and
                // gains exactly one view per iteration.
                imageLoader.displayImage(imageViewList.get(i), banners.get(i).getBanner_url(), null, R.drawable.default_image);

                // The listener reads banners.get(j) only when it is tapped, so it looks at the
                // caller's list as it is at that moment.
                final int j = i;
                if (!StringUtils.isEmpty(banners.get(j).getUrl())) {

                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(context, SimpleWebView.class);
                            intent.putExtra("url", banners.get(j).getUrl());
                            intent.putExtra("need_verify", true);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the pages with a single view and sets no click listener. banner must be non-null
     * because its image URL is read directly.
     */
    public void setData(DashboardInfo banner) {

        imageViewList.clear();

        ImageView imageView = new ImageView(context);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewList.add(imageView);

        imageLoader.displayImage(imageView, banner.getBanner_url(), null, R.drawable.default_image);

        notifyDataSetChanged();
    }

    // 先从原父容器中移除，再加入当前容器
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // getCount equals the list size, so position is already in range and the modulo leaves it
        // unchanged. For example, position 2 of 3 views gives index 2.
        View v = imageViewList.get(position % imageViewList.size());
        // A view can have only one parent, and addView throws if it still has one, so the view is
        // first detached from wherever it was left.
        if (v.getParent() != null) {
            ViewGroup vg = (ViewGroup) v.getParent();
            vg.removeView(v);
        }
        container.removeView(v);
        container.addView(v);
        // The key returned here is the view itself, which isViewFromObject compares by identity
        // and destroyItem casts back to a View.
        return imageViewList.get(position % imageViewList.size());
    }

    @Override
    public int getCount() {
        return imageViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
