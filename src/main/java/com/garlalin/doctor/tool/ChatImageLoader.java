/*
 * Returns a bitmap for a chat image body at once while the full image loads in the background. It
 * first tries cached bitmaps for the local path and for the path derived from the remote URL. If
 * neither is cached, it decodes an existing file with LoadLocalBigImgTask at 640x960; failing
 * that, it downloads the remote URL through the Hyphenate HttpFileManager on a new thread,
 * returning the cached thumbnail or a placeholder meanwhile. A static map shared across instances
 * holds remote URLs being downloaded, so a repeated request returns the placeholder instead of
 * starting another download. The download callbacks remove the entry on success or error and
 * update the PhotoView on the UI thread.
 */
package com.garlalin.doctor.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.cloud.CloudOperationCallback;
import com.hyphenate.cloud.HttpFileManager;
import com.hyphenate.util.ImageUtils;
import com.hyphenate.util.PathUtil;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.task.LoadLocalBigImgTask;
import com.garlalin.doctor.view.photoview.PhotoView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatImageLoader {

	/**
	 * Keys equal their values, so contains, which checks values, matches the URL keys.
	 */
	private static ConcurrentHashMap<String, String> sDownloadingSet = new ConcurrentHashMap<String, String>();
    private PhotoView image = null;
	private BaseActivity context;
	private EMImageMessageBody body;

	public ChatImageLoader(BaseActivity context, PhotoView image, EMImageMessageBody body) {
		this.context = context;
		this.body = body;
		this.image = image;
	}

	/**
	 * 在聊天窗口点击图片时调用加载图片。
	 */
	public Bitmap showBigChatImage() {
		Bitmap chache_bitmap = null;
		Bitmap bitmap = null;
		String localPath = null;
		String downloadPath = null;
		// With no message body there is nothing to load, so the placeholder is returned directly.
		if (body == null) {				
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);
			return bitmap;
		}
		localPath = body.getLocalUrl();
		// downloadPath is where downloadImage would save the remote file; it is null only when the
		// body has no remote URL.
		downloadPath = body.getRemoteUrl() == null ? null : getLocalFilePath(body.getRemoteUrl());
		if (localPath == null && downloadPath == null) {
			String remoteUrl = body.getRemoteUrl();
			String secretKey = body.getSecret();
			// Without a remote URL the cached thumbnail is the best available image, and the
			// placeholder stands in when it is absent too.
			if (remoteUrl == null) {
				if (body.getThumbnailUrl() != null) {	
					chache_bitmap = ImageCache.getBitmap(body.getThumbnailUrl());
					if (chache_bitmap == null) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
					} else {
						bitmap = chache_bitmap;
					}	
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
				}
				return bitmap;
			}
			Map<String, String> maps = new HashMap<String, String>();
			// The body's secret, when present, is sent as the share-secret request header.
			if (!TextUtils.isEmpty(secretKey)) {
				maps.put("share-secret", secretKey);
			}
			// A URL already downloading returns the placeholder, so a repeated tap starts no
			// second download.
			if (sDownloadingSet.contains(remoteUrl)) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);
			} else {
				sDownloadingSet.put(remoteUrl, remoteUrl);
				this.downloadImage(remoteUrl, maps);
				if (body.getThumbnailUrl() != null) {	
					chache_bitmap = ImageCache.getBitmap(body.getThumbnailUrl());
					if (chache_bitmap == null) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
					} else {
						bitmap = chache_bitmap;
					}	
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
				}
			}
		} else {
			chache_bitmap = ImageCache.getBitmap(localPath);
			Bitmap cache_bitmap2 = ImageCache.getBitmap(downloadPath);		
			// The local-path bitmap wins over the downloaded-path bitmap when both are cached.
			if (chache_bitmap != null) {
				bitmap = chache_bitmap;
			} else if (cache_bitmap2 != null) {
				bitmap = cache_bitmap2;
			} else {	
				LoadLocalBigImgTask task = null;
				// An existing file is decoded in the background, bounded to 640x960, by a task
				// that receives the PhotoView; the caller gets the placeholder for now.
				if (localPath != null && new File(localPath).exists()) {
					task = new LoadLocalBigImgTask(context, localPath, image, null, 640, 960);
				    // executeOnExecutor needs API 11, so older devices use execute.
				    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        } else {
						task.execute();
			        }
			        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);	
				} else if (downloadPath != null && new File(downloadPath).exists()) {
					task = new LoadLocalBigImgTask(context, downloadPath, image, null, 640, 960);
				    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    } else {
						task.execute();
				    }
				    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
				} else {
					// Neither file exists on disk, so the image is fetched again from the remote
					// URL with the same thumbnail fallback as above.
					String remoteUrl = body.getRemoteUrl();
					String secretKey = body.getSecret();
					if (remoteUrl == null) {
						if (body.getThumbnailUrl() != null) {	
							chache_bitmap = ImageCache.getBitmap(body.getThumbnailUrl());
							if (chache_bitmap == null) {
								bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
							} else {
								bitmap = chache_bitmap;
							}	
						} else {
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
					    }    
						return bitmap;
					}
					Map<String, String> maps = new HashMap<String, String>();
					if (!TextUtils.isEmpty(secretKey)) {
						maps.put("share-secret", secretKey);
					}
					
					if (sDownloadingSet.contains(remoteUrl)) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);
					} else {
						sDownloadingSet.put(remoteUrl, remoteUrl);
						this.downloadImage(remoteUrl, maps);
						if (body.getThumbnailUrl() != null) {	
							chache_bitmap = ImageCache.getBitmap(body.getThumbnailUrl());
							if (chache_bitmap == null) {
								bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
							} else {
								bitmap = chache_bitmap;
							}	
						} else {
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
						}
					}	
				}	
			}
		}
        return bitmap;
	}

    /**
     * When StringUtils.isEmpty reports the URL empty, the view gets the placeholder. Otherwise the
     * file is saved to getLocalFilePath(remoteUrl) on a new thread, and the callback publishes the
     * result on the UI thread.
     */
    private void downloadImage(final String remoteUrl, final Map<String, String> headers) {
		if (StringUtils.isEmpty(remoteUrl)) {
			image.setImageResource(R.drawable.no_img);			
		} else {
			final String localFilePath = getLocalFilePath(remoteUrl);
		
			final HttpFileManager httpFileMgr = new HttpFileManager(context, null);
			CloudOperationCallback callback = new CloudOperationCallback() {

				public void onSuccess(String resultMsg) {
					
					context.runOnUiThread(new Runnable() {

						public void run() {
							// The downloaded file is decoded scaled to the screen's pixel size,
							// then cached under its local path so later calls find it through
							// downloadPath.
							DisplayMetrics metrics = new DisplayMetrics();
							context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
							int screen_width = metrics.widthPixels;// 获取图片显示宽度;
							int screen_height = metrics.heightPixels;// 获取图片显示高度;
							Bitmap bitmap = ImageUtils.decodeScaleImage(localFilePath, screen_width, screen_height);

							if (bitmap == null) {
								// 更改为错误显示的图片
								image.setImageResource(R.drawable.no_img);
							} else {
								image.setImageBitmap(bitmap);
								ImageCache.putBitmap(localFilePath, bitmap);
							}
							// Removing the URL only after decoding keeps repeated requests from
							// starting a duplicate download while the image is still being
							// prepared.
							sDownloadingSet.remove(remoteUrl);
						}
					});

				}

				// A failed transfer deletes any partial file so a later call does not decode it,
				// then frees the URL for retry.
				public void onError(String error) {
					Log.e("###", "offline file transfer error:" + error);
					File file = new File(localFilePath);
					if (file.exists() && file.isFile()) {
						file.delete();
					}
					sDownloadingSet.remove(remoteUrl);
					context.runOnUiThread(new Runnable() {

						public void run() {
							image.setImageResource(R.drawable.no_img);
						}
					});
				}

				public void onProgress(int progress) {

				}
			};
			
			new Thread(new Runnable() {

				public void run() {      					
					httpFileMgr.downloadFile(remoteUrl, localFilePath, headers,callback);
				}
			}).start();
		}
	}
	
	/**
	 * Keeps only the text after the last '/', e.g. "files/chat/abc.jpg" becomes the image
	 * directory plus "/abc.jpg"; a URL without '/' is appended whole, and remoteUrl must not be
	 * null.
	 */
	public String getLocalFilePath(String remoteUrl) {
		String localPath;
		if (remoteUrl.contains("/"))
			localPath = PathUtil.getInstance().getImagePath() + "/" + remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1, remoteUrl.length());
		else 
			localPath = PathUtil.getInstance().getImagePath() + "/" + remoteUrl;
		return localPath;
	}

	public void stop() {
		
	}

}
