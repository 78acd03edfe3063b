/*
 * Shows one discussion-group image full screen in a zoomable `PhotoView`. The `discussion_img`
 * string is first tried as a local file path. When such a file exists, it is loaded through the
 * shared `LocalImageLoader`; otherwise the string is handed to `ImageLoader`, with
 * `R.drawable.no_img` passed along. Tapping the image or pressing Back closes the screen.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.LocalImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

import java.io.File;

/**
 * 显示个人讨论组大图
 */
public class ShowDiscussionBigImageActivity extends BaseActivity {

    private PhotoView image;
    private String img;

    private boolean isDownloaded;//是否加载成功

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.show_big_image_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        img = getIntent().getStringExtra("discussion_img");
        image = (PhotoView) findViewById(R.id.image);
        // The same string serves both as a path to test and, if no file exists there, as the
        // source given to `ImageLoader`.
        File file = new File(img);
        if (file.exists()) {
            LocalImageLoader.getInstance(3, LocalImageLoader.Type.LIFO).loadImage(img, image);
        } else {
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(image, img, null, R.drawable.no_img);
        }

        image.setOnViewTapListener(new OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first Back event is handled here. RESULT_OK is set only when `isDownloaded`
            // is true, then the screen finishes.
            if (isDownloaded) {
                this.setResult(RESULT_OK);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
