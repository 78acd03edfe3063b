/*
 * Lists post notifications in rows built in code: a round actor avatar, a column of name, text and
 * time, and an optional post image on the right. setData and addData refill or extend one final
 * list and then redraw. getView binds each DynamicMessage, loading both images through one
 * ImageLoader.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DynamicMessage;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notifications about the doctor's posts: who acted, the comment text (or, without one, a like),
 * when (created_at is in seconds), and the post's image when it has one.
 */
public class DynamicMessageAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	/**
	 * Changed only in place by clear and addAll; getPositionItem and getItem read from it.
	 */
	private final List<DynamicMessage> data = new ArrayList<DynamicMessage>();

	public DynamicMessageAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	/**
	 * Replaces the rows; null empties them.
	 */
	public void setData(List<DynamicMessage> list) {
		data.clear();
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends a page.
	 */
	public void addData(List<DynamicMessage> list) {
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	public DynamicMessage getPositionItem(int position) {
		return data.get(position);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Converts dp to pixels, rounded: at density 2, dp(56) is 112 + 0.5, cut to 112.
	 */
	private int dp(int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Builds a fresh styled TextView; it is called only while a new row is being created.
	 */
	private TextView text(int sp, int color) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(color);
		return tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(15), dp(10), dp(15), dp(10));
			holder.avatar = new CircularImage(context);
			row.addView(holder.avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(dp(10), 0, dp(10), 0);
			holder.name = text(15, Color.rgb(0x5B, 0x68, 0xC2));
			holder.content = text(15, Color.rgb(0x33, 0x33, 0x33));
			holder.time = text(12, Color.GRAY);
			texts.addView(holder.name);
			texts.addView(holder.content);
			texts.addView(holder.time);
			// Zero width with weight 1 lets the text column take the space left between the avatar
			// and the image.
			row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			holder.image = new ImageView(context);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(holder.image, new LinearLayout.LayoutParams(dp(56), dp(56)));
			convertView = row;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DynamicMessage item = data.get(position);
		imageLoader.displayImage(holder.avatar, item.getActor_thumburl(), null, R.drawable.default_user_photo);
		holder.name.setText(item.getActor_name());
		// Without a comment, the row shows a fixed like message in its place.
		if (!StringUtils.isEmpty(item.getComment())) {
			holder.content.setText(item.getComment());
		} else {
			holder.content.setText("赞了你的动态");
		}
		// created_at is in seconds and Date takes milliseconds, so 1,000 s becomes 1,000,000 ms.
		// The pattern prints month and day, then hour and minute, in the device's default time
		// zone, for example 03月05日 14:07.
		holder.time.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(item.getCreated_at() * 1000)));
		if (!StringUtils.isEmpty(item.getImage())) {
			// Visibility is set in both branches because a recycled row may have been hidden or
			// shown for an earlier message.
			holder.image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(holder.image, item.getImage(), null, R.drawable.no_img);
		} else {
			// GONE gives the image's width back to the text column.
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		CircularImage avatar;
		TextView name;
		TextView content;
		TextView time;
		ImageView image;
	}
}
