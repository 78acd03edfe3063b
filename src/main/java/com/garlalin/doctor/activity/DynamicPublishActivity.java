/*
 * Builds a post from the text field and the picture list in Bimp.tempSelectBitmap. That list is
 * static state shared with AlbumActivity and GalleryActivity. The grid adapter reads it directly
 * on every redraw, so this screen calls notifyDataSetChanged in onResume and after the album
 * returns rather than keeping its own copy. Publishing sends the trimmed text and the files from
 * imageFiles() in one multipart upload. A success value of 0 is the only reply that clears the
 * shared list and closes the screen. The list is also cleared on entry, on the back key and on the
 * title back button, so pictures never carry over to the next post.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.config.ConstFuncId;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.config.ConstSysConfig;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a new dynamic: a text and up to ConstSysConfig.maxPictures pictures picked through
 * AlbumActivity into Bimp.tempSelectBitmap (a tap on a picture previews it in GalleryActivity,
 * where it can be removed). The title comes from the "title" extra. Returns RESULT_OK once the
 * server has taken the post.
 */
public class DynamicPublishActivity extends BaseActivity {

	/**
	 * Request code for AlbumActivity; onActivityResult matches only this code and ignores the
	 * result code, because the album works on the shared list itself.
	 */
	private static final int REQUEST_ALBUM = 1;

	private EditText content_edit;
	private ImageGridAdapter adapter;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_text_image_edit);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// A new post starts without pictures left over from another screen.
		if (savedInstanceState == null) {
			// When the activity is recreated the bundle is non-null, so pictures chosen before,
			// e.g., a rotation stay selected.
			Bimp.tempSelectBitmap.clear();
		}
		String title = getIntent().getStringExtra("title");
		setTitleText(title);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing before finishing keeps the discarded pictures out of the next screen
				// that reads the shared list.
				Bimp.tempSelectBitmap.clear();
				finish();
			}
		});
		setTitleBtnRight(R.string.publish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
		content_edit = (EditText) findViewById(R.id.content_edit);
		GridView gridView = (GridView) findViewById(R.id.gridView);
		// The adapter is both data source and click listener, so cells and taps follow one
		// position rule: positions below the list size are pictures, and the one after them is the
		// add cell.
		adapter = new ImageGridAdapter(this, REQUEST_ALBUM);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GalleryActivity may have removed pictures.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The system back key discards the selection the same way the title back button does.
		Bimp.tempSelectBitmap.clear();
		super.onBackPressed();
	}

	private void publish() {
		String content = content_edit.getText().toString().trim();
		// A post needs text or at least one picture; text is trimmed first, so whitespace-only
		// text with no pictures is refused.
		if (StringUtils.isEmpty(content) && Bimp.tempSelectBitmap.size() == 0) {
			Toast.makeText(this, "请输入动态内容", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Empty content is still sent when only pictures were chosen.
		params.put("content", content);
		// isStop below returns false, so this screen never asks the upload task to stop.
		new HttpMultiUploadFileTask(this, params, imageFiles(), true) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				// A null result is ignored: no toast, and the text and pictures stay for another
				// try.
				if (result == null) {
					return;
				}
				Integer success = result.getIntOrNull("success");
				// The server reports success as 0; any other value, or a missing one, shows the
				// server's message and keeps the draft.
				if (success != null && success == 0) {
					Toast.makeText(getCurrentActivity(), "发布成功", Toast.LENGTH_SHORT).show();
					// The list is cleared only on success, so a failed upload can be retried with
					// the same pictures.
					Bimp.tempSelectBitmap.clear();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getCurrentActivity(), result.getStringOrNull("message"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError() {
				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}
		}.executes(ConstHttpProp.clinic_url + ConstFuncId.person_dynamic);
	}

	/**
	 * The selected pictures as compressed copies (the original where compressing fails), under
	 * the form field "images".
	 */
	static Map<String, List<File>> imageFiles() {
		List<File> files = new ArrayList<File>();
		for (ImageItem item : Bimp.tempSelectBitmap) {
			String path = item.getImagePath();
			// Items with no path, or whose file no longer exists, are skipped, so the file list
			// can be shorter than the selection; e.g. three selected pictures with one deleted
			// from storage give two files.
			if (path == null || !new File(path).exists()) {
				continue;
			}
			// compressBitmap gives a path to a compressed copy or null; null falls back to the
			// original file, so each existing picture is uploaded in one form or the other.
			String compressed = ImageUtil.compressBitmap(path);
			files.add(new File(compressed != null ? compressed : path));
		}
		Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
		fileMap.put("images", files);
		return fileMap;
	}

	/**
	 * Thumbnails of Bimp.tempSelectBitmap followed by an "add" cell while fewer than
	 * ConstSysConfig.maxPictures are chosen. The add cell opens AlbumActivity for a result; a picture
	 * opens GalleryActivity at its index.
	 */
	static class ImageGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private final Activity activity;
		private final int albumRequestCode;
		/**
		 * A quarter of the screen width in pixels, used as the cell height and the thumbnail
		 * decode size; a 1080-pixel-wide screen gives 270.
		 */
		private final int cellSize;

		ImageGridAdapter(Activity activity, int albumRequestCode) {
			this.activity = activity;
			this.albumRequestCode = albumRequestCode;
			this.cellSize = activity.getResources().getDisplayMetrics().widthPixels / 4;
		}

		@Override
		public int getCount() {
			int size = Bimp.tempSelectBitmap.size();
			// One extra slot for the add cell while below the limit; with a limit of 9, 3 pictures
			// give 4 cells and 9 pictures give 9 with no add cell.
			return size < ConstSysConfig.maxPictures ? size + 1 : size;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item behind it, so it returns null.
			return position < Bimp.tempSelectBitmap.size() ? Bimp.tempSelectBitmap.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only ImageViews are created below, so a recycled convertView can be cast to
			// ImageView.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(activity);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(4, 4, 4, 4);
				// AbsListView.LayoutParams because the parent is the GridView; the width fills the
				// column and the height is fixed at cellSize.
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
			}
			if (position < Bimp.tempSelectBitmap.size()) {
				String path = Bimp.tempSelectBitmap.get(position).getImagePath();
				// The thumb: prefix keeps these cellSize thumbnails apart from any bitmap cached
				// under the bare path.
				String key = "thumb:" + path;
				Bitmap bitmap = ImageCache.getBitmap(key);
				if (bitmap == null && path != null) {
					// Only a successful decode is cached, so a failed one is tried again on the
					// next redraw.
					bitmap = ImageUtil.getImageThumbnail(path, cellSize, cellSize);
					if (bitmap != null) {
						ImageCache.putBitmap(key, bitmap);
					}
				}
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// A missing path or a failed decode shows the placeholder; otherwise a
					// recycled view would keep the previous picture.
					imageView.setImageResource(R.drawable.no_img);
				}
			} else {
				imageView.setImageResource(R.drawable.add_photo);
			}
			return imageView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the same split as getView: a picture position opens the preview at that index,
			// and the add cell opens the album.
			if (position < Bimp.tempSelectBitmap.size()) {
				Intent intent = new Intent(activity, GalleryActivity.class);
				intent.putExtra("location", position);
				// Started without a result; onResume refreshes the grid after the preview removes
				// pictures.
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(new Intent(activity, AlbumActivity.class), albumRequestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ALBUM) {
			// Refreshes whatever the result code, since the album may have changed the shared
			// list.
			adapter.notifyDataSetChanged();
		}
	}
}
