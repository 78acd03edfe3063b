/*
 * Shows a grid of the image files found in a directory passed in by the caller. init sets the back
 * button, reads the directory path and then builds the grid. initView filters the directory's file
 * names, and CasePictureAdapter receives those bare names together with the directory's absolute
 * path.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CasePictureAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class CasePictureShowsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * 目录中图片文件名的集合
	 */
	private List<String> mImgs;

	/**
	 * 该GridView用于展示图片
	 */
	private GridView mGridView;

	private CasePictureAdapter mAdapter;

	/**
	 * Set from the "path_address" extra; it is used to open the directory and to join each
	 * candidate name with "/".
	 */
	private String path;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.medical_record_picture_layout);

	}

	@Override
	protected void init(Bundle savedInstanceState) {

		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initExtra();
		initView();

	}

	private void initExtra() {

		path = getIntent().getStringExtra("path_address");

	}

	private void initView() {
		// The path should name a readable directory; otherwise list() returns null and the grid
		// is shown empty.
		File mImgDir = new File(path);

		// 通过文件过滤获取该文件路径下的所有非空图片
		String[] imgStrings = mImgDir.list(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Names ending in "img" are accepted too, so a name like "scanimg" with no dot
				// passes.
				if (filename.endsWith(".jpg") || filename.endsWith(".png")
						|| filename.endsWith(".jpeg")
						|| filename.endsWith("img")) {
					File file = new File(path + "/" + filename);
					// Zero-length files are dropped, so only images with content are listed.
					if (file.length() > 0) {
						return true;
					}
				}
				return false;
			}
		});
		// 将String数组转换为List集合，方便操作
		mImgs = Arrays.asList(imgStrings != null ? imgStrings : new String[0]);

		mGridView = (GridView) findViewById(R.id.gridview_case);

		// 为GridView设置适配器
		mAdapter = new CasePictureAdapter(CasePictureShowsActivity.this, this,
				mImgs, R.layout.case_picture_grid_item, mImgDir
						.getAbsolutePath());
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
	}
}
