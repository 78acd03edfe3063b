/*
 * Checks a URL in the background: a new thread opens the connection and posts the HTTP status to a
 * Handler made on the calling thread, which reports true only for status 200.
 */
package com.garlalin.doctor.tool;

import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlUtils {

	private static final int HTTP_OK = 200;
	private static final int HTTP_ERROR = 404;

	public static interface CheckUrl<T> {
		public abstract void code(T t);
	}

	public static void checkURL(final String url, final CheckUrl<Boolean> code) {
		// The no-argument Handler binds to the calling thread's Looper, so checkURL needs a thread
		// that has one, and the callback runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (HTTP_OK == msg.what) {
					code.code(true);
				} else {
					code.code(false);
				}
			}
		};
		Runnable network = new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url)
							.openConnection();
					int backCode = connection.getResponseCode();
					Message msg = handler.obtainMessage();
					msg.what = backCode;
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					msg.what = HTTP_ERROR;
					handler.sendMessage(msg);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};
		new Thread(network).start();
	}
}
