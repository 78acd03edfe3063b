/*
 * Start it with executes(url). onPreExecute counts the task into the screen's shared HttpState
 * when show_progressbar is set, then calls onStart. doInBackground writes every text part and then
 * every file part in 10 KB chunks, publishing byte progress, and parses the reply with
 * HttpTask.parse. onPostExecute picks exactly one of stop, onError, the login redirect or onEnd,
 * then counts the task out of HttpState.
 */
package com.garlalin.doctor.http;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.https.HttpsUtils;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POSTs params and files as multipart/form-data to a full URL, with the headers of HttpTask.
 * onEnd gets the reply's JSON; a failed upload calls onError, one stopped through isStop calls
 * stop.
 */
public abstract class HttpMultiUploadFileTask extends AsyncTask<String, Integer, JSONObjectProxy> {

	private static final String PREFIX = "--", LINE_END = "\r\n";

	private ActivityHandlerInterface ahi;
	private Map<String, String> params;
	private Map<String, List<File>> files;
	private boolean show_progressbar;
	/**
	 * Set on the worker thread in doInBackground and read in onPostExecute. AsyncTask makes fields
	 * set in doInBackground visible in onPostExecute.
	 */
	private boolean stopped;

	public HttpMultiUploadFileTask(ActivityHandlerInterface ahi, Map<String, String> params,
			Map<String, List<File>> files, boolean show_progressbar) {
		this.ahi = ahi;
		this.params = params;
		this.files = files;
		this.show_progressbar = show_progressbar;
	}

	public abstract void onStart();

	public abstract void onEnd(JSONObjectProxy result);

	public abstract void onError();

	public abstract void onProgress(int progress, int max);

	public abstract boolean isStop();

	public abstract void stop();

	public void executes(String url) {
		// Newer platforms run execute() tasks one after another; the thread pool lets an upload
		// run alongside other tasks.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			execute(url);
		}
	}

	@Override
	protected void onPreExecute() {
		try {
			if (ahi != null && show_progressbar) {
				HttpState httpState = ahi.getHttpState();
				// The first task on a screen creates and registers the HttpState; later ones reuse
				// it, and show() raises its count.
				if (httpState == null) {
					httpState = new HttpState(ahi.getCurrentActivity());
					ahi.AddHttpState(httpState);
				}
				httpState.show();
			}
		} catch (Exception e) {
			if (Log.E) {
				Log.e("HttpMultiUploadFileTask showModal", e.toString());
			}
		}
		onStart();
	}

	@Override
	protected JSONObjectProxy doInBackground(String... urls) {
		// A random boundary makes it unlikely that the same text occurs inside an uploaded file.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = HttpsUtils.createHttpUrlRequest(urls[0], "POST");
			HttpsUtils.setClientHttpHead(conn, ahi);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Only file bytes are counted, so progress covers the files and not the text parts.
			long total = 0;
			if (files != null) {
				for (List<File> list : files.values()) {
					for (File file : list) {
						total += file.length();
					}
				}
			}
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					// Each text part is "--boundary", a Content-Disposition header, a blank line,
					// then the value and a line end.
					dos.write((PREFIX + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
							+ LINE_END + param.getValue() + LINE_END).getBytes("UTF-8"));
				}
			}
			long written = 0;
			if (files != null) {
				byte[] buffer = new byte[10240];
				for (Map.Entry<String, List<File>> field : files.entrySet()) {
					for (File file : field.getValue()) {
						dos.write((PREFIX + boundary + LINE_END
								+ "Content-Disposition: form-data; name=\"" + field.getKey() + "\"; filename=\""
								+ URLEncoder.encode(file.getName(), "UTF-8") + "\"" + LINE_END
								+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
						FileInputStream in = new FileInputStream(file);
						try {
							int len;
							while ((len = in.read(buffer)) != -1) {
								// Checked before each chunk. The return inside try still runs the
								// finally blocks, which close the file and disconnect.
								if (isStop()) {
									stopped = true;
									return null;
								}
								dos.write(buffer, 0, len);
								written += len;
								// For two 15000-byte files, total is 30000 and the chunks report
								// 10240, 15000, 25240 and 30000.
								publishProgress((int) written, (int) total);
							}
						} finally {
							in.close();
						}
						dos.write(LINE_END.getBytes("UTF-8"));
					}
				}
			}
			// "--boundary--" closes the multipart body.
			dos.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			dos.flush();
			// 201 (created) is a success like 200; an error status still carries the JSON reply.
			int status = conn.getResponseCode();
			// getErrorStream can be null when an error status has no body, which returns null and
			// leads to onError.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len;
			while ((len = in.read(bytes)) != -1) {
				body.write(bytes, 0, len);
			}
			in.close();
			// A reply without '{' parses to null and also ends in onError.
			return HttpTask.parse(body.toString("UTF-8"));
		} catch (Exception e) {
			if (Log.E) {
				Log.e("HttpMultiUploadFileTask upload", e.toString());
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onProgress(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(JSONObjectProxy result) {
		// success is null when there is no reply, no JSON or no "success" field.
		Integer success = result == null ? null : result.getIntOrNull("success");
		// Checked first because a stopped upload also returns a null result, which would otherwise
		// call onError.
		if (stopped) {
			stop();
		} else if (success == null) {
			onError();
		} else if (success == 2001) {
			// Session expired: as in HttpTask, the server message is shown and onEnd is skipped.
			Toast.makeText(ahi.getCurrentActivity(), result.getStringOrNull("message"), Toast.LENGTH_SHORT).show();
			ahi.go_to_login();
		} else {
			onEnd(result);
		}
		// Runs after every branch. remove() returns true once the count reaches zero, and only
		// then is the shared state dropped, so the next task creates a new one.
		if (ahi != null && show_progressbar) {
			HttpState httpState = ahi.getHttpState();
			if (httpState != null && httpState.remove()) {
				ahi.RemoveHttpState();
			}
		}
	}
}
