package com.garlalin.doctor.http;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.cache.JsonCache;
import com.garlalin.doctor.config.ConstFileProp;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.Md5Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs one request of any method (HttpSetting.http_type) and hands the whole response JSON to
 * onEnd. The progress modal, the headers, executes and the 2001/101/102 handling are
 * HttpBigDataTask's.
 */
public abstract class HttpTask extends HttpBigDataTask {

	private ActivityHandlerInterface ahi;

	public HttpTask(ActivityHandlerInterface ahi) {
		super(ahi);
		this.ahi = ahi;
	}

	@Override
	protected HttpResult doInBackground(HttpSetting... params) {
		HttpSetting httpSetting = params[0];
		HttpResult httpResult = new HttpResult(ahi.getCurrentActivity());
		httpResult.setType(httpSetting.getType());
		// The setting itself keeps its url, so running it again gives the same address.
		String url = httpSetting.getUrl();
		if (httpSetting.getFunctionId() != null) {
			url = url + httpSetting.getFunctionId();
		}
		String cacheKey = httpSetting.getJsonParams() == null ? url : url + httpSetting.getJsonParams();
		JSONObjectProxy json = readCache(httpSetting, cacheKey);
		if (json == null) {
			try {
				json = request(httpSetting, url);
			} catch (IllegalArgumentException e) {
				// An address that is no URI: no request, so onPostExecute reports error 101.
				if (Log.E) {
					Log.e("HttpTask url", e.toString());
				}
			}
			writeCache(httpSetting, cacheKey, json);
		}
		httpResult.setJsonObject(json);
		return httpResult;
	}

	/**
	 * Only for HttpBigDataTask's GET; this task gives the whole JSON to onEnd instead.
	 */
	@Override
	public void onDataBase(JSONObjectProxy jsonObject) {
	}

	public abstract void onProgress(int progress, int max);

	private JSONObjectProxy request(HttpSetting httpSetting, String url) {
		String address = HttpSetting.toServerUrl(url);
		HttpRequestBase request;
		switch (httpSetting.getHttp_type()) {
		case 2:
			HttpPost post = new HttpPost(address);
			if (httpSetting.getJsonParams() != null) {
				post.setEntity(new StringEntity(httpSetting.getJsonParams(), "UTF-8"));
			}
			request = post;
			break;
		case 3:
			HttpPut put = new HttpPut(address);
			if (httpSetting.getJsonParams() != null) {
				put.setEntity(new StringEntity(httpSetting.getJsonParams(), "UTF-8"));
			}
			request = put;
			break;
		case 4:
			request = new HttpDelete(address);
			break;
		default:
			request = new HttpGet(address);
			break;
		}
		setClientHttpHead(request);

		BasicHttpParams connec_Params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connec_Params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(connec_Params, 60 * 1000);
		HttpConnectionParams.setSocketBufferSize(connec_Params, 8192);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(connec_Params);
		// Requests that were not sent in full are tried again, up to ATTEMPTS times.
		mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(ConstHttpProp.ATTEMPTS, false));
		try {
			HttpResponse res = mHttpClient.execute(request);
			// The body is read whatever the status, so the server's success code reaches onEnd.
			HttpEntity entity = res.getEntity();
			return entity == null ? null : parse(EntityUtils.toString(entity, "UTF-8"));
		} catch (IOException e) {
			if (Log.E) {
				Log.e("HttpTask request", e.toString());
			}
		} catch (JSONException e) {
			if (Log.E) {
				Log.e("HttpTask jsonContent", e.toString());
			}
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Anything before the first '{' is dropped; without a '{' there is no JSON.
	 */
	static JSONObjectProxy parse(String body) throws JSONException {
		String result = body.trim();
		if (result.indexOf('{') < 0) {
			return null;
		}
		result = result.substring(result.indexOf('{'));
		return new JSONObjectProxy((JSONObject) new JSONTokener(result).nextValue());
	}

	/**
	 * CACHE_MODE_ONLY_CACHE: the answer kept in memory; CACHE_MODE_AUTO with a cache time: the
	 * answer kept in a file, while it is younger than that time. Else none.
	 */
	private JSONObjectProxy readCache(HttpSetting httpSetting, String key) {
		if (httpSetting.getCacheMode() == ConstHttpProp.CACHE_MODE_ONLY_CACHE) {
			return JsonCache.getJson(key);
		}
		File file = cacheFile(httpSetting, key);
		if (file == null || !file.exists()) {
			return null;
		}
		if (file.lastModified() + httpSetting.getLocalFileCacheTime() < System.currentTimeMillis()) {
			file.delete();
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] bytes = new byte[(int) file.length()];
				int read = 0;
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				return parse(new String(bytes, 0, read, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Keeps only answers with success 0, so an error is never served from the cache.
	 */
	private void writeCache(HttpSetting httpSetting, String key, JSONObjectProxy json) {
		Integer success = json == null ? null : json.getIntOrNull("success");
		if (success == null || success != 0) {
			return;
		}
		if (httpSetting.getCacheMode() == ConstHttpProp.CACHE_MODE_ONLY_CACHE) {
			JsonCache.putJson(key, json);
			return;
		}
		File file = cacheFile(httpSetting, key);
		if (file == null) {
			return;
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			if (Log.E) {
				Log.e("HttpTask writeCache", e.toString());
			}
		}
	}

	private File cacheFile(HttpSetting httpSetting, String key) {
		if (httpSetting.getCacheMode() != ConstHttpProp.CACHE_MODE_AUTO || httpSetting.getLocalFileCacheTime() <= 0) {
			return null;
		}
		File dir = new File(ahi.getCurrentActivity().getCacheDir(), ConstFileProp.JSON_CHILD_DIR);
		return new File(dir, Md5Encrypt.md5(key));
	}
}
