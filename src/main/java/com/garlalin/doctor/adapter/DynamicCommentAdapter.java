/*
 * Renders comments with the author's avatar, name, formatted time and text. A reply is prefixed
 * with the replied-to name, highlighted and clickable, and a click opens PersonalDetailActivity
 * for that user. Tapping the text passes the row position to a CallBack registered through
 * setCallBack. Tapping the avatar opens the author's detail screen for a result, with request code
 * 55. setData replaces the list, addData(List) appends, and addData(DynamicComment) inserts at the
 * top; all of them ignore null input.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.PersonalDetailActivity;
import com.garlalin.doctor.bean.DynamicComment;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.NoLineCllikcSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamicCommentAdapter extends BaseAdapter {

	public List<DynamicComment> data;// 共享数据
	private LayoutInflater inflater;
	private CallBack editCallBack;
	private Context context;
	private int doctor_id;

	public DynamicCommentAdapter(Context context, int doctor_id) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<DynamicComment>();
		this.doctor_id = doctor_id;
	}

	@Override
	public int getCount() {

		// Returns 0 rather than throwing if the list is ever null.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		// Returns null for out-of-range positions instead of throwing; with 3 items, position 3 or
		// -1 gives null.
		if (data != null && position >= 0 && position <= data.size() - 1) {
			return data.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Clears before copying, so a null or empty argument leaves the adapter empty but still
	 * triggers a redraw.
	 */
	public void setData(List<DynamicComment> data) {
		if (this.data == null)
			this.data = new ArrayList<DynamicComment>();
		else
			this.data.clear();
		if (data != null && data.size() > 0) {
			this.data.addAll(data);
		}
		notifyDataSetChanged();

	}

	public void addData(List<DynamicComment> data) {
		if (this.data == null)
			this.data = new ArrayList<DynamicComment>();
		if (data != null && data.size() > 0) {
			this.data.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Inserts at index 0 so a newly added comment appears first; a null comment is skipped, but
	 * the view is still refreshed.
	 */
	public void addData(DynamicComment data) {
		if (this.data == null)
			this.data = new ArrayList<DynamicComment>();
		if (data != null) {
			this.data.add(0, data);
		}
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final DynamicComment item = data.get(position);
		ViewHolder viewHolder;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dynamic_comment_item, null);
			viewHolder.author_image = (CircularImage) convertView.findViewById(R.id.author_image);
			viewHolder.nick_name = (TextView) convertView.findViewById(R.id.nick_name);
			viewHolder.publish_time = (TextView) convertView.findViewById(R.id.publish_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The timestamp is taken as seconds and multiplied by 1000 for Date's milliseconds; a
		// timestamp of 60 becomes 60000 ms after the epoch, formatted in the device's default time
		// zone.
		SimpleDateFormat dfdateformat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		viewHolder.publish_time.setText(dfdateformat.format(new Date(item.getTimestamp() * 1000L)));

		ImageLoader imageLoader = new ImageLoader(context);
		// The tag is set and read straight back, so the comparison holds whenever the thumbnail
		// URL is non-null: non-null URLs are loaded, and null shows the default photo.
		viewHolder.author_image.setTag(item.getThumburl());
		String avaturl = (String) viewHolder.author_image.getTag();
		if (item.getThumburl() != null && item.getThumburl().equals(avaturl)) {
			imageLoader.displayImage(viewHolder.author_image, item.getThumburl(), null, R.drawable.default_user_photo);
		} else {
			viewHolder.author_image.setImageResource(R.drawable.default_user_photo);
		}
		viewHolder.nick_name.setText(item.getName());

		// Set again on every bind so the listener captures this row's position; editCallBack is
		// read at click time, so a callback registered after binding still gets called.
		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editCallBack != null) {
					editCallBack.clickReply(position);
				}
			}
		});
		// Plain text is shown when there is no reply target, marked by an id of 0 or a null name.
		if (item.getReply_to_id() == 0 || item.getReply_to_name() == null) {
			viewHolder.content.setText(item.getComment());
		} else {
			// "回复 " is three characters, so the name starts at index 3 and the spans cover 3 to 3
			// + name length; for a two-character name, characters 3 and 4 are highlighted and
			// clickable.
			SpannableString name_span = new SpannableString("回复 " + item.getReply_to_name() + ": " + item.getComment());
			// 被回复人的名字高亮显示
			name_span.setSpan(new ForegroundColorSpan(Color.argb(255, 50, 140, 255)), 3, 3 + item.getReply_to_name().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 点击被回复人的名字打开其个人详情
			name_span.setSpan(new NoLineCllikcSpan() {

				@Override
				public void onClick(View widget) {
					Intent in = new Intent(context, PersonalDetailActivity.class);
					in.putExtra("user_id", item.getReply_to_id());
					context.startActivity(in);
				}
			}, 3, 3 + item.getReply_to_name().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.content.setText(name_span);
			// LinkMovementMethod lets the TextView pass touches to the clickable span; without it,
			// the name click would not fire.
			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
		}

		viewHolder.author_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, PersonalDetailActivity.class);
				// The context given to the constructor must be an Activity here, or this cast
				// throws ClassCastException.
				in.putExtra("user_id", item.getDoctor_id());
				((Activity) context).startActivityForResult(in, 55);
			}

		});
		return convertView;
	}

	public void setCallBack(CallBack editCallBack) {
		this.editCallBack = editCallBack;
	}

	private class ViewHolder {
		private CircularImage author_image;
		private TextView nick_name;
		private TextView publish_time;
		private TextView content;
	}

	/**
	 * Implemented by the host to react to a tap on a comment's text; it receives the row position
	 * of the tapped comment.
	 */
	public interface CallBack {
		public void clickReply(int position);
	}
}
