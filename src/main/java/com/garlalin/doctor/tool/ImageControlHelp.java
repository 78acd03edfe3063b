/*
 * Loads images into views through three tiers: the in-memory ImageCache keyed by url or path,
 * local files through FileService, and finally the network on a new background thread. A hit in
 * the file or network tier is stored in ImageCache, so later calls for the same key stop at the
 * first tier. Network results reach the view through the shared handler. The showImageOrDefault
 * variants tag the view with its url and can fall back to a drawable resource. returnBitMap is the
 * network step for every asynchronous path, while showLocalImage never goes past the file tier.
 */
package com.garlalin.doctor.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.doctor.bean.ImageInfo;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageControlHelp {
	/**
	 * Handed to FileService for the local file lookups and saves in the instance methods.
	 */
	private Context context;

	public ImageControlHelp(Context context) {
		this.context = context;
	}

	/**
	 * 显示用图片url显示
	 * 
	 * @param imageView
	 * @param image
	 */
	public void showImage(final ImageView imageView, final ImageInfo image) {
		final String url = image.getUrl();// 取图片的路径url
		// A null or blank url returns at once and the view keeps whatever it showed before.
		if (url != null && !url.trim().equals("")) {
			// 从内存中获取
			Bitmap bitmap = ImageCache.getBitmap(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			} else {
				// 如果不在内存缓存中，则在本地文件夹中取
				try {
					// Any exception from the file lookup is only logged and control falls through
					// to the network step, just as when the file is absent.
					Bitmap bitmap2 = FileService.getImage(image, context);
					if (bitmap2 != null) {
						ImageCache.putBitmap(url, bitmap2);
						imageView.setImageBitmap(bitmap2);
						return;
					}
				} catch (Exception e) {
					if(Log.E)Log.e("ImageControlHelp showImage", e.toString());
				}
				// 如果本地文件中也不存在这个图片就去网络获取
				// Network access runs on a new thread per call, with no merging of repeat requests
				// for the same url. The result comes back through the handler because views may
				// only be touched on the UI thread.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs off the UI thread; a null result from a bad url, an I/O error or
						// undecodable data leaves the view unchanged.
						Bitmap bitmap3 = returnBitMap(image);
						if (bitmap3 != null) {
							ImageCache.putBitmap(url, bitmap3);
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(bitmap3);
								}
							});
						}
					}
				});
				thread.start();
				
			}
		}
	}

	/**
	 * 显示用图片url显示
	 *
	 * @param bg
	 * @param url
	 */
	@SuppressLint("NewApi")
	public void showImage(final LinearLayout bg, final String url) {
		if (url != null && !url.trim().equals("")) {
			// 从内存中获取
			Bitmap bitmap = ImageCache.getBitmap(url);
			if (bitmap != null) {
				// Picks setBackground above GINGERBREAD_MR1 and setBackgroundDrawable otherwise;
				// the SuppressLint annotation silences the lint API-level check for this choice.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					bg.setBackground(new BitmapDrawable(bg.getResources(), bitmap));
				} else {
					bg.setBackgroundDrawable(new BitmapDrawable(bg.getResources(), bitmap));
				}
			} else {
				// Wraps the url in an ImageInfo because the file and network steps take an
				// ImageInfo rather than a string.
				ImageInfo image = new ImageInfo(url);
				// 如果不在内存缓存中，则在本地文件夹中取
				try {
					Bitmap bitmap2 = FileService.getImage(image, context);
					if (bitmap2 != null) {
						ImageCache.putBitmap(url, bitmap2);
						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
							bg.setBackground(new BitmapDrawable(bg.getResources(), bitmap2));
						} else {
							bg.setBackgroundDrawable(new BitmapDrawable(bg.getResources(), bitmap2));
						}
						return;
					}
				} catch (Exception e) {
					if(Log.E)Log.e("ImageControlHelp showImage", e.toString());
				}
				// 如果本地文件中也不存在这个图片就去网络获取
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap3 = returnBitMap(image);
						if (bitmap3 != null) {
							ImageCache.putBitmap(url, bitmap3);
							handler.post(new Runnable() {
								@SuppressLint("NewApi")
								@Override
								public void run() {
									if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
										bg.setBackground(new BitmapDrawable(bg.getResources(), bitmap3));
									} else {
										bg.setBackgroundDrawable(new BitmapDrawable(bg.getResources(), bitmap3));
									}
								}
							});
						}
					}
				});
				thread.start();
			}
		}
	}



	/**
	 * 放大缩小图片
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高.
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例.
		// Width and height are scaled separately, so the aspect ratio can change. For example,
		// 200x100 to 100x100 gives 0.5 by 1.0.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数.
		Matrix matrix = new Matrix();
		// createBitmap applies this matrix to the whole source area with filtering on, so the
		// result is about newWidth by newHeight.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片.
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * 备用
	 * 取出用bitmap
	 * 
	 * @param imgUrl
	 *            为需要取出网络图片的链接
	 */
	public Bitmap downloadImageWithUrl(String imgUrl) {
		Bitmap bitmap = null;
		InputStream inStream = null;
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// The whole body is collected in 16 KB reads before decoding, because decodeByteArray
		// needs all the bytes at once.
		byte[] buffer = new byte[1024 * 16];
		try {
			URL url = null;
			url = new URL(imgUrl);
			if (url != null) {
				inStream = url.openStream();
				if (inStream != null) {
					int len;
					while (true) {
						len = inStream.read(buffer);
						if (-1 == len) {
							break;
						}
						outStream.write(buffer, 0, len);
					}
					// BitmapFactory returns null when the bytes are not a decodable image, so a
					// completed download can still yield null.
					bitmap = BitmapFactory.decodeByteArray(
							outStream.toByteArray(), 0, outStream.size());
					inStream.close();
					outStream.close();
				}
			}
		} catch (Exception e) {
			// Any failure closes both streams, ignores errors from closing, and returns whatever
			// bitmap was already decoded, usually null.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e1) {
			}
			Log.e("ImageControlHelp.downloadImageWithUrl", e.toString());
		}
		return bitmap;
	}

	/**
	 * 用图片显示或使用默认图显示
	 * 
	 * @param imageView
	 * @param url
	 * @param resId
	 */
	public void showImageOrDefault(final ImageSwitcher imageView,
			final String url, final int resId) {
		if (url != null && !url.trim().equals("")) {
			// 从内存中获取
			Bitmap bitmap = ImageCache.getBitmap(url);
			Drawable draw = new BitmapDrawable(bitmap);
			if (bitmap != null) {
				imageView.setTag(url);
				imageView.setImageDrawable(draw);
				return;
			} else {
				// The tag is set before any asynchronous work so the posted callbacks can tell
				// whether the view still wants this url.
				imageView.setTag(url);
				ImageInfo image = new ImageInfo(url);
				try {
					Bitmap bitmap2 = FileService.getImage(image, context);
					if (bitmap2 != null) {
						ImageCache.putBitmap(url, bitmap2);
						imageView.setImageDrawable(new BitmapDrawable(bitmap2));
						return;
					}
				} catch (Exception e) {
					if(Log.E)Log.e("ImageControlHelp showImage", e.toString());
				}

				// 如果本地文件中也不存在这个图片就去网络获取
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap3 = returnBitMap(image);
						if (bitmap3 != null) {
							ImageCache.putBitmap(url, bitmap3);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Same rule as the ImageView variant: a result for a url the
									// view no longer carries is dropped.
									if (imageView.getTag() != null
											&& imageView.getTag().equals(
													url)) {
										imageView.setImageDrawable(new BitmapDrawable(bitmap3));
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The default is shown only when resId is positive and the tag
									// still matches; url is non-null here, so equals also handles
									// a null tag.
									if (resId > 0 && url.equals(imageView.getTag())) {
										imageView.setImageResource(resId);
									}
								}
							});
						}
					}

				});
				thread.start();
			}
		} else {
			// A null or blank url shows the default right away, and a resId of zero or less leaves
			// the view unchanged.
			if (resId > 0) {
				imageView.setImageResource(resId);
			}
		}
	}

	/**
	 * A Handler built with no arguments posts to the Looper of the thread that constructs this
	 * helper, so posted view updates run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * 用图片显示或使用默认图显示
	 * 
	 * @param imageView
	 * @param url
	 * @param resId
	 */
	public void showImageOrDefault(final ImageView imageView, final String url,
			final int resId) {
		if (url != null && !url.trim().equals("")) {
			// 从内存中获取
			Bitmap bitmap = ImageCache.getBitmap(url);
			if (bitmap != null) {
				imageView.setTag(url);
				imageView.setImageBitmap(bitmap);
				return;
			} else {
				imageView.setTag(url);
				ImageInfo image = new ImageInfo(url);
				try {
					Bitmap bitmap2 = FileService.getImage(image, context);
					if (bitmap2 != null) {
						ImageCache.putBitmap(url, bitmap2);
						imageView.setImageBitmap(bitmap2);
						return;
					}
				} catch (Exception e) {
					if(Log.E)Log.e("ImageControlHelp showImage", e.toString());
				}

				// 如果本地文件中也不存在这个图片就去网络获取
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap3 = returnBitMap(image);
						if (bitmap3 != null) {
							ImageCache.putBitmap(url, bitmap3);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// If the view has been given another url meanwhile, this
									// result is not shown and the view is left as it is.
									if (imageView.getTag() != null
											&& imageView.getTag().equals(
													url)) {
										imageView.setImageBitmap(bitmap3);
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (resId > 0 && url.equals(imageView.getTag())) {
										imageView.setImageResource(resId);
									}
								}
							});
						}
					}

				});
				thread.start();
			}
		} else {
			if (resId > 0) {
				imageView.setImageResource(resId);
			}
		}
	}

	/**
	 * 显示本地图片
	 * 
	 * @param imageView
	 * @param file_path
	 */
	public static void showLocalImage(final ImageView imageView,
			String file_path, Context c) {
		// Static and local-only: the file path serves as the cache key, and a miss in both tiers
		// leaves the view unchanged.
		if (file_path != null && !file_path.trim().equals("")) {
			// 从内存中获取
			Bitmap bitmap = ImageCache.getBitmap(file_path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			} else {
				// 如果不在内存缓存中，则在本地文件夹中取
				try {
					// Uses the path-based FileService overload, so no ImageInfo or Context is
					// involved.
					Bitmap bitmap2 = FileService.getImage(file_path);
					if (bitmap2 != null) {
						ImageCache.putBitmap(file_path, bitmap2);
						imageView.setImageBitmap(bitmap2);
					}
				} catch (Exception e) {
					if(Log.E)Log.e("ImageControlHelp showLocalImage", e.toString());
				}
			}
		}
	}

	/**
	 * 网络获得图片
	 * 
	 * @param image
	 * @return
	 */
	public Bitmap returnBitMap(ImageInfo image) {
		image.getUrl();
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			// A malformed url yields null before any connection is opened.
			myFileUrl = new URL(image.getUrl());
		} catch (MalformedURLException e) {
			return null;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// 如果外部储存可用
			if (FileService.externalMemoryAvailable()) {
				FileService.saveImage(image, is, context);
				bitmap = FileService.getImage(image, context);
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}
}
