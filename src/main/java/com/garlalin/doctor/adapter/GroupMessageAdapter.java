/*
 * Shows a mass-message conversation as a list of sent messages of four kinds: text, voice, image
 * and article card. getItemViewType and createViewByMessage use the same string-to-kind mapping,
 * so recycled rows always match their layout. Any unknown type is drawn with the text layout.
 * getView fills a per-layout ViewHolder, decides whether to show a timestamp by comparing with the
 * previous message, and sets the avatar from the hosting activity. It then passes the row to one
 * handler per kind. Voice rows read the activity's playMsgId and the VoicePlayClickListener
 * playing flag to decide whether to animate.
 */
package com.garlalin.doctor.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.util.DateUtils;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.MassChatActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.ExtMsgInfo;
import com.garlalin.doctor.bean.GroupMessageInfo;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.listener.GroupVoicePlayClickListener;
import com.garlalin.doctor.listener.VoicePlayClickListener;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.SmileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupMessageAdapter extends BaseAdapter {

	private MassChatActivity context;
	private ArrayList<GroupMessageInfo> data;
	private LayoutInflater inflater;
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";

	// 消息类型
	private static final int MESSAGE_TYPE_TXT = 0;
	private static final int MESSAGE_TYPE_IMAGE = 1;
	private static final int MESSAGE_TYPE_VOICE = 2;
	private static final int MESSAGE_TYPE_ARTICLE = 3;

	public GroupMessageAdapter(MassChatActivity c) {
		context = c;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<GroupMessageInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GroupMessageInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Prepends a page of older messages. The incoming page is reversed before being placed ahead
	 * of the current rows. For example, current [c, d] plus more_data [b, a] becomes [a, b, c, d].
	 * A null or empty page changes nothing and triggers no redraw.
	 */
	public void addMoreData(List<GroupMessageInfo> more_data) {
		if (data == null)
			data = new ArrayList<GroupMessageInfo>();

		if (more_data != null && more_data.size() > 0) {
			ArrayList<GroupMessageInfo> new_data = new ArrayList<GroupMessageInfo>();
			// Reversal turns the incoming order into display order before the existing rows are
			// appended after it.
			for (int i = more_data.size() - 1; i >= 0; i--) {
				new_data.add(more_data.get(i));
			}
			if (data.size() > 0)
				new_data.addAll(data);
			data.clear();
			data.addAll(new_data);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * A new message always goes at the bottom, after every existing row.
	 */
	public void addNewMsg(GroupMessageInfo new_Msg) {
		if (data == null) {
			data = new ArrayList<GroupMessageInfo>();
		}

		data.add(new_Msg);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends rather than replaces, so calling it twice shows the messages twice. A null list
	 * makes addAll throw NullPointerException.
	 */
	public void setData(List<GroupMessageInfo> new_data) {
		if (data == null) {
			data = new ArrayList<GroupMessageInfo>();
		}
		data.addAll(new_data);
		this.notifyDataSetChanged();
	}

	/**
	 * Must equal the number of distinct non-ignore values getItemViewType returns, here the four
	 * constants 0 to 3.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		String type = getItem(position).getType();
		// Unknown types map to ListView's ignore type. Those rows never get a recycled view,
		// so createViewByMessage always inflates the text layout fresh for them.
		return "text".equals(type) ? MESSAGE_TYPE_TXT
				: "audio".equals(type) ? MESSAGE_TYPE_VOICE
						: "img".equals(type) ? MESSAGE_TYPE_IMAGE
								: "article".equals(type) ? MESSAGE_TYPE_ARTICLE
										: IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * Uses the same type strings as getItemViewType. Unknown types fall back to the text layout,
	 * which the else branch in getView expects.
	 */
	private View createViewByMessage(GroupMessageInfo message, int position) {

		return "text".equals(message.getType()) ? inflater.inflate(
				R.layout.mass_sent_message, null) : "audio"
				.equals(message.getType()) ? inflater.inflate(
				R.layout.mass_sent_voice, null) : "img".equals(message.getType()) ? inflater
				.inflate(R.layout.mass_sent_picture, null)
				: "article".equals(message.getType()) ? inflater.inflate(
						R.layout.mass_sent_article, null)
						: inflater
								.inflate(R.layout.mass_sent_message, null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GroupMessageInfo item = getItem(position);
		ViewHolder holder;
		// Only the ids present in the chosen layout are looked up. Fields for other kinds stay
		// null, so each handler must touch only its own kind's fields.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createViewByMessage(item, position);
			if ("text".equals(item.getType())) {
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				holder.tv_usernick = (TextView) convertView
						.findViewById(R.id.tv_userid);
			} else if ("audio".equals(item.getType())) {
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.iv = ((ImageView) convertView.findViewById(R.id.iv_voice));
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv = (TextView) convertView.findViewById(R.id.tv_length);
				holder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.tv_usernick = (TextView) convertView
						.findViewById(R.id.tv_userid);
				holder.iv_read_status = (ImageView) convertView
						.findViewById(R.id.iv_unread_voice);
			} else if ("img".equals(item.getType())) {
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.iv = ((ImageView) convertView
						.findViewById(R.id.iv_sendPicture));
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv = (TextView) convertView
						.findViewById(R.id.percentage);
				holder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.tv_usernick = (TextView) convertView
						.findViewById(R.id.tv_userid);
			} else if ("article".equals(item.getType())) {
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				holder.tv_usernick = (TextView) convertView
						.findViewById(R.id.tv_userid);
				holder.card_title = (TextView) convertView
						.findViewById(R.id.card_title);
				holder.card_sub_title = (TextView) convertView
						.findViewById(R.id.card_sub_title);
				holder.card_img = (ImageView) convertView
						.findViewById(R.id.card_img);
				holder.card_layout = (LinearLayout) convertView
						.findViewById(R.id.card_layout);

			} else {
				holder.timestamp = (TextView) convertView
						.findViewById(R.id.timestamp);
				holder.staus_iv = (ImageView) convertView
						.findViewById(R.id.msg_status);
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_userhead);
				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_chatcontent);
				holder.tv_usernick = (TextView) convertView
						.findViewById(R.id.tv_userid);

			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The first row always shows its time. A later row shows it only when
		// DateUtils.isCloseEnough says it is far enough from the previous message.
		if (position == 0) {
			holder.timestamp.setText(DateUtils
					.getTimestampString(new Date(item.getMsgTime())));
			holder.timestamp.setVisibility(View.VISIBLE);
		} else {
			// 两条消息时间离得如果稍长，显示时间
			if (DateUtils.isCloseEnough(item.getMsgTime(), data.get(
					position - 1).getMsgTime())) {
				holder.timestamp.setVisibility(View.GONE);
			} else {
				holder.timestamp.setText(DateUtils.getTimestampString(new Date(
						item.getMsgTime())));
				holder.timestamp.setVisibility(View.VISIBLE);
			}
		}

		// Every row shows the activity's own avatar, with the default photo as placeholder,
		// because all messages here are sent by the current user.
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(holder.iv_avatar,
				context.getMy_avator(), null,
				R.drawable.default_user_photo);

		// Dispatch repeats the type test used for inflation. The final else sends unknown types to
		// the text handler, matching their text layout.
		if ("text".equals(item.getType())) {
			handleTextMessage(item, holder, position);
		} else if ("audio".equals(item.getType())) {
			handleVoiceMessage( item, holder, position);
		} else if ("img".equals(item.getType())) {
			handleImageMessage(item, holder, position);
		} else if ("article".equals(item.getType())) {
			handleArticleMessage(item, holder, position);
		} else {
			handleTextMessage(item, holder, position);
		}

		return convertView;
	}

	private void handleTextMessage(final GroupMessageInfo message,
			ViewHolder holder, final int position) {

		// SmileUtils turns the message into spannable text, and BufferType.SPANNABLE keeps those
		// spans on the TextView.
		holder.tv.setText(SmileUtils.getSmiledText(context,
				message.getMessage()), TextView.BufferType.SPANNABLE);

		holder.tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Returning true consumes the long press, so no other long-click handling or
				// context menu runs for the text.
				return true;
			}
		});
	}

	/**
	 * 语音消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleVoiceMessage( final GroupMessageInfo message,
			final ViewHolder holder, final int position) {
		// The length is shown followed by a double-quote mark.
		holder.tv.setText(message.getLength() + "\"");
		// The listener receives this adapter and the activity along with the message and icon
		// view, so playback can update them.
		holder.iv.setOnClickListener(new GroupVoicePlayClickListener(message,
				holder.iv, this, context));

		// The animated icon is shown only while this exact message is the one playing. A playMsgId
		// of 0 or below never matches.
		if (context.playMsgId > 0
				&& context.playMsgId == message.getMsgId()
				&& VoicePlayClickListener.isPlaying) {
			holder.iv.setImageResource(R.drawable.voice_to_icon);
			// voice_to_icon must be an animation-list drawable, or this cast throws
			// ClassCastException.
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv
					.getDrawable();
			voiceAnimation.start();
		} else {
			holder.iv.setImageResource(R.drawable.chatto_voice_playing);
		}

	}

	/**
	 * 图片消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleImageMessage( GroupMessageInfo message,
			ViewHolder holder, int position) {
		// The percentage view is hidden because sent images here show no progress.
		holder.tv.setVisibility(View.GONE);
		String filePath = message.getFilePath();
		// Clearing first stops a recycled row from keeping the previous message's picture when
		// this file is missing or cannot be decoded.
		holder.iv.setImageDrawable(null);

		// Only local files are shown. A null path or a file that does not exist leaves the image
		// empty.
		if (filePath != null && new File(filePath).exists()) {
			Bitmap bitmap = ImageCache.getBitmap(filePath);
			if (null != bitmap) {
				holder.iv.setImageBitmap(bitmap);
			} else {
				// On a cache miss the file is decoded and stored, so the next bind of the same
				// path is served from ImageCache.
				Bitmap bitmap1 = FileService.getImage(filePath);
				if (null != bitmap1) {
					ImageCache.putBitmap(filePath, bitmap1);

					holder.iv.setImageBitmap(bitmap1);
				}
			}
		}

	}

	private void handleArticleMessage(GroupMessageInfo message,
			ViewHolder holder, int position) {
		// Title, subtitle, image and click listener are reset before parsing. A recycled row
		// therefore shows no leftover card when the extra is null or has no article.
		holder.card_title.setText("");
		holder.card_sub_title.setText("");
		holder.card_img.setImageResource(R.drawable.no_img_square);
		holder.card_layout.setOnClickListener(null);
		if (message.getExtra() != null) {

			final Gson gson = new Gson();
			// The extra is parsed as JSON into ExtMsgInfo. Malformed JSON makes Gson throw
			// JsonSyntaxException, which is not caught here.
			final ExtMsgInfo extmsg = gson.fromJson(message.getExtra(),
					new TypeToken<ExtMsgInfo>() {
					}.getType());
			if(extmsg != null){
				if(extmsg.getArticle() != null){
				holder.card_title.setText(extmsg.getArticle().getTitle());
				holder.card_sub_title.setText(extmsg.getArticle()
						.getSubtitle());

				ImageLoader imageLoader = new ImageLoader(context);
				imageLoader.displayImage(holder.card_img, extmsg.getArticle()
						.getImg_url(), null, R.drawable.no_img_square);

				holder.card_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a url the click does nothing, though the card still shows its
						// title, subtitle and image.
						if (extmsg.getArticle().getUrl() != null) {

							Intent intent = new Intent(context,
									SimpleWebView.class);

							// The web view receives an ArticleInfo built from the card's url,
							// verification flag and title under the key article_info.
							ArticleInfo item = new ArticleInfo();
							item.setRed_url(extmsg.getArticle().getUrl());
							item.setNeed_verify(extmsg.getArticle()
									.isNeed_verify());
							item.setTitle(extmsg.getArticle().getTitle());
							intent.putExtra("article_info", item);
							context.startActivity(intent);
						}
					}
				});
				}
			}

		}
	}

	/**
	 * Static so it holds no reference to the adapter. It is also handed to voice playback through
	 * GroupVoicePlayClickListener, which receives holder.iv.
	 */
	public static class ViewHolder {
		ImageView iv;
		ImageView iv_avatar;
		ImageView iv_read_status;
		TextView tv;
		ImageView staus_iv;
		TextView tv_usernick;
		ImageView playBtn;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_download_state;
		TextView card_title;
		TextView card_sub_title;
		ImageView card_img;
		TextView timestamp;
		LinearLayout ll_container;
		TextView timeLength;
		TextView size;
		TextView card_name;
		LinearLayout container_status_btn;
		LinearLayout card_layout;

	}

}
