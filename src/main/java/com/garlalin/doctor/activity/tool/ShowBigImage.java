package com.garlalin.doctor.activity.tool;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.LocalImageLoader;
import com.garlalin.doctor.view.photoview.OnViewTapListener;
import com.garlalin.doctor.view.photoview.PhotoView;

/**
 * Shows one image full screen: a local file given as the Uri extra "uri", or a remote address
 * given as the String extra "img_url". Tapping the image closes the screen.
 */
public class ShowBigImage extends BaseActivity {

	private PhotoView image;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.show_big_image_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		image = (PhotoView) findViewById(R.id.image);
		Uri uri = getIntent().getParcelableExtra("uri");
		String img_url = getIntent().getStringExtra("img_url");
		if (uri != null && uri.getPath() != null) {
			LocalImageLoader.getInstance(3, LocalImageLoader.Type.LIFO).loadImage(uri.getPath(), image);
		} else if (img_url != null) {
			ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
			imageLoader.displayImage(image, img_url, null, R.drawable.no_img);
		} else {
			image.setImageResource(R.drawable.no_img);
		}

		image.setOnViewTapListener(new OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
	}
}
