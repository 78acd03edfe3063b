/*
 * Runs a doctor-to-patient chat screen on the Hyphenate chat SDK. showChat reads the patient from
 * the launching intent, makes sure the conversation exists, marks it read and builds a fresh
 * MessageAdapter, which reloads every message on each refresh. Outgoing text, pictures and
 * articles all go through sendMessage, which sends, scrolls the list to the end and updates the
 * patient's recent-contacts row in PatientLastDBHelper. Incoming messages arrive as local
 * broadcasts on "new_message_refresh_action" and trigger the same mark-read, refresh and scroll.
 * CooperationChatActivity reuses the nested MessageAdapter and overrides its avatar, nick and
 * click hooks.
 */
package com.garlalin.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.easeui.EaseCommonUtils;
import com.garlalin.doctor.listener.VoicePlayClickListener;
import com.garlalin.doctor.task.LoadImageTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.SmileUtils;
import com.garlalin.doctor.tool.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One-to-one chat with a patient (or the system account "admin", which takes no replies). Lists
 * the conversation of "patient_account" and sends text, pictures (SelectPicActivity), quick
 * replies (ChatQuickReplyListActivity) and articles (ArticleSelectActivity); recommends doctors to
 * the patient through AssistActivity. A long press forwards a message to other patients.
 */
public class ChatActivity extends BaseActivity {

	/**
	 * Request codes for the four picker screens; onActivityResult routes each result by them, so
	 * they must stay distinct.
	 */
	private static final int REQUEST_QUICK_REPLY = 1;
	private static final int REQUEST_PICTURE = 2;
	private static final int REQUEST_ARTICLE = 3;
	private static final int REQUEST_ASSIST = 4;

	/**
	 * Stays 0 when the intent has no "patient_id", and 0 hides the assist button in showChat.
	 */
	private int patient_id;
	private String patient_account;
	private String patient_name;
	private String patient_avator;
	private String my_avator;
	/**
	 * End of the consultation as the caller sent it, in seconds or milliseconds; 0 means no end is
	 * known and leaves the input hint empty.
	 */
	private long will_end_at;

	private ListView list;
	private EditText edit_content;
	private MessageAdapter adapter;

	/**
	 * Registered in init and unregistered in onDestroy, so it only refreshes while this screen
	 * exists.
	 */
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = intent.getParcelableExtra("message");
			// Only messages whose sender is the open patient count; a message from any other
			// account leaves the list alone, and so does any message while patient_account is
			// null.
			if (message != null && patient_account != null && patient_account.equals(message.getFrom())) {
				markRead();
				adapter.refresh();
				list.setSelection(adapter.getCount() - 1);
			}
		}
	};

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_chat);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list = (ListView) findViewById(R.id.list);
		edit_content = (EditText) findViewById(R.id.edit_content);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input sends nothing and leaves the box unchanged.
				String text = edit_content.getText().toString().trim();
				if (!StringUtils.isEmpty(text)) {
					sendMessage(EMMessage.createTxtSendMessage(text, patient_account));
					edit_content.setText("");
				}
			}
		});
		findViewById(R.id.btn_quick_reply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getCurrentActivity(), ChatQuickReplyListActivity.class),
						REQUEST_QUICK_REPLY);
			}
		});
		findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getCurrentActivity(), SelectPicActivity.class), REQUEST_PICTURE);
			}
		});
		findViewById(R.id.btn_article).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getCurrentActivity(), ArticleSelectActivity.class), REQUEST_ARTICLE);
			}
		});
		findViewById(R.id.btn_assist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), AssistActivity.class);
				intent.putExtra("patient_id", patient_id);
				startActivityForResult(intent, REQUEST_ASSIST);
			}
		});
		// The filter action must match the action used by whatever broadcasts new messages, or the
		// list never updates live.
		LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,
				new IntentFilter("new_message_refresh_action"));
		showChat(getIntent());
	}

	/**
	 * Callers start this screen with CLEAR_TOP, so an open chat is reused for another patient.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the newest patient, not the
		// first one.
		setIntent(intent);
		showChat(intent);
	}

	private void showChat(Intent intent) {
		// Every patient field is reset from the intent; missing extras become 0 or null instead of
		// keeping the previous patient's values.
		patient_id = intent.getIntExtra("patient_id", 0);
		patient_account = intent.getStringExtra("patient_account");
		patient_name = intent.getStringExtra("patient_name");
		patient_avator = intent.getStringExtra("patient_avator");
		my_avator = intent.getStringExtra("my_avator");
		will_end_at = intent.getLongExtra("will_end_at", 0);
		setTitleText(patient_name);
		// The system account only sends notices.
		boolean canReply = !"admin".equals(patient_account);
		findViewById(R.id.chat_bottom_bar).setVisibility(canReply ? View.VISIBLE : View.GONE);
		// The assist button needs a real patient id to pass to AssistActivity.
		findViewById(R.id.btn_assist).setVisibility(patient_id > 0 ? View.VISIBLE : View.GONE);
		// will_end_at may be in seconds or milliseconds.
		long end = will_end_at > 0 && will_end_at < 10000000000L ? will_end_at * 1000 : will_end_at;
		// Values below 10000000000 are taken as seconds. For example, 1700000000 becomes
		// 1700000000000 ms, while a value that is already in milliseconds stays as it is. When
		// will_end_at is 0, end stays 0 and the hint is cleared.
		edit_content.setHint(end > 0 && end < System.currentTimeMillis() ? "本次咨询已结束" : "");

		// Passing true creates the conversation if it does not exist yet, so markRead and the
		// adapter's refresh find it even before any message exists.
		EMClient.getInstance().chatManager().getConversation(patient_account,
				EMConversation.EMConversationType.Chat, true);
		markRead();
		// Stops and releases the old adapter's MediaPlayer before the adapter is dropped;
		// otherwise a clip from the previous patient keeps playing.
		if (adapter != null) {
			adapter.stopVoice();
		}
		// A new adapter per patient also gives empty loading and playback state. getAvatar reads
		// the fields at draw time, so it always uses the current patient's avatars.
		adapter = new MessageAdapter(this, patient_account) {
			@Override
			protected String getAvatar(EMMessage message) {
				return message.direct() == EMMessage.Direct.SEND ? my_avator : patient_avator;
			}

			@Override
			protected void onMessageLongClick(EMMessage message) {
				forward(message);
			}
		};
		list.setAdapter(adapter);
		adapter.refresh();
		list.setSelection(adapter.getCount() - 1);
	}

	private void markRead() {
		// Without the create flag this may return null, which is why the check follows.
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(patient_account);
		if (conversation != null) {
			conversation.markAllMessagesAsRead();
		}
	}

	private void sendMessage(EMMessage message) {
		// The message is handed to the SDK first, so the refresh that follows already lists it.
		EMClient.getInstance().chatManager().sendMessage(message);
		adapter.refresh();
		list.setSelection(adapter.getCount() - 1);
		// The recent-contacts row shows the last message.
		UserMsgSm item = PatientLastDBHelper.getLastUser(getUser_name(), patient_account, this);
		// When there is no row yet, one is built from the screen's patient fields so that the
		// first message also shows in the recent list.
		if (item == null) {
			item = new UserMsgSm();
			item.setId(patient_id);
			item.setEasemob_account(patient_account);
			item.setName(patient_name);
			item.setAvatar_url(patient_avator);
			item.setWill_end_at(will_end_at);
		}
		item.setLastmessage(EaseCommonUtils.getMessageDigest(message, this));
		item.setLast_time(message.getMsgTime());
		// Sending counts as reading, so the unread count and the fail flag are reset on every
		// send.
		item.setUnread(0);
		item.setFail(0);
		PatientLastDBHelper.updateLastUser(getUser_name(), item, this);
	}

	private void sendArticle(ArticleInfo article) {
		// The text body holds only the title; a client that ignores the attribute still shows it
		// as text.
		EMMessage message = EMMessage.createTxtSendMessage("[文章]" + article.getTitle(), patient_account);
		try {
			JSONObject info = new JSONObject();
			info.put("title", article.getTitle());
			info.put("img_url", article.getCover_thumb());
			info.put("url", article.getRed_url());
			JSONObject msgtype = new JSONObject();
			msgtype.put("article", info);
			// The attribute has the shape {"article":{"title","img_url","url"}}. If building it
			// throws, the message still goes out, either without the attribute or with the part
			// that was built.
			message.setAttribute("msgtype", msgtype);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendMessage(message);
	}

	/**
	 * Sends the message's text, picture or voice to patients picked in
	 * ForwardingSelectPatientActivity.
	 */
	private void forward(EMMessage message) {
		Intent intent = new Intent(getCurrentActivity(), ForwardingSelectPatientActivity.class);
		// Only text, image and voice bodies can be forwarded; for any other body type the long
		// press does nothing.
		if (message.getBody() instanceof EMTextMessageBody) {
			intent.putExtra("type", "text");
			intent.putExtra("content", ((EMTextMessageBody) message.getBody()).getMessage());
		} else if (message.getBody() instanceof EMImageMessageBody) {
			intent.putExtra("type", "image");
			intent.putExtra("file_path", ((EMImageMessageBody) message.getBody()).getLocalUrl());
		} else if (message.getBody() instanceof EMVoiceMessageBody) {
			EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
			intent.putExtra("type", "audio");
			intent.putExtra("file_path", body.getLocalUrl());
			// The length travels as a String extra, not an int.
			intent.putExtra("length", String.valueOf(body.getLength()));
		} else {
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result is dropped for every request, so a cancelled assist shows no
		// toast either.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_QUICK_REPLY:
			String reply = data.getStringExtra("reply_content");
			if (reply != null) {
				// The quick reply is inserted at the cursor and not sent, so the doctor can still
				// edit it.
				edit_content.getText().insert(edit_content.getSelectionStart(), reply);
			}
			break;
		case REQUEST_PICTURE:
			String path = data.getStringExtra("photo_path");
			// The picked path must exist on disk before an image message is built; otherwise
			// nothing is sent.
			if (path != null && new File(path).exists()) {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
				message.setTo(patient_account);
				message.addBody(new EMImageMessageBody(new File(path)));
				sendMessage(message);
			}
			break;
		case REQUEST_ARTICLE:
			ArrayList<ArticleInfo> articles = data.getParcelableArrayListExtra("articles");
			if (articles != null) {
				// Each article becomes its own message, sent in list order, and each one updates
				// the recent-contacts row again.
				for (ArticleInfo article : articles) {
					sendArticle(article);
				}
			}
			break;
		case REQUEST_ASSIST:
			Toast.makeText(this, "已推荐", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and stops playback before the activity goes away, so neither
		// outlives it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
		if (adapter != null) {
			adapter.stopVoice();
		}
		super.onDestroy();
	}

	/**
	 * The messages of one conversation, oldest first, as chat rows: sent ones on the right, received
	 * ones on the left with the sender's name when showNick. Pictures show a thumbnail that opens
	 * ShowChatGalleryActivity; a voice row plays its clip on tap.
	 */
	public static class MessageAdapter extends BaseAdapter {

		/**
		 * The host screen, used for inflating rows, showing toasts and starting the gallery.
		 */
		private final BaseActivity activity;
		private final String conversationId;
		private final ImageLoader imageLoader;
		/**
		 * Message ids that already started a LoadImageTask. Entries are never removed, so each id
		 * starts at most one task for the lifetime of this adapter.
		 */
		private final Set<String> loading = new HashSet<String>();
		/**
		 * A copy of the conversation taken in refresh; messages that arrive later appear only
		 * after the next refresh.
		 */
		private List<EMMessage> messages = new ArrayList<EMMessage>();
		private boolean showNick;
		/**
		 * Holds the only clip player; playingMsgId names its message and is null when nothing
		 * plays.
		 */
		private MediaPlayer player;
		private String playingMsgId;

		public MessageAdapter(BaseActivity activity, String conversationId) {
			this.activity = activity;
			this.conversationId = conversationId;
			this.imageLoader = new ImageLoader(activity);
		}

		public void setShowNick(boolean showNick) {
			this.showNick = showNick;
		}

		/** Reloads the conversation's messages. */
		public void refresh() {
			EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
			// A missing conversation yields an empty list instead of a crash.
			messages = conversation == null ? new ArrayList<EMMessage>()
					: new ArrayList<EMMessage>(conversation.getAllMessages());
			notifyDataSetChanged();
		}

		/**
		 * Default hooks for subclasses: a null avatar shows default_user_photo, the nick is the
		 * sender's account, and avatar clicks and long presses do nothing.
		 */
		protected String getAvatar(EMMessage message) {
			return null;
		}

		protected String getNick(EMMessage message) {
			return message.getFrom();
		}

		protected void onAvatarClick(EMMessage message) {
		}

		protected void onMessageLongClick(EMMessage message) {
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so every visibility, text and listener below is set on each call
			// and nothing is left over from another message.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.chat_message_item, parent, false);
				holder = new ViewHolder();
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
				holder.avatar_left = (ImageView) convertView.findViewById(R.id.avatar);
				holder.avatar_right = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.bubble = (LinearLayout) convertView.findViewById(R.id.content_layout);
				holder.nick = (TextView) convertView.findViewById(R.id.tv_userid);
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				holder.picture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final EMMessage message = getItem(position);

			// A time header is shown above the first message and above any message not close
			// enough in time to the one before it.
			if (position == 0 || !DateUtils.isCloseEnough(message.getMsgTime(), getItem(position - 1).getMsgTime())) {
				holder.timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
				holder.timestamp.setVisibility(View.VISIBLE);
			} else {
				holder.timestamp.setVisibility(View.GONE);
			}

			boolean sent = message.direct() == EMMessage.Direct.SEND;
			ImageView avatar = sent ? holder.avatar_right : holder.avatar_left;
			// Only the sender's side shows an avatar; the other side is made INVISIBLE, not GONE.
			holder.avatar_right.setVisibility(sent ? View.VISIBLE : View.INVISIBLE);
			holder.avatar_left.setVisibility(sent ? View.INVISIBLE : View.VISIBLE);
			imageLoader.displayImage(avatar, getAvatar(message), null, R.drawable.default_user_photo);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAvatarClick(message);
				}
			});
			holder.bubble.setGravity(sent ? Gravity.END : Gravity.START);
			if (showNick && !sent) {
				holder.nick.setText(getNick(message));
				holder.nick.setVisibility(View.VISIBLE);
			} else {
				holder.nick.setVisibility(View.GONE);
			}

			View.OnLongClickListener longClick = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onMessageLongClick(message);
					// Returning true consumes the long press, so no click fires after it.
					return true;
				}
			};
			holder.content.setOnLongClickListener(longClick);
			holder.picture.setOnLongClickListener(longClick);
			// Clears any voice click left on a recycled row; only voice rows set it again.
			holder.content.setOnClickListener(null);
			if (message.getBody() instanceof EMImageMessageBody) {
				holder.content.setVisibility(View.GONE);
				holder.picture.setVisibility(View.VISIBLE);
				showPicture(holder.picture, message, position);
			} else {
				holder.picture.setVisibility(View.GONE);
				holder.content.setVisibility(View.VISIBLE);
				if (message.getBody() instanceof EMVoiceMessageBody) {
					final EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
					// A row is marked as playing when its id matches playingMsgId, and each redraw
					// after a play or stop updates this label.
					boolean playing = message.getMsgId().equals(playingMsgId);
					holder.content.setText((playing ? "[播放中] " : "[语音] ") + body.getLength() + "\"");
					holder.content.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playVoice(message.getMsgId(), body.getLocalUrl());
						}
					});
				} else {
					// Text and other body types show their digest, with emoji codes turned into
					// images.
					holder.content.setText(SmileUtils.getSmiledText(activity,
							EaseCommonUtils.getMessageDigest(message, activity)), TextView.BufferType.SPANNABLE);
				}
			}
			return convertView;
		}

		private void showPicture(ImageView view, EMMessage message, final int position) {
			EMImageMessageBody body = (EMImageMessageBody) message.getBody();
			String local = body.getLocalUrl();
			String thumbnail = body.thumbnailLocalPath();
			// When the SDK has no thumbnail path, one is derived from the local file.
			if (StringUtils.isEmpty(thumbnail) && !StringUtils.isEmpty(local)) {
				thumbnail = LoadImageTask.getThumbnailImagePath(local);
			}
			// The picture is only shown if its thumbnail is already in ImageCache; otherwise the
			// placeholder below is drawn.
			Bitmap bitmap = thumbnail == null ? null : ImageCache.getBitmap(thumbnail);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				// The tap opens the gallery at this row's index in the conversation.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, ShowChatGalleryActivity.class);
						intent.putExtra("user_name", conversationId);
						intent.putExtra("position", position);
						activity.startActivity(intent);
					}
				});
				return;
			}
			view.setImageResource(R.drawable.no_img);
			view.setOnClickListener(null);
			// Each picture is loaded once; LoadImageTask caches it and sets the click itself.
			if (loading.add(message.getMsgId())) {
				// The row position is passed along so the task can set the same gallery click once
				// the image is loaded.
				new LoadImageTask().execute(thumbnail, local, body.getRemoteUrl(), message.getChatType(), view,
						activity, message, this, conversationId, Integer.valueOf(position));
			}
		}

		private void playVoice(String msgId, String path) {
			// Tapping the clip that is playing stops it; tapping another clip stops the current
			// one and starts the new one.
			boolean same = msgId.equals(playingMsgId);
			stopVoice();
			if (same) {
				return;
			}
			if (path == null || !new File(path).exists()) {
				Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				player = new MediaPlayer();
				player.setDataSource(path);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopVoice();
					}
				});
				// prepare runs synchronously on the UI thread before start.
				player.prepare();
				player.start();
				playingMsgId = msgId;
				// Sets the static flag shared with VoicePlayClickListener, which stopVoice clears
				// again.
				VoicePlayClickListener.isPlaying = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in setup releases the half-built player and clears the playing
				// state.
				stopVoice();
			}
			// Redraws the rows so the "[播放中]" label follows the new state.
			notifyDataSetChanged();
		}

		public void stopVoice() {
			if (player != null) {
				try {
					// stop throws IllegalStateException on a player that never started; release is
					// still called either way.
					player.stop();
				} catch (IllegalStateException e) {
					// not started
				}
				player.release();
				player = null;
			}
			// Only a real change of the playing state clears the flag and redraws the list.
			if (playingMsgId != null) {
				playingMsgId = null;
				VoicePlayClickListener.isPlaying = false;
				notifyDataSetChanged();
			}
		}

		private static class ViewHolder {
			TextView timestamp;
			ImageView avatar_left;
			ImageView avatar_right;
			LinearLayout bubble;
			TextView nick;
			TextView content;
			ImageView picture;
		}
	}
}
