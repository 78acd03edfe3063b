/*
 * Shows a case image from ImageCache when it is there; otherwise it starts a LoadCaseImageTask for
 * the requested size (full, middle or thumb). Paths being loaded are recorded in a static map
 * shared by all instances, and the task's onEnd override removes its entry. showBigCaseImage
 * returns something to display at once, trying the full image, then middle, then thumb, then a
 * placeholder, and starts a full-size load when none is in progress. Each instance owns one task,
 * which stop cancels.
 */
package com.garlalin.doctor.tool;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.task.LoadCaseImageTask;

import java.util.concurrent.ConcurrentHashMap;

public class CaseImageLoader {

	private LoadCaseImageTask case_img_task;
	/**
	 * Each key maps to itself, so contains, which checks values, gives the same answer as a key
	 * lookup.
	 */
	private static ConcurrentHashMap<String, String> sDownloadingSet = new ConcurrentHashMap<String, String>();
    private ImageView image = null;
	private BaseActivity context;
	private CaseImgInfo img;
	private ProgressDialog pd;

	public CaseImageLoader(BaseActivity context, ImageView image, CaseImgInfo img) {
		this.context = context;
		this.img = img;
		this.image = image;
		// onEnd removes whatever string the task passes from the shared in-progress map.
		case_img_task = new LoadCaseImageTask(this.context, this.image, this.img) {
			public void onEnd(String params) {
				sDownloadingSet.remove(params);
			}
		};
	}
	
	public CaseImageLoader(BaseActivity context, ImageView image, CaseImgInfo img, ProgressDialog pd) {
		this.context = context;
		this.img = img;
		this.image = image;
		this.pd = pd;
		case_img_task = new LoadCaseImageTask(this.context, this.image, this.img, this.pd) {
			public void onEnd(String params) {
				sDownloadingSet.remove(params);
			}
		};
	}

	public void showCaseImage(String type) {
        Bitmap cache_bitmap = null;
		if (img != null) {
           if ("full".equals(type)) {
			   cache_bitmap = ImageCache.getBitmap(this.img.getLocal_file());
				if (cache_bitmap != null) {
					image.setImageBitmap(cache_bitmap);
					return;
			    }
				// Only the full-size branch skips loading when the path is already in progress;
				// the middle and thumb branches always record it and start the task.
				if (sDownloadingSet.contains(this.img.getLocal_file())) return;				
				sDownloadingSet.put(this.img.getLocal_file(), this.img.getLocal_file());	
            } else if ("middle".equals(type)) {
				cache_bitmap = ImageCache.getBitmap(this.img.getLocal_middle());
				if (cache_bitmap != null) {
					image.setImageBitmap(cache_bitmap);
				    return;
			    }			
				sDownloadingSet.put(this.img.getLocal_middle(), this.img.getLocal_middle());
            } else {
				cache_bitmap = ImageCache.getBitmap(this.img.getLocal_thumb());
				if (cache_bitmap != null) {
					image.setImageBitmap(cache_bitmap);
				    return;
			    }			
				sDownloadingSet.put(this.img.getLocal_thumb(), this.img.getLocal_thumb());
			}
			case_img_task.executes(type);
		} else {
			// A missing CaseImgInfo shows the placeholder drawable and starts nothing.
			image.setImageResource(R.drawable.no_img);
		}
	}
	
	/**
	 * 当点击图片时，显示图片放大图。
	 */
	public Bitmap showBigCaseImage() {		
		Bitmap chache_bitmap = null;
		Bitmap bitmap = null;
	
		if (img != null) {
			chache_bitmap = ImageCache.getBitmap(this.img.getLocal_file());
			if (chache_bitmap == null) {	
				// While a full-size load is running, the method returns the middle image, then the
				// thumb, then the placeholder, without starting another task.
				if (sDownloadingSet.contains(this.img.getLocal_file())) {
					chache_bitmap = ImageCache.getBitmap(this.img.getLocal_middle());
					if (chache_bitmap == null) {
						chache_bitmap = ImageCache.getBitmap(this.img.getLocal_thumb());
						if (chache_bitmap == null) {
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);	
						} else {
							 bitmap = chache_bitmap;
						}
				    } else {
					    bitmap = chache_bitmap;
				    }
				} else {
					sDownloadingSet.put(this.img.getLocal_file(), this.img.getLocal_file());					
				    // Starts the full-size load and immediately returns the best smaller image for
				    // display in the meantime.
				    case_img_task.executes("full");
				    chache_bitmap = ImageCache.getBitmap(this.img.getLocal_middle());
					if (chache_bitmap == null) {
						chache_bitmap = ImageCache.getBitmap(this.img.getLocal_thumb());
						if (chache_bitmap == null) {
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);	
						} else {
							bitmap = chache_bitmap;
						}
					} else {
					    bitmap = chache_bitmap;
					}
				}		   
			} else {
			    bitmap = chache_bitmap;
			}
		} else {		
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_img);		
		}	
        return bitmap;
	}

	public void stop() {
		// Cancels with interruption only if the task has not already finished.
		if (case_img_task != null && case_img_task.getStatus() != AsyncTask.Status.FINISHED) {
			case_img_task.cancel(true);
		}
	}

}
