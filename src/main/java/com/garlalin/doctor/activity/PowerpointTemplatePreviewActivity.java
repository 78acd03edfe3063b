/*
 * Shows the slides of one template that arrives as the parcelable extra "temp_info". A horizontal
 * thumbnail strip lists the sheets, and the chosen sheet's image is shown large in an
 * ImageSwitcher that fades between images. init reads the extra, sets the title buttons, then runs
 * initView, initData and initController in that order. initData builds the gallery adapter and the
 * sheet count, which initController then hands to the strip and uses in the "n/count" label. The
 * right title button opens VideoFormActivity to create a new item from this template's id.
 */
package com.garlalin.doctor.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.TemplateGalleryAdapter;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.bean.PowerpointTemplatePreviewInfo;
import com.garlalin.doctor.tool.ImageControlHelp;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.scrollerproxy.MyHorizontalScrollView;

import java.util.List;

public class PowerpointTemplatePreviewActivity extends BaseActivity implements ViewSwitcher.ViewFactory {
	/** 展示图片的容器 */
	private ImageSwitcher mSwitcher;
	private List<PowerpointTemplateInfo> infos;
	private PowerpointTemplatePreviewInfo previewInfo;
	/**
	 * Number of sheets used in the "n/count" label. It stays 0 when the template has no sheets.
	 */
	private int count = 0;
	// ppt页数
	private TextView ppt_index;
	MyHorizontalScrollView horizontalScrollView;
	// 画廊适配类
	private TemplateGalleryAdapter tempGaller;
	private ImageControlHelp imageControlHelp;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.powerpoint_template_preview_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		initExtra();
		if (previewInfo != null) {
			setTitleText(previewInfo.getName());
		} else {
			setTitleText("泰和模板");
		}
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Passes the template id as "temp_id" and isNewCreate=true, and adds "name" only when the
		// template has a non-empty name.
		setTitleBtnRight(R.string.new_, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("temp_id", previewInfo.getId());
				bundle.putBoolean("isNewCreate", true);
				if (previewInfo != null && !StringUtils.isEmpty(previewInfo.getName())) {
					bundle.putString("name", previewInfo.getName());
				}
				setIntent(VideoFormActivity.class, bundle);
			}
		});
		initView();
		initData();
		initController();
	}

	private void initController() {
		horizontalScrollView.setCurrentImageChangeListener(new MyHorizontalScrollView.CurrentImageChangeListener() {
			@Override
			public void onCurrentImgChanged(int position, View viewIndicator) {
				// Falls back to the no_img drawable when the sheet has no loadable image. For
				// position 2 of 5 sheets the label reads "3/5".
				imageControlHelp.showImageOrDefault(mSwitcher, infos.get(position).getImage(), R.drawable.no_img);
				// Only the scroll listener records the position through setPrePos; the click
				// listener below does not.
				horizontalScrollView.setPrePos(position);
				ppt_index.setText((position + 1) + "/" + count);
				viewIndicator.setBackgroundColor(Color.parseColor("#FF5B68C2"));
			}
		});

		// 设置点击监听
		horizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
			@Override
			public void onClick(View view, int pos) {
				imageControlHelp.showImageOrDefault(mSwitcher, infos.get(pos).getImage(), R.drawable.no_img);
				ppt_index.setText((pos + 1) + "/" + count);
				view.setBackgroundColor(Color.parseColor("#FF5B68C2"));
			}
		});
		// 初始化适配类
		horizontalScrollView.initDatas(tempGaller);
	}

	private void initExtra() {
		previewInfo = getIntent().getParcelableExtra("temp_info");
	}

	private void initView() {
		mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		// The switcher calls makeView to build the image views it switches between, so the factory
		// must be set before any image is shown.
		mSwitcher.setFactory(this);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		ppt_index = (TextView) findViewById(R.id.ppt_index);
		horizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.horizontal_scrollview);
		imageControlHelp = new ImageControlHelp(getCurrentActivity());
	}

	@Override
	public View makeView() {
		// Each child view fills the switcher and scales the image to fit, centred on a black
		// background.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}

	private void initData() {
		// infos is null when no template was passed. The adapter is still created so
		// initController always has one, but it gets data only when there is at least one sheet.
		infos = previewInfo != null ? previewInfo.getSheets() : null;
		tempGaller = new TemplateGalleryAdapter(getCurrentActivity());
		if (infos != null && infos.size() > 0) {
			tempGaller.setData(infos);
			count = infos.size();
		}

	}


}
