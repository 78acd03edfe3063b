/*
 * Two sources lead to one result. The camera writes to a file path chosen here before the camera
 * starts. An album pick is copied to a temp file unless it is already a file address. The camera
 * path is kept in the saved state, because this activity can be recreated while the camera app is
 * open and would otherwise lose where the photo went. A failed capture or copy shows a toast and
 * leaves the screen open for another try.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo or pick one from the album. Returns RESULT_OK with the absolute path
 * of a local image file under "photo_path", or RESULT_CANCELED.
 */
public class SelectPicActivity extends BaseActivity {

	/**
	 * Extra key for the returned path; MassChatActivity reads the same literal.
	 */
	public static final String KEY_PHOTO_PATH = "photo_path";
	private static final String CAMERA_FILE_PATH = "CAMERA_FILE_PATH";
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;

	private String cameraPath;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_select_pic);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Restores the camera target after recreation; it stays null if no photo was started.
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString(CAMERA_FILE_PATH);
		}
		setTitleText(R.string.photo);
		setTitleLeftBtn(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void takePhoto() {
		// The target path is stored before the camera starts so that onActivityResult knows which
		// file to check.
		cameraPath = FileUtils.getFileName("/garlalin/camera");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
		try {
			// Catches failures to start the camera, e.g. when no app can take the photo, and
			// reports them instead of crashing the screen.
			startActivityForResult(intent, TAKE_PHOTO);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CAMERA_FILE_PATH, cameraPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker returns here with no toast, and the screen stays open.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == TAKE_PHOTO) {
			// File.length is 0 for a missing or empty file, so a capture that wrote nothing counts
			// as failure.
			if (cameraPath != null && new File(cameraPath).length() > 0) {
				path = cameraPath;
			}
		} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
			path = copyToLocalFile(data.getData());
		}
		if (path == null) {
			Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra(KEY_PHOTO_PATH, path);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The picked image may be a content: address; its bytes are copied to a temp file so that
	 * callers always get a readable path. A file: address is returned as it is.
	 */
	private String copyToLocalFile(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// A timestamped name in the temp folder gives each pick its own file; the .jpg suffix
			// is used whatever the source format.
			File file = new File(FileService.getTempPath(), "pick_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// Any open, read or write failure gives null, which the caller reports as a failed
			// pick.
			return null;
		} finally {
			// Both streams are closed here whether the copy succeeded or not.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
