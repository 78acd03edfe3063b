/*
 * Reads a QR or bar code from a still picture and hands the text back as the activity result. init
 * wires the back, album and manual-input buttons, and starts a decode at once if the intent
 * carries an image. onActivityResult decodes an album pick or forwards the manual-input result
 * unchanged. decodeInBackground runs loadBitmap and decode on a new thread, then posts the outcome
 * to the UI thread, where it becomes the result or a toast. decode is static and package-visible,
 * so it depends only on the Bitmap it is given.
 */
package com.garlalin.doctor.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.BarcodeInputActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR or bar code from a picture: one given with the intent (its data Uri, or a file path
 * under "image_path") or one picked from the album. "手动输入" opens BarcodeInputActivity, whose
 * result is passed on. Returns RESULT_OK with "SCAN_RESULT" (the decoded text) and
 * "SCAN_RESULT_FORMAT" (the code's format, or "input" for a typed code).
 */
public class CaptureActivity extends BaseActivity {

	/**
	 * Request codes for the two child screens, told apart in onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int MANUAL_INPUT = 2;
	/**
	 * Upper bound, in pixels, for the long side of the picture that gets decoded.
	 */
	private static final int MAX_SIDE = 1024;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_capture);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("扫一扫");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backing out reports RESULT_CANCELED, with no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
		findViewById(R.id.manual_input).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), BarcodeInputActivity.class);
				startActivityForResult(intent, MANUAL_INPUT);
			}
		});

		Uri uri = getIntent().getData();
		String path = getIntent().getStringExtra("image_path");
		// A data Uri takes precedence; the file path is used only when there is none.
		if (uri == null && path != null) {
			uri = Uri.fromFile(new java.io.File(path));
		}
		if (uri != null) {
			decodeInBackground(uri);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick leaves this screen open with nothing decoded.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_IMAGE && data.getData() != null) {
			decodeInBackground(data.getData());
		} else if (requestCode == MANUAL_INPUT) {
			// The manual-input screen's own intent becomes this screen's result, so its extras
			// reach the caller as they are.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void decodeInBackground(final Uri uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loading and both decode passes run off the main thread; only the outcome is
				// posted back to it.
				final Result result = decode(loadBitmap(uri));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// null covers both a picture that could not be read and one with no code;
						// the screen stays open for another try.
						if (result == null) {
							Toast.makeText(getCurrentActivity(), "未识别到二维码", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent();
						intent.putExtra("SCAN_RESULT", result.getText());
						intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Decodes the picture scaled down so that its long side is at most MAX_SIDE; null when it
	 * cannot be read.
	 */
	private Bitmap loadBitmap(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass: only the dimensions are read, and no pixels are allocated.
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The bounds pass has consumed the stream, so it is closed and reopened for the real
			// decode.
			in.close();
			int sample = 1;
			// Doubles until both sides fit. For a 4000x3000 picture, 1 gives 4000, 2 gives 2000
			// and 4 gives 1000 and 750, so the sample is 4.
			while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes whichever stream is still open, whether the code returned normally or failed.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries the hybrid binarizer first and the global histogram one second; null when neither
	 * finds a code.
	 */
	static Result decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel; at the 1024x1024 cap that is about one million ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER spends more time searching; the character set tells the reader how to turn
		// byte-mode content into text.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		MultiFormatReader reader = new MultiFormatReader();
		try {
			// MultiFormatReader tries every supported format. The hybrid binarizer thresholds by
			// local area, and the global histogram one is a second attempt on the same luminance
			// data.
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (NotFoundException e) {
			// tried again below
		}
		try {
			return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
		} catch (NotFoundException e) {
			return null;
		}
	}
}
