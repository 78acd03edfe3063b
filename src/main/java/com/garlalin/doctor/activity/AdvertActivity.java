/*
 * Shows a full-screen splash advert built from the stored adverts of the current user. The images
 * cycle in a ViewFlipper with fade transitions, and the screen finishes after their combined
 * duration. initView builds the flipper and sums the durations into time before init starts a
 * once-a-second countdown on the main looper that updates the skip label. Tapping the label
 * cancels the countdown and closes the screen early.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.tool.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 闪屏广告
 *
 */
public class AdvertActivity extends BaseActivity{
	
	private TextView ad_time;
	private ViewFlipper viewFilpper;
	
	/**
	 * Seconds remaining: the sum of every advert's duration, decremented on each tick.
	 */
	private int time = 0;
	/**
	 * Seconds each image stays on screen: the total divided by the number of adverts when there is
	 * more than one.
	 */
	private float onceTime = 0;
	private DecimalFormat df;
	private Handler handler;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.advert_layout);
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		initView();		
		initData();
		
		handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The decrement happens before display, so a total of 5 shows 05 at start, then 04
				// after one second, and the screen finishes when it reaches 0.
				time--;
				String dfTime = df.format(time);
				ad_time.setText("跳过" + dfTime);
				if(time <= 0){
					viewFilpper.stopFlipping();
					finish();
					return;
				}
				// The runnable reschedules itself, giving one tick per second until time reaches
				// zero.
				handler.postDelayed(this, 1000);
			}
		};
		handler.postDelayed(runnable, 1000);
		
		this.ad_time.setText("跳过" + df.format(time));
	}

	private void initData(){
		df = new DecimalFormat("00");
	}
	
	private void initView(){
		ad_time = (TextView)findViewById(R.id.ad_time);
		ad_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pending ticks are cleared so the runnable cannot call finish again after the
				// early close.
				handler.removeCallbacksAndMessages(null);
				finish();
			}
		});
		viewFilpper = (ViewFlipper)findViewById(R.id.viewFlipper);
		
		AdvertInfo info = new AdvertInfo();
		info.setType("cycle_splash_ad");
		info.setUser_id(getUser_id());
		List<AdvertInfo> infos = AdvertDBHelper.query(this, info);
		
		for (int i = 0; i < infos.size(); i++) {
			viewFilpper.addView(getImageView(infos.get(i).getImage_url()));
			this.time += infos.get(i).getDuration();
		}
		
		// Two adverts of 3 and 5 seconds give time 8 and onceTime 4, so each fade lasts 2000 ms
		// and the flip interval is 4000 ms.
		if(infos.size() > 1)
			this.onceTime = this.time / infos.size();
		else
			this.onceTime = this.time;
		
		// 设置动画播放速度
		AccelerateInterpolator  accAlpha = new AccelerateInterpolator();

		// 进入动画
		AlphaAnimation inAlpha = new AlphaAnimation(0.0f, 1.0f);// 从完全透明到完全不透明
		// Each fade lasts half of the per-image time.
		inAlpha.setDuration((int)(onceTime/2 * 1000));
		inAlpha.setInterpolator(accAlpha);
		
		// 出去动画
		AlphaAnimation outAlpha = new AlphaAnimation(1.0f, 0.0f);// 从完全不透明到完全透明
		outAlpha.setDuration((int)(onceTime/2 * 1000));
		outAlpha.setInterpolator(accAlpha);
		
		// 设置ViewFlipper切入切出动画
		viewFilpper.setInAnimation(inAlpha);
		viewFilpper.setOutAnimation(outAlpha);
		viewFilpper.setFlipInterval((int)onceTime * 1000); 
		// 执行自动轮翻
		viewFilpper.startFlipping();
	}
	
	private ImageView getImageView(String path){
		ImageView image = new ImageView(this);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		
		ImageLoader imageLoader = new ImageLoader(this);
		// The splash drawable is passed as the image's default resource.
		imageLoader.displayImage(image, path, null, R.drawable.splash);
		return image;
	}
}
