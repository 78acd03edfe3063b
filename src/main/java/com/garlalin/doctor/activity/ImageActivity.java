/*
 * Shows one picture full screen in a zoomable view, loaded through OurImageLoader from the "path"
 * and "url" extras, with a spinner dialog handed to the loader. Tapping the image or pressing back
 * closes the screen. On back, RESULT_OK is set first when isDownloaded is true. The loader is
 * stopped in onDestroy.
 */
package com.garlalin.doctor.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.OurImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

public class ImageActivity extends BaseActivity {
    private PhotoView image;
    private String path;
    private String url;

    private OurImageLoader ourImageLoader;

    private boolean isDownloaded;

    private ProgressDialog pd;


    @Override
    protected void setCurrentContentView() {
        this.setContentView(R.layout.show_big_image_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        path = getIntent().getStringExtra("path");
        url = getIntent().getStringExtra("url");

        image = (PhotoView) findViewById(R.id.image);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Outside touches don't close the spinner; the dialog goes to the loader together with the
        // view and both image sources.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getResources().getString(R.string.download_the_pictures));

        ourImageLoader = new OurImageLoader(this, image, path, url, pd);
        ourImageLoader.showImage();

        image.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Only the first press event is handled, so a held back key doesn't call finish
        // repeatedly; every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isDownloaded) {
                setResult(RESULT_OK);
            }
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader that init created, after the base teardown.
        ourImageLoader.stop();
    }
}
