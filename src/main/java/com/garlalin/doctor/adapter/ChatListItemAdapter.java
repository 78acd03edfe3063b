package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.DateUtils;
import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.easeui.EaseCommonUtils;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SmileUtils;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.NineGridImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天列表
 *
 */
public class ChatListItemAdapter extends BaseAdapter {


	private Context context;
	private LayoutInflater inflater;
	private List<EMConversation> conversationList;

	private ImageLoader imageLoader;

	/**
	 * Avatar URLs for the row being bound; each getView call replaces it.
	 */
	private List<String> listUrl;
	
	public ChatListItemAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context);
		this.conversationList = new ArrayList<EMConversation>();
	}

	/**
	 * A null or empty list leaves the adapter empty. The list is cleared first in every case.
	 */
	public void setData(List<EMConversation> new_data) {
		if (conversationList == null) {
			conversationList = new ArrayList<EMConversation>();
		} else {
			conversationList.clear();
		}
		if (new_data != null && new_data.size() > 0) {
			conversationList.addAll(new_data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Later rows shift down by one. The position must be within range.
	 */
	public void remove(int position) {
		this.conversationList.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversationList.size();
	}

	@Override
	public EMConversation getItem(int position) {
		// Returns null past the end instead of throwing.
		return position < conversationList.size() ? conversationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		// A fresh list on each bind keeps a recycled row's grid from showing the previous
		// conversation's avatars.
		listUrl = new ArrayList<String>();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_list_item_layout, null);
			vh = new ViewHolder();
			vh.chat_group_img = (NineGridImageView) convertView.findViewById(R.id.chat_group_img);
			vh.name = (TextView) convertView.findViewById(R.id.doctor_name);
			vh.msg_time = (TextView) convertView.findViewById(R.id.msg_time);
			vh.msg = (TextView) convertView.findViewById(R.id.doctor_msg);
			vh.msg_sending_state = (ImageView) convertView.findViewById(R.id.msg_sending_state);
			vh.msg_fail_state = (ImageView) convertView.findViewById(R.id.msg_fail_state);
			vh.chat_view_line = convertView.findViewById(R.id.chat_view_line);
			vh.unread_chat_number = (TextView) convertView.findViewById(R.id.unread_chat_number);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final EMConversation conversation = getItem(position);
		final String username = conversation.conversationId();
		NineGridImageViewAdapter<String> mAdapter = null;
		if (conversation.getType() == EMConversation.EMConversationType.Chat) {
			// This conversation id gets a fixed title and a single empty URL, with the cooperation
			// icon as the fallback drawable.
			if (username.equals("cooperation-system")) {
				listUrl.add("");
				vh.name.setText(R.string.cooperation_message);
				mAdapter = new NineGridImageViewAdapter<String>() {
					@Override
					public void onDisplayImage(Context context, ImageView imageView, String s) {
						imageLoader.displayImage(imageView, s, null, R.drawable.cooperation_system_icon);
					}

					@Override
					public ImageView generateImageView(Context context) {
						return super.generateImageView(context);
					}
				};
			} else {
				// The context must be a MainActivity; the cast fails otherwise.
				EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(username, ((MainActivity) context).getUser_name());
				if (easeUser != null) {
					listUrl.add(easeUser.getAvatar());
					vh.name.setText(easeUser.getNick());
				} else{
					// An unknown contact still adds one entry, so the grid has a cell for the
					// default photo.
					listUrl.add("");
					vh.name.setText(username);
				}
			}
		} else {
			EMGroup group = EMClient.getInstance().groupManager().getGroup(username);
			if (group != null) {
				List<String> easemob_account = group.getMembers();
				List<String> show_header = new ArrayList<String>();
				// The owner goes first, so the owner's avatar leads the grid.
				easemob_account.add(0, group.getOwner());
				int group_members = easemob_account.size();
				// At most nine avatars are shown. For example, 12 members plus the owner gives 13,
				// and only the first 9 are kept.
				if (group_members > 9) {
					show_header.addAll(easemob_account.subList(0, 9));
				} else {
					show_header.addAll(easemob_account);
				}
				List<EaseUser> listEaseUsers = new ArrayList<EaseUser>();
				for (int m = 0; m < show_header.size(); m++) {
					EaseUser easeUser = UserDaoFriendAndGroups.getEaseUser(show_header.get(m), ((MainActivity) context).getUser_name());
					// A member with no local contact gets no avatar on this pass. Once the fetch
					// saves the contact, notifyDataSetChanged redraws the list and the lookup
					// finds it.
					if (easeUser == null) {
						getDoctorInfo(show_header.get(m));
					} else
						listEaseUsers.add(easeUser);
				}
				
				for (int i = 0; i < listEaseUsers.size(); i++) {
					listUrl.add(listEaseUsers.get(i).getAvatar());
				}
				
				if (!StringUtils.isEmpty(group.getGroupName())) {
					vh.name.setText(group.getGroupName());
				} else {
					vh.name.setText(R.string.no_chat_group);
				}
			} else {
				// The conversation is deleted when its group is not found locally; this row still
				// renders on the current pass.
				EMClient.getInstance().chatManager().deleteConversation(username, true);
			}
		}
		// Every row except the cooperation one uses this adapter, with the default user photo as
		// fallback. This covers both single chats and groups.
		if (!username.equals("cooperation-system")) {
			mAdapter = new NineGridImageViewAdapter<String>() {
						@Override
						public void onDisplayImage(Context context, ImageView imageView, String s) {
							imageLoader.displayImage(imageView, s, null, R.drawable.default_user_photo);
						}

						@Override
						public ImageView generateImageView(Context context) {
							return super.generateImageView(context);
						}
					};
		}
		vh.chat_group_img.setAdapter(mAdapter);
		vh.chat_group_img.setImagesData(listUrl);

		// The divider is hidden on the last row only.
		if (position == getCount() - 1) {
			vh.chat_view_line.setVisibility(View.GONE);
		} else {
			vh.chat_view_line.setVisibility(View.VISIBLE);
		}

		// Digest, time and failure mark are set only when the conversation holds messages. A
		// failed send marks only outgoing messages.
		if (conversation.getAllMsgCount() > 0) {
			EMMessage lastMessage = conversation.getLastMessage();
			vh.msg.setText(SmileUtils.getSmiledText(context, EaseCommonUtils.getMessageDigest(lastMessage, (context))),
					TextView.BufferType.SPANNABLE);
			vh.msg_time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
				vh.msg_fail_state.setVisibility(View.VISIBLE);
			} else {
				vh.msg_fail_state.setVisibility(View.GONE);
			}
		}

		if (conversation.getUnreadMsgCount() > 0) {
			// Counts above 99 show as "99+".
			if (conversation.getUnreadMsgCount() > 99) {
				vh.unread_chat_number.setText("99+");
			} else {
				vh.unread_chat_number.setText(conversation.getUnreadMsgCount() + "");
			}
			vh.unread_chat_number.setVisibility(View.VISIBLE);
		} else {
			vh.unread_chat_number.setVisibility(View.GONE);
		}


		return convertView;
	}
	
	/**
	 * Posts the account id to the friend-info endpoint. When success is 0 and data is present, it
	 * saves the doctor as a contact under the current user and refreshes the list. Any other
	 * success value shows the server message. The context must be both an ActivityHandlerInterface
	 * and a MainActivity.
	 */
	public void getDoctorInfo(String info){
		JSONObject doctor_Info = new JSONObject();
		try {
			doctor_Info.put("easemob_account", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpTask httpTask = new HttpTask((ActivityHandlerInterface) context) {
			
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if(httpResult != null){
					if(httpResult.getJsonObject() != null){
						JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
						int success = jsonObjectProxy.getIntOrNull("success");
						String message = jsonObjectProxy.getStringOrNull("message");
						if (success == 0) {
							JSONObjectProxy data_json = jsonObjectProxy.getJSONObjectOrNull("data");
							if (data_json != null) {
								Gson gson = new Gson();
								DoctorDetail doctorInfo = gson.fromJson(data_json.toString(), DoctorDetail.class);
								EaseUser easeUser = new EaseUser(info);
								easeUser.setNick(doctorInfo.getName());
								easeUser.setAvatar(doctorInfo.getAvatar_url());
								easeUser.setHospital(doctorInfo.getHospital());
								easeUser.setDepartment(doctorInfo.getDepartment());
								easeUser.setLevel(doctorInfo.getLevel());
								easeUser.setDescription(doctorInfo.getDescription());
								easeUser.setSpeciality(doctorInfo.getSpeciality());
								easeUser.setFriend(doctorInfo.isFriend());
								easeUser.setProject_url(doctorInfo.getProject_url());
								UserDaoFriendAndGroups.saveContact(easeUser, ((MainActivity) context).getUser_name());
								notifyDataSetChanged();
							}
						} else {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
			@Override
			public void onProgress(int Progress, int Total) {
			}
			
			@Override
			public void onError(HttpError httpError) {
				if(httpError != null){
					// 101: connection error
					if(httpError.getErrorCode() == 101){
						Toast.makeText(context, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		String doctor_info = "/doctors/friend_info";
		httpSetting.setFunctionId(doctor_info);
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setJsonParams(doctor_Info.toString());
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	class ViewHolder {
		NineGridImageView chat_group_img;
		TextView name;
		TextView msg_time;
		TextView msg;
		ImageView msg_sending_state;
		ImageView msg_fail_state;
		View chat_view_line;
		TextView unread_chat_number;
	}


}
