/*
 * Keeps the shown page index in location and writes it into the title as position/total; page
 * swipes and deletions both update it. Pages are built from each item's bitmap in the shared
 * static list, so a removal made here is seen by the opening screen when it redraws. After a
 * removal the adapter is replaced rather than notified, and the index is clamped to the new last
 * item.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.view.FixedViewPager;
import com.garlalin.doctor.view.photoview.PhotoView;

/**
 * Pages through the shared selection Bimp.tempSelectBitmap, starting at the "location" extra.
 * Unless "isDelete" is false, the right title button removes the shown picture from the
 * selection; the screen closes when none is left.
 */
public class GalleryActivity extends BaseActivity {

	private FixedViewPager gallery;
	private GalleryAdapter adapter;
	private int location;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_gallery);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		location = getIntent().getIntExtra("location", 0);
		// Deletion is on unless the caller passes false, so a view-only caller has to pass it.
		boolean isDelete = getIntent().getBooleanExtra("isDelete", true);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (isDelete) {
			setTitleBtnRight(R.string.delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteCurrent();
				}
			});
		}
		gallery = (FixedViewPager) findViewById(R.id.gallery);
		adapter = new GalleryAdapter();
		gallery.setAdapter(adapter);
		gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				location = position;
				showIndex();
			}
		});
		// An index outside the list, e.g. 5 with 3 pictures, falls back to the first page.
		if (location < 0 || location >= Bimp.tempSelectBitmap.size()) {
			location = 0;
		}
		gallery.setCurrentItem(location, false);
		showIndex();
	}

	private void showIndex() {
		setTitleText((location + 1) + "/" + Bimp.tempSelectBitmap.size());
	}

	private void deleteCurrent() {
		// The bounds check makes a stale index remove nothing instead of throwing.
		if (location >= 0 && location < Bimp.tempSelectBitmap.size()) {
			Bimp.tempSelectBitmap.remove(location);
		}
		if (Bimp.tempSelectBitmap.size() == 0) {
			finish();
			return;
		}
		// Deleting the last page moves to the new last one: removing index 2 of 3 leaves 2
		// pictures and location 1. A middle deletion keeps the index, which then shows the next
		// picture.
		if (location >= Bimp.tempSelectBitmap.size()) {
			location = Bimp.tempSelectBitmap.size() - 1;
		}
		// A new adapter drops the pages of the removed picture.
		adapter = new GalleryAdapter();
		gallery.setAdapter(adapter);
		gallery.setCurrentItem(location, false);
		showIndex();
	}

	private class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Bimp.tempSelectBitmap.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the PhotoView itself, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(GalleryActivity.this);
			ImageItem item = Bimp.tempSelectBitmap.get(position);
			// Items without a decoded bitmap show the placeholder.
			if (item.getBitmap() != null) {
				photoView.setImageBitmap(item.getBitmap());
			} else {
				photoView.setImageResource(R.drawable.no_img);
			}
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
