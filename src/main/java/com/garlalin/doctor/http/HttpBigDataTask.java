/*
 * Runs one HTTP GET off the UI thread and hands the answer back on the UI thread. Before the
 * request it shows a progress modal shared through the ActivityHandlerInterface. In the background
 * it builds the URL, sends device and user headers, reads the body and parses JSON from its first
 * '{'. The full object goes to onDataBase, while only success and message are kept for the UI
 * side. onPostExecute then routes the result to login, onEnd or onError, and finally hides the
 * modal.
 */
package com.garlalin.doctor.http;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.R;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class HttpBigDataTask extends AsyncTask<HttpSetting, Integer, HttpResult> {

	/**
	 * Supplies the current activity, user name and token for headers, the login redirect and the
	 * shared HttpState modal.
	 */
	private ActivityHandlerInterface ahi;
	private boolean show_progressbar;

	public HttpBigDataTask(ActivityHandlerInterface ahi) {
		this.ahi = ahi;
		// The progress modal is on by default; setShow_progressbar must be called before execution
		// to change it.
		this.show_progressbar = true;
	}

	@Override
	protected void onPreExecute() {
		showModal();
		onStart();
	}

	@Override
	protected HttpResult doInBackground(HttpSetting... params) {
		HttpSetting httpSetting = params[0];
		// Mutates the setting in place: base "a/" with function id "b/7" becomes "a/b/7".
		// Executing the same setting again would append the id a second time.
		initUrl(httpSetting);
		HttpResult httpResult = new HttpResult(ahi.getCurrentActivity());
		httpResult.setType(httpSetting.getType());
		HttpGet mHttpGet = new HttpGet(HttpSetting.toServerUrl(httpSetting.getUrl()));

		setClientHttpHead(mHttpGet);

		BasicHttpParams connec_Params = new BasicHttpParams();
		// Connect and read timeouts are both 60 seconds, and the socket buffer is 8192 bytes.
		HttpConnectionParams.setConnectionTimeout(connec_Params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(connec_Params, 60 * 1000);
		HttpConnectionParams.setSocketBufferSize(connec_Params, 8192);

		DefaultHttpClient mHttpClient = new DefaultHttpClient(connec_Params);

		try {
			HttpResponse res = mHttpClient.execute(mHttpGet);
			BufferedReader result_buffer = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));// 提高读取速度
			StringBuffer resultBuilder = new StringBuffer();
			String line;
			// readLine drops line breaks, so a multi-line body is joined into one line before
			// parsing.
			while (null != (line = result_buffer.readLine())) {
				resultBuilder.append(line);
			}
			String result = resultBuilder.toString().trim();
			// A body with no '{' yields no JSON, which onPostExecute reports as error 101. Any
			// prefix is dropped, so "x{...}" parses as "{...}".
			if (result.indexOf('{') >= 0) {
				result = result.substring(result.indexOf('{'));
				JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
				JSONObjectProxy jsonObject = new JSONObjectProxy(json);
				// Runs on the background thread with the full parsed object, before it is cut
				// down.
				onDataBase(jsonObject);
				if (jsonObject != null) {
					// Only success and message are copied into the result that onEnd sees.
					// Subclasses reach the rest of the response only through onDataBase.
					JSONObject responseJson = new JSONObject();
					responseJson.put("success", jsonObject.getIntOrNull("success"));
					responseJson.put("message", jsonObject.getStringOrNull("message"));
					responseJson.put("data", null);
					httpResult.setJsonObject(new JSONObjectProxy(responseJson));
				}
			}

		} catch (ClientProtocolException e) {
			// Network and parse failures are only logged; the returned result then carries no JSON
			// and becomes error 101.
			if (Log.E) {
				Log.e("HttpBigDataTask httpGet", e.toString());
			}
		} catch (IOException e) {
			if (Log.E) {
				Log.e("HttpBigDataTask httpGet", e.toString());
			}
		} catch (JSONException e) {
			if (Log.E) {
				Log.e("HttpBigDataTask jsonContent", e.toString());
			}
		} finally {
			// Each task builds its own client, so its connection manager is shut down here whether
			// or not the request succeeded.
			mHttpClient.getConnectionManager().shutdown();
		}
		return httpResult;
	}

	private void initUrl(HttpSetting httpSetting) {
		if (httpSetting.getFunctionId() != null) {
			httpSetting.setUrl(httpSetting.getUrl() + httpSetting.getFunctionId());
		}
	}

	@Override
	protected void onPostExecute(HttpResult httpResult) {
		// Success 2001 shows the server message and calls go_to_login instead of onEnd. Any other
		// success value goes to onEnd. A missing success gives error 102, and no JSON at all gives
		// error 101 with an empty message.
		if (httpResult != null && httpResult.getJsonObject() != null) {
			JSONObjectProxy httpResultJsonObject = httpResult.getJsonObject();
			Integer httpResult_success = httpResultJsonObject.getIntOrNull("success");
			if (httpResult_success != null) {
				if (httpResult_success == 2001) {
					String message = httpResultJsonObject.getStringOrNull("message");
					Toast.makeText(ahi.getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					ahi.go_to_login();
				} else {
					onEnd(httpResult);
				}
			} else {
				HttpError httpError = new HttpError();
				httpError.setErrorCode(102);
				httpError.setMessage(ahi.getCurrentActivity().getString(R.string.http_data_error));
				onError(httpError);
			}

		} else {
			HttpError httpError = new HttpError();
			httpError.setErrorCode(101);
			httpError.setMessage("");
			onError(httpError);
		}
		// The modal is hidden after every outcome, once the callbacks have run.
		hideModal();
	}

	public abstract void onStart();

	public abstract void onEnd(HttpResult result);

	public abstract void onError(HttpError error);

	public abstract void onDataBase(JSONObjectProxy jsonObject);

	public void setClientHttpHead(AbstractHttpMessage httpMessage) {
		// 作为必要的httphead
		String screenSize = String.valueOf(DPIUtils.getHeight()) + "x"
				+ DPIUtils.getWidth();
		// Height comes first, so height 1920 and width 1080 give "1920x1080".
		httpMessage.setHeader("screenSize", screenSize);
		httpMessage.setHeader("platform", "android");
		httpMessage.setHeader("clientVer",
				SystemUtil.getSoftwareVersionName(ahi.getCurrentActivity()));
		httpMessage.setHeader("protocolVer", "" + SystemUtil.getSoftwareVersionCode(ahi.getCurrentActivity()));
		httpMessage.setHeader("osversion", Build.VERSION.RELEASE);
		httpMessage.setHeader("manufacturer", Build.MANUFACTURER);
		httpMessage.setHeader("model", Build.MODEL);
		// 设置头
		httpMessage.setHeader("Content-Type", "application/json;charset=utf-8");
		httpMessage.setHeader("Accept", "application/json;charset=utf-8");
		httpMessage.setHeader("X-Doctor-Mobilenum", ahi.getUser_name());// 添加用户名
		httpMessage.setHeader("X-Doctor-Token", ahi.getUser_token());// 添加token
	}

	private void showModal() {
		try {
			// Reuses the HttpState already held by ahi and creates and registers one only when
			// none exists. Failures while showing it are logged and ignored.
			if (ahi != null && show_progressbar) {
				HttpState httpState = ahi.getHttpState();
				if (httpState == null) {
					httpState = new HttpState(ahi.getCurrentActivity());
					ahi.AddHttpState(httpState);
				}
				httpState.show();
			}
		} catch (Exception e) {
			if (Log.E) {
				Log.e("HttpTask showModal", e.toString());
			}
		}
	}

	private void hideModal() {
		if (ahi != null && show_progressbar) {
			HttpState httpState = ahi.getHttpState();
			if (httpState != null) {
				// ahi drops its HttpState only when remove() returns true.
				if (httpState.remove()) {
					ahi.RemoveHttpState();
				}
			}
		}
	}

	public void executes(HttpSetting httpSetting) {
		// Above API level 10 the task runs on the thread pool executor, so several tasks can run
		// at once instead of queuing on the serial default executor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpSetting);
		} else {
			execute(httpSetting);
		}
	}

	/**
	 * 设置进度条的显示与否
	 * 
	 * @param show_progressbar
	 */
	public void setShow_progressbar(boolean show_progressbar) {
		this.show_progressbar = show_progressbar;
	}
}
