/*
 * Shows a swipeable full-screen pager of case images. One page view is inflated per `CaseImgInfo`
 * from the `data` extra, and those views and the data go to `CaseImagePagerAdapter`, which fills
 * them. The pager opens at the `postion` extra. Back first calls `adapter.finishTask()` and then
 * finishes.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CaseImagePagerAdapter;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.view.FixedViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShowCaseGalleryActivity extends BaseActivity {

    private FixedViewPager case_image_gallery;

    private CaseImagePagerAdapter adapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.show_case_image_layout);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void init(Bundle savedInstanceState) {

        List<CaseImgInfo> imageData = getIntent().getParcelableArrayListExtra("data");
        // The start page defaults to 2 when the extra is missing. `ViewPager` clamps an index past
        // the end to the last page, so a two-image list opens on page 1.
        int postion = getIntent().getIntExtra("postion",2);

        List<View> list = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);

        // A null or empty list yields no pages, but the adapter still receives `imageData` as
        // given.
        if (imageData != null && imageData.size() > 0) {
            for (int i = 0; i < imageData.size(); i++) {
                // Every page uses the same single-image layout, so the pages and images match one
                // to one by index.
                View view = inflater.inflate(R.layout.show_big_image_layout, null);
                list.add(view);
            }
        }

        case_image_gallery = (FixedViewPager) findViewById(R.id.case_image_gallery);
        adapter = new CaseImagePagerAdapter(this, list, imageData);
        case_image_gallery.setAdapter(adapter);
        // Passing true animates the scroll to the start page.
        case_image_gallery.setCurrentItem(postion, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Lets the adapter end its pending loads before the activity finishes.
            adapter.finishTask();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
