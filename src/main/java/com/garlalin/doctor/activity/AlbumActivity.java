/*
 * Image picker grid that lists device photos from one album bucket, or from all of them, with a
 * camera entry first. Choices are kept in the shared static Bimp.tempSelectBitmap. init loads the
 * album buckets into Bimp through AlbumHelper. onResume rebuilds the grid each time through
 * freshView, which also wires the item listener. tempList records what this screen added, so
 * cancel and back undo only those picks. Done returns RESULT_OK; a camera shot is added to the
 * selection and also ends with RESULT_OK. A broadcast with the action data.broadcast.action
 * refreshes the grid once.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.AlbumGridViewAdapter;
import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.config.ConstSysConfig;
import com.garlalin.doctor.tool.AlbumHelper;
import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.tool.FileUtils;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 这个是用于进行图片浏览时的界面
 *
 */
public class AlbumActivity extends Activity {
	// 显示手机里的所有图片的列表控件
	private GridView gridView;
	// 当手机里没有图片时，提示用户没有图片的控件
	private TextView tv;
	// 预览按钮
	private Button preview;
	// 完成按钮
	private Button okButton;
	// 返回按钮
	private Button back;
	// 取消按钮
	private Button cancel;
	// 标题
	private TextView headTitle;
	// 启动当前界面的Intent
	private Intent intent;

	/** 完成按钮的监听 */
	private class AlbumSendListener implements View.OnClickListener {
		/**
		 * Selections already live in Bimp.tempSelectBitmap, so only the result code is returned.
		 */
		public void onClick(View v) {
			overridePendingTransition(R.anim.activity_translate_in,
					R.anim.activity_translate_out);
			setResult(RESULT_OK);
			finish();
		}
	}

	/** 进行预览的监听 */
	private class PreviewListener implements View.OnClickListener {
		public void onClick(View v) {
			// Preview opens only when something is selected, and it reuses the launching intent so
			// that intent's extras pass on.
			if (Bimp.tempSelectBitmap.size() > 0) {
				intent.setClass(AlbumActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		}

	}

	/** 返回按钮监听 */
	private class BackListener implements View.OnClickListener {// 返回按钮监听
		public void onClick(View v) {
			// FLAG_ACTIVITY_NO_HISTORY keeps the started ImageFile activity off the back stack
			// once the user leaves it.
			intent.setClass(AlbumActivity.this, ImageFile.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/** 取消按钮的监听 */
	private class CancelListener implements View.OnClickListener {
		public void onClick(View v) {
			clearSelected();
			finish();
		}
	}

	/** 清除选中状态 */
	private void clearSelected() {
		// Removes only the items picked on this screen and keeps any selections made elsewhere.
		Bimp.tempSelectBitmap.removeAll(tempList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		IntentFilter intentFilter = new IntentFilter("data.broadcast.action");
		// The receiver is unregistered either by its own first broadcast or in onDestroy,
		// whichever comes first.
		this.registerReceiver(broadcastReceiver, intentFilter);

		init();
	}

	/** 初始化布局控件 */
	private void init() {
		// Starts this visit with no local picks, so a later cancel does not remove earlier
		// selections.
		tempList.clear();
		intent = getIntent();
		// 实例化AlbumHelper，用于提取手机里的相册
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// The buckets are stored in Bimp static fields, where freshView reads them by position.
		Bimp.contentList = helper.getImagesBucketList(true);
		Bimp.allImageBucket = helper.getAllImageBucket();

		headTitle = (TextView) findViewById(R.id.headtitle);
		back = (Button) findViewById(R.id.back);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new CancelListener());
		back.setOnClickListener(new BackListener());

		preview = (Button) findViewById(R.id.preview);
		preview.setOnClickListener(new PreviewListener());
		okButton = (Button) findViewById(R.id.ok_button);
		gridView = (GridView) findViewById(R.id.myGrid);
		tv = (TextView) findViewById(R.id.myText);

		// The text view is shown in place of the grid when the grid has no items.
		gridView.setEmptyView(tv);
	}

	private void initListener() {
		// A new listener is set on every freshView call because the adapter is recreated each
		// time.
		gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(final ToggleButton toggleButton,
									int position, boolean isChecked, Button chooseBt) {
				// Position 0 is always the camera entry that freshView adds first.
				if (position == 0) {
					takePhoto();
				} else {
					// At the limit, a tap never adds an item: the toggle is unchecked and the item
					// is removed if it was already selected. The toast appears only when the item
					// was not selected.
					if (Bimp.tempSelectBitmap.size() >= ConstSysConfig.maxPictures) {
						toggleButton.setChecked(false);
						chooseBt.setVisibility(View.GONE);
						if (!removeOneData(dataList.get(position))) {
							Toast.makeText(AlbumActivity.this,
									R.string.only_choose_num, Toast.LENGTH_SHORT)
									.show();
						}
						return;
					} else {
						ImageItem imageItem = dataList.get(position);
						if (isChecked) {
							chooseBt.setVisibility(View.VISIBLE);
							Bimp.tempSelectBitmap.add(imageItem);
							// Mirrors each addition in tempList so cancel can undo it.
							tempList.add(imageItem);
							okButton.setText(getResources().getText(R.string.complete)
									+ "(" + Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures + ")");
						} else {
							Bimp.tempSelectBitmap.remove(imageItem);
							tempList.remove(imageItem);
							chooseBt.setVisibility(View.GONE);
							okButton.setText(getResources().getText(R.string.complete)
									+ "(" + Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures + ")");
						}
					}
					isShowOkBt();
				}
			}

		});

		okButton.setOnClickListener(new AlbumSendListener());

	}

	/** 当选择的图片数量超过限制时，将后面的图片排除掉 */
	private boolean removeOneData(ImageItem imageItem) {
		// Returns whether the item was selected, which lets the caller decide whether to warn
		// about the limit.
		if (Bimp.tempSelectBitmap.contains(imageItem)) {
			Bimp.tempSelectBitmap.remove(imageItem);
			okButton.setText(getResources().getText(R.string.complete) + "("
					+ Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures
					+ ")");
			return true;
		}
		return false;
	}

	public void isShowOkBt() {
		// Preview and done become clickable and white only when at least one image is selected;
		// otherwise they are greyed out. In both cases the label shows the count over
		// ConstSysConfig.maxPictures, for example (2/max).
		if (Bimp.tempSelectBitmap.size() > 0) {
			okButton.setText(getResources().getText(R.string.complete) + "("
					+ Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures
					+ ")");
			preview.setPressed(true);
			okButton.setPressed(true);
			preview.setClickable(true);
			okButton.setClickable(true);
			okButton.setTextColor(Color.WHITE);
			preview.setTextColor(Color.WHITE);
		} else {
			okButton.setText(getResources().getText(R.string.complete) + "("
					+ Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures
					+ ")");
			preview.setPressed(false);
			preview.setClickable(false);
			okButton.setPressed(false);
			okButton.setClickable(false);
			okButton.setTextColor(Color.parseColor("#E1E0DE"));
			preview.setTextColor(Color.parseColor("#E1E0DE"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back clears this screen's picks, the same way cancel does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearSelected();
			finish();
		}
		return false;
	}

	@Override
	protected void onRestart() {
		// Refreshes the button state on return, for example from preview, where the selection may
		// have changed.
		isShowOkBt();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when onReceive has already unregistered the receiver, because unregistering
		// twice throws IllegalArgumentException.
		if (broadcastReceiver != null) {
			this.unregisterReceiver(broadcastReceiver);
		}
		broadcastReceiver = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case TAKE_PICTURE:
					if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {
						ImageItem takePhoto = new ImageItem();
						takePhoto.setImagePath(picPath);
						// The orientation is read from the saved file so the shot can be displayed
						// upright.
						takePhoto.orientation = ImageUtil.readPictureDegree(picPath);
						Bimp.tempSelectBitmap.add(takePhoto);
					}
					// After a camera shot, the picker closes with RESULT_OK.
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	}

	public void takePhoto() {
		String status = Environment.getExternalStorageState();
		// The camera writes to a file path, so external storage must be mounted.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The path is kept in a field so onActivityResult can find the file; it is also saved
			// in onSaveInstanceState in case the activity is recreated while the camera is open.
			picPath = FileUtils.getFileName("/garlalin/camera");
			photoUri = Uri.fromFile(new File(picPath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, TAKE_PICTURE);
		} else {
			Toast.makeText(AlbumActivity.this, "内存卡不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request code that onActivityResult matches to the camera result.
	 */
	private static final int TAKE_PICTURE = 1;

	/**
	 * Grid items: the camera entry followed by the album's images, so indexes match grid
	 * positions.
	 */
	public List<ImageItem> dataList = new ArrayList<ImageItem>();
	private AlbumHelper helper;
	public List<ImageItem> tempList = new ArrayList<ImageItem>();
	private AlbumGridViewAdapter gridImageAdapter;
	private String picPath;
	public static final String KEY_PHOTO_PATH = "photo_path";
	public static final String CAMERA_FILE_PATH = "CAMERA_FILE_PATH";
	private Uri photoUri;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CAMERA_FILE_PATH, picPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the path only when the field is empty, and puts it on the intent under
			// KEY_PHOTO_PATH only if the file exists.
			if (StringUtils.isEmpty(picPath)) {
				picPath = savedInstanceState.getString(CAMERA_FILE_PATH);
			}
			if (picPath != null) {
				File mFile = new File(picPath);
				if (mFile.exists()) {
					intent.putExtra(KEY_PHOTO_PATH, picPath);
				}
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before freshView re-adds the items, so resuming does not duplicate them.
		dataList.clear();
		freshView();
	}

	/** 启动刷新界面功能 */
	private void freshView() {
		// A position of -1 means all images; any other value is an index into Bimp.contentList.
		int position = intent.getIntExtra("position", -1);

		// 第一项为拍照入口
		ImageItem item = new ImageItem();
		item.setImagePath("camera_file_default_path");
		item.setThumbnailPath("camera_file_default_path");
		item.setSelected(false);
		item.setResId(R.drawable.camera_normal);
		dataList.add(item);

		String folderName = "全部相册";
		if (-1 == position) {
			if (Bimp.allImageBucket != null) {
				dataList.addAll(Bimp.allImageBucket.imageList);
			}
		} else {
			dataList.addAll(Bimp.contentList.get(position).imageList);
			folderName = Bimp.contentList.get(position).bucketName;//得到当前相册的名字
		}

		if (folderName.length() > 8)
			folderName = folderName.substring(0, 9) + "...";
		headTitle.setText(folderName);
		// The adapter receives the shared selection list so it can mark the chosen items.
		gridImageAdapter = new AlbumGridViewAdapter(this, dataList,
				Bimp.tempSelectBitmap);
		gridView.setAdapter(gridImageAdapter);
		okButton.setText(getResources().getText(R.string.complete) + "("
				+ Bimp.tempSelectBitmap.size() + "/" + ConstSysConfig.maxPictures + ")");

		initListener();
		isShowOkBt();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// One-shot: the receiver unregisters itself and nulls the field so onDestroy skips it.
			unregisterReceiver(this);
			broadcastReceiver = null;
			gridImageAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the freshView run in the following onResume uses the
		// new position.
		this.intent = intent;
	}
}
