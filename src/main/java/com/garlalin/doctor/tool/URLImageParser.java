/*
 * Each getDrawable call starts its own thread, with no cache or limit, so every picture in the
 * HTML downloads in parallel. The worker fetches and decodes through download, which bounds the
 * decode by MAX_SIDE. It then posts to a main-looper handler, which fills the drawable, sets its
 * bounds and makes the container show the change.
 */
package com.garlalin.doctor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Html.ImageGetter for remote pictures. getDrawable returns at once a BitmapDrawable that has no
 * bitmap yet; the picture, a small one fit for a share thumbnail, is downloaded on a worker
 * thread and put into it on the UI thread.
 */
public class URLImageParser implements Html.ImageGetter {
	/**
	 * The target width and height passed to FileService.safeDecodeStream.
	 */
	private static final int MAX_SIDE = 150;

	private View container;
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public URLImageParser(View container, Context context) {
		this.container = container;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(final String source) {
		// A new BitmapDrawable has zero bounds, so the text lays out without the picture until the
		// bitmap arrives.
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), (Bitmap) null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(source);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						drawable.setBitmap(bitmap);
						// The span sizes the picture by these bounds, so it shows at the decoded
						// pixel size.
						drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
						if (container instanceof TextView) {
							TextView text = (TextView) container;
							// Setting the same text again makes the TextView lay out its spans
							// again with the new bounds; invalidate alone would only redraw the
							// old layout.
							text.setText(text.getText());
						} else if (container != null) {
							container.invalidate();
						}
					}
				});
			}
		}).start();
		return drawable;
	}

	private static Bitmap download(String source) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(source).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				return FileService.safeDecodeStream(in, MAX_SIDE, MAX_SIDE);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// On failure the thread ends and the drawable stays empty.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
