/*
 * Binds a list of patient messages to rows that show the author's avatar, nickname, time and text,
 * plus either a not-replied label or the doctors' replies. getView builds one child view per
 * reply. Tapping a reply written by the signed-in doctor opens a full-screen delete popup
 * (showPop). Confirming sends a delete request (deleteReply), and on success the reply is removed
 * locally through deleteItem(int, int). The list is owned by the adapter and is changed only
 * through setData, addData and the refresh and delete methods, each of which calls
 * notifyDataSetChanged when it changes something.
 */
package com.garlalin.doctor.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.LeaveMessage;
import com.garlalin.doctor.bean.MessageReply;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeaveMessageAdapter extends BaseAdapter {
	/**
	 * Must be the hosting BaseActivity: its user id decides which replies are deletable, and its
	 * current activity runs the delete request and shows the failure toast.
	 */
	private BaseActivity context;
	private List<LeaveMessage> messages;
	private LayoutInflater inflater;
	private ImageLoader loader;
	/**
	 * Replaced on every showPop call; each listener dismisses whatever popup this field holds when
	 * the click happens.
	 */
	private PopupWindow pop;

	public LeaveMessageAdapter(BaseActivity context){
		this.context = context;
		messages = new ArrayList<LeaveMessage>();
		inflater = LayoutInflater.from(context);
		loader = new ImageLoader(context);
	}

	/**
	 * isShow is passed through to deleteReply as the progress-bar flag; position and
	 * child_position are the row and reply indexes captured when the row was bound, and they are
	 * used only after the server confirms the delete.
	 */
	private void showPop(final boolean isShow, final int comment_id,
			final int reply_id, final int position, final int child_position) {
		pop = new PopupWindow(context);
		View view = inflater.inflate(R.layout.item_popupwindows_delete, null);
		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		TextView delete=(TextView)view.findViewById(R.id.delete);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.MATCH_PARENT);
		// A background drawable is set so the focusable, outside-touchable popup can be dismissed
		// by outside touches and the back key.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				deleteReply(isShow, comment_id, reply_id, position, child_position);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();

			}
		});
		// The root fills the screen, so a tap anywhere outside the buttons dismisses the popup
		// without deleting.
		parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pop.dismiss();
			}
		});
		pop.showAtLocation(new View(context), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	/**
	 * Copies into the adapter's own list rather than keeping the caller's list; null or empty
	 * input clears all rows, and the view is notified either way.
	 */
	public void setData(List<LeaveMessage> new_message) {
		messages.clear();
		if (new_message != null && new_message.size() > 0) {
			messages.addAll(new_message);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first message with the same id; if no id matches, nothing changes and no
	 * notification is sent.
	 */
	public void refleshItem(LeaveMessage item) {
		if (messages == null || messages.size() <= 0) {
			return;
		}
		boolean isChange=false;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getId() == item.getId()) {
				messages.set(i, item);
				isChange=true;
				break;
			}
		}
		if(isChange){
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes only the first message whose id matches; a missing id is a no-op.
	 */
	public void deleteItem(LeaveMessage item) {
		if (messages == null || messages.size() <= 0) {
			return;
		}
		boolean isChange=false;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getId() == item.getId()) {
				messages.remove(i);
				isChange=true;
				break;
			}
		}
		if(isChange){
			notifyDataSetChanged();
		}
	}

	/**
	 * No bounds check: a position outside 0 to getCount()-1 throws.
	 */
	public void refleshItem(int position, LeaveMessage item) {
		messages.set(position, item);
		notifyDataSetChanged();
	}

	/**
	 * Removes the reply with reply_id from the message with comment_id. Unlike deleteItem(int,
	 * int), the message status is left unchanged even when its last reply is removed.
	 */
	public void refleshItem(int comment_id, int reply_id) {
		boolean isChange=false;
		if (messages != null && messages.size() > 0) {
			for (int i = 0; i < messages.size(); i++) {
				// Ends the outer scan in the iteration after a reply was removed.
				if(isChange){
					break;
				}
				if (messages.get(i).getId() == comment_id) {
					if (messages.get(i).getReplies() != null
							&& messages.get(i).getReplies().size() > 0) {
						for (int j = 0; j < messages.get(i).getReplies().size(); j++) {
							if (messages.get(i).getReplies().get(j).getId() == reply_id) {
								messages.get(i).getReplies().remove(j);
								isChange=true;
								break;
							}
						}
						
					}else{
						// The first message with the matching id but no replies ends the whole
						// search with no change.
						break;
					}
				}
			}
		}
		if(isChange){
			notifyDataSetChanged();	
		}
	}

	/**
	 * Called after a successful server delete. When the last reply is removed, the status goes
	 * back to "init" so that getView shows the not-replied label again. For example, a message
	 * with one reply, deleted at child 0, ends with zero replies and status "init".
	 */
	public void deleteItem(int item_position, int child_position) {
		messages.get(item_position).getReplies().remove(child_position);
		if (messages.get(item_position).getReplies().size() == 0) {
			messages.get(item_position).setStatus("init");
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends only non-empty input; null or empty lists neither change rows nor trigger a redraw.
	 */
	public void addData(List<LeaveMessage> new_message) {
		if (new_message != null && new_message.size() > 0) {
			messages.addAll(new_message);
			notifyDataSetChanged();
		}
	}

	@Override
	public LeaveMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not message ids.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LeaveMessage item = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.author_image = (CircularImage) convertView
					.findViewById(R.id.author_image);
			viewHolder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			viewHolder.replied_label = (TextView) convertView
					.findViewById(R.id.replied_label);
			viewHolder.create_time = (TextView) convertView
					.findViewById(R.id.create_time);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			viewHolder.reply_ly = (LinearLayout) convertView
					.findViewById(R.id.reply_ly);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Row views are recycled, so every field is rewritten on each bind to avoid showing data
		// from a previous message.
		loader.displayImage(viewHolder.author_image, item.getThumburl(), null,
				R.drawable.default_user_photo);
		viewHolder.user_name.setText(item.getNickname() == null ? ""
				: item.getNickname());
		// Status "init" means unanswered: the label is shown and the reply container is hidden.
		if ("init".equals(item.getStatus())) {
			viewHolder.replied_label.setText("未回复");
			viewHolder.replied_label.setVisibility(ViewGroup.VISIBLE);
			viewHolder.reply_ly.setVisibility(ViewGroup.GONE);
		} else {
			viewHolder.replied_label.setVisibility(ViewGroup.GONE);
			// A recycled row keeps the reply views from its earlier binding, so the container is
			// emptied before it is rebuilt.
			viewHolder.reply_ly.removeAllViews();
			if (item.getReplies() != null && item.getReplies().size() > 0) {
				for (int i = 0; i < item.getReplies().size(); i++) {
					View reply_view = inflater.inflate(
							R.layout.message_reply_item, null);
					TextView reply_comment = (TextView) reply_view
							.findViewById(R.id.reply_comment);
					TextView reply_doctor = (TextView) reply_view
							.findViewById(R.id.reply_doctor);
					TextView reply_time = (TextView) reply_view
							.findViewById(R.id.reply_time);
					MessageReply reply = item.getReplies()
							.get(i);
					reply_doctor.setText(reply.getName() + "医生回复：");
					reply_time.setText(formatDate(reply.getTimestamp()));
					reply_comment.setText(reply.getComment() == null ? "" : reply.getComment().trim());
					// The loop index is copied into a final local so the click listener can read
					// it later.
					final int j = i;
					reply_view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// only the doctor who wrote the reply may delete it
							if (item.getReplies().get(j).getDoctor_id() == context.getUser_id()) {
								showPop(true, item.getId(), item.getReplies().get(j).getId(),position,j);
							}
						}
					});
					viewHolder.reply_ly.addView(reply_view);
				}
				viewHolder.reply_ly.setVisibility(ViewGroup.VISIBLE);
			}
		}
		viewHolder.create_time.setText(formatDate(item.getCreated_at()));
		viewHolder.comment.setText(item.getComment() == null ? "" : item.getComment().trim());
		return convertView;
	}

	/**
	 * Timestamps are in seconds and are multiplied by 1000 for Date's milliseconds, so 90 becomes
	 * 90000 ms. The result is formatted as month, day, hour and minute in the device's default
	 * time zone.
	 */
	private String formatDate(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
		return dateFormat.format(new Date(time * 1000));
	}

	class ViewHolder {
		CircularImage author_image;
		TextView user_name;
		TextView replied_label;
		TextView create_time;
		TextView comment;
		LinearLayout reply_ly;
	}
	/**
	 * The callback runs deleteItem with the indexes captured at bind time. Start, progress and
	 * error callbacks do nothing.
	 */
	private void deleteReply(boolean isShow,final int comment_id, final int reply_id, final int position, final int child_position){
		HttpTask httpTask = new HttpTask(context.getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// A null result or a null JSON body is ignored silently.
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					// A success value of 0 means the reply was deleted; any other value shows the
					// server's message instead.
					if(success==0){
						Toast.makeText(context, "该回复已删除",Toast.LENGTH_SHORT).show();
						deleteItem(position, child_position);
					}else{
						Toast.makeText(context.getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onError(HttpError error) {
			}
		};
		httpTask.setShow_progressbar(isShow);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("board_messages/"+comment_id+"/replies/"+reply_id);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(4);
		httpTask.executes(httpSetting);
	} 
}
