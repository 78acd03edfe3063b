/*
 * Shows one case image full screen. The image description arrives as the parcelable `img` extra,
 * and `CaseImageLoader` loads its `"full"` variant into a zoomable `PhotoView` while a spinner
 * dialog is shown. Tapping the image or pressing Back closes the screen, and the loader is stopped
 * when the activity is destroyed.
 */
package com.garlalin.doctor.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.tool.CaseImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

/**
 * 显示病例故事大图
 */
public class ShowCaseBigImage extends BaseActivity {

    private PhotoView image;
    private CaseImgInfo img;
    private CaseImageLoader caseImageLoader;
    private ProgressDialog pd;
    private boolean isDownloaded;//是否加载成功

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.show_big_image_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        img = getIntent().getParcelableExtra("img");

        image = (PhotoView) findViewById(R.id.image);
        // The image info is also attached to the view as its tag.
        image.setTag(img);

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by tapping outside it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getResources().getString(R.string.download_the_pictures));

        caseImageLoader = new CaseImageLoader(this, image, img, pd);
        caseImageLoader.showCaseImage("full");

        image.setOnViewTapListener(new OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event (repeat count 0) is handled here. It reports RESULT_OK only
        // when `isDownloaded` is true, then finishes. Repeats and other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isDownloaded) {
                this.setResult(RESULT_OK);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader's work once the screen is gone.
        caseImageLoader.stop();
    }
}
