/*
 * Shows the cooperation tab: for an authenticated user, a list of chat conversations under a
 * header with new-friend and contact entries; for any other user, an authentication prompt. init
 * loads the user's profile from the local database, then initView builds the list, header and
 * click handlers, then initPop builds the bottom popup that the title-bar add button opens.
 * refreshUnreadMsg rebuilds the shared conversationList from the chat SDK, newest first, and
 * passes it to the adapter. The header sits at list position 0, so each list position maps to
 * adapter index position - 1.
 */
package com.garlalin.doctor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMConversation.EMConversationType;
import com.garlalin.doctor.ApplicationHelper;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AddFriendsActivity;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.ContactListActivity;
import com.garlalin.doctor.activity.CooperationChatActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.NewFriendActivity;
import com.garlalin.doctor.adapter.ChatListItemAdapter;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.easeui.GroupPickContactsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CooperationFragment extends BaseFragment {

	private LinearLayout ll_popup;
	private PopupWindow pop = null;

	private ListView chat_list;

	private RelativeLayout go_authentication;
	private UserProfileInfo info;

	protected TextView no_chat_text = null;
    /**
     * 会话列表
     */
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private ChatListItemAdapter chatListItemAdapter;
	private ImageView new_friend_red_circle;
	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_cooperation, container,
				false);
		// The host is cast to FrameActivity and stored, and every later getCurrentActivity() call
		// relies on it, so this fragment can only sit inside a FrameActivity.
		setCurrentActivity((FrameActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		// The profile is looked up by the current activity's user name; its state string decides
		// which view initView shows.
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
				getCurrentActivity());
		setPageTitle(R.string.cooperation);

		initView(view);
		initPop();

	}

	private void initView(final View view) {

		chat_list = (ListView) view.findViewById(R.id.chat_list);

		go_authentication = (RelativeLayout) view
				.findViewById(R.id.go_authentication);

		// Only the exact state "authenticated" shows the chat list and the add button; every other
		// state hides the list and shows the authentication entry.
		if ("authenticated".equals(info.getState())) {
			go_authentication.setVisibility(View.GONE);
			chat_list.setVisibility(View.VISIBLE);
			setImageTitleBtnRight(R.drawable.add_friend_icon,
					new View.OnClickListener() {

						@Override
						public void onClick(View paramView) {
							ll_popup.startAnimation(AnimationUtils
									.loadAnimation(getCurrentActivity(),
											R.anim.activity_translate_in));
							// pop and ll_popup are created by initPop, which init calls right
							// after initView, so both exist before this click can happen.
							pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
						}
					});
		} else {
			go_authentication.setVisibility(View.VISIBLE);
			chat_list.setVisibility(View.GONE);

			go_authentication.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent;
					// Waiting or rejected users go to the certification progress screen, and
					// "init" or "base_info_updated" users go to start authentication; any other
					// state makes this click do nothing.
					if ("waiting_auth".equals(info.getState())
							|| "auth_rejected".equals(info.getState())) {
						intent = new Intent(getCurrentActivity(),
								CertificationProcessActivity.class);
						startActivity(intent);

					} else if ("init".equals(info.getState())
							|| "base_info_updated".equals(info.getState())) {
						intent = new Intent(getCurrentActivity(),
								GoAuthenticationActivity.class);
						startActivity(intent);
					}
				}
			});
		}
		
		
		LayoutInflater mInflater = (LayoutInflater) getCurrentActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headView = mInflater.inflate(R.layout.chat_list_head_layout, null);
		RelativeLayout new_friend = (RelativeLayout) headView
				.findViewById(R.id.new_friend);
		RelativeLayout address_list = (RelativeLayout) headView
				.findViewById(R.id.address_list);
		new_friend_red_circle = (ImageView) headView
				.findViewById(R.id.new_friend_red_circle);
		View top_list_line = headView.findViewById(R.id.top_list_line);
		top_list_line.setVisibility(View.GONE);
		no_chat_text = (TextView) headView.findViewById(R.id.no_chat_text);
		// This must run after new_friend_red_circle is assigned above, because it sets that view's
		// visibility.
		showNewFriendInvite();
		new_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getCurrentActivity(),
						NewFriendActivity.class);

				// 清除新朋友通知
				getCurrentActivity()
						.getSharedPreferences("androidClient", Context.MODE_PRIVATE)
						.edit()
						.putBoolean(
								"new_friend_notice"
										+ getCurrentActivity().getUser_name(),
								false).commit();

				new_friend_red_circle.setVisibility(View.GONE);// 隐藏新朋友红点
				// The flag key is "new_friend_notice" plus the user name, the same per-account key
				// showNewFriendInvite reads, so the red dot stays hidden until the flag is set
				// again.
				startActivity(intent);
			}
		});

		address_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getCurrentActivity(),
						ContactListActivity.class);
				startActivity(intent);
			}
		});
		
		// The header is added before setAdapter, which older Android versions require. It takes
		// position 0 and shifts every conversation down by one.
		chat_list.addHeaderView(headView);
		
		chatListItemAdapter = new ChatListItemAdapter(getCurrentActivity());
		// refreshUnreadMsg needs the adapter created just above and the no_chat_text view from the
		// header, so it has to stay below both.
		refreshUnreadMsg();
		chat_list.setAdapter(chatListItemAdapter);

		chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the header (position 0) does nothing here; for example, position 3 opens
				// adapter item 2.
				if (position > 0) {
					EMConversation conversation = chatListItemAdapter
							.getItem(position - 1);
					String username = conversation.conversationId();

					Intent intent = new Intent(getCurrentActivity(),
							CooperationChatActivity.class);
					// Only group conversations get chatType 2; single chats pass no chatType
					// extra, only the userId.
					if (conversation.isGroup()) {
						if (conversation.getType() == EMConversationType.GroupChat) {
							// 群聊
							intent.putExtra("chatType", 2);
						}
					}
					intent.putExtra("userId", username);
					startActivity(intent);
				}
				
			}
		});

        // 长按会话弹出删除确认框
        chat_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 位置0是列表头部,不是会话
                if (position > 0) {
                    showDeleteDialog(position-1);
                }
                // Returning true consumes the long press, including on the header, so a normal
                // item click does not also fire.
                return true;

            }
        });

	}

    /**
     * postion is already an adapter index, with the header offset removed by the caller.
     */
    private void showDeleteDialog(final int postion) {

        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        // The custom layout is set only after show(), because the dialog builds its default
        // content when first shown and would replace a layout set earlier.
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前消息？");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               delete(postion);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Clearing these flags and asking for a visible soft input lets the keyboard appear over
        // this custom dialog window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    private void delete(int position) {
        EMConversation tobeDeleteCons = chatListItemAdapter.getItem(position);
        try {
            // The true argument also asks the SDK to delete the stored messages. A failure here is
            // only logged, and the row is still removed from the adapter below.
            EMClient.getInstance().chatManager().deleteConversation(tobeDeleteCons.conversationId(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 删除此会话
        chatListItemAdapter.remove(position);
        // The host activity recomputes its unread label so it no longer counts the deleted
        // conversation.
        getCurrentActivity().updateUnreadCooperationLabel();
    }

	/**
	 * The popup is shown at the bottom by the title-bar add button. Every way of closing it also
	 * clears the slide-in animation started on ll_popup when it opened.
	 */
	public void initPop() {
		pop = new PopupWindow(getCurrentActivity());

		View view = getCurrentActivity().getLayoutInflater().inflate(
				R.layout.item_popupwindows, null);

		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable, together with focusable and outside-touchable, lets a touch
		// outside the popup or the back key dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view
				.findViewById(R.id.parent);
		Button add_friend = (Button) view
				.findViewById(R.id.item_popupwindows_publish_case);
		Button group_chat = (Button) view
				.findViewById(R.id.item_popupwindows_publish_dynamic);
		Button cancel = (Button) view
				.findViewById(R.id.item_popupwindows_cancel);
		add_friend.setText(R.string.add_new_friend);
		group_chat.setText(R.string.chat_group);

		add_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(getCurrentActivity(),
						AddFriendsActivity.class);
				startActivity(intent);
				// The popup is closed after starting the activity, so it is gone when the user
				// comes back to this tab.
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		group_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				pop.dismiss();
				ll_popup.clearAnimation();
				Intent intent = new Intent(getCurrentActivity(),
						GroupPickContactsActivity.class);
				// The contact picker is opened with select_type 1 and an empty userId, the values
				// used here for creating a group chat.
				intent.putExtra("select_type", 1);
				intent.putExtra("userId", "");
				startActivity(intent);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		// The popup layout's root also closes the popup when tapped, the same as the cancel
		// button.
		parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}


    /**
     * 获取所有会话
     *
     */
    protected List<EMConversation> loadConversationList() {
        // The SDK map is iterated while synchronized on it, so the SDK cannot change it during the
        // loop.
        Map<String, EMConversation> map = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        synchronized (map) {
            for (EMConversation conversation : map.values()) {
                // Conversations with no loaded messages are skipped, as are ids starting with "p"
                // and the id "admin".
                if (conversation.getAllMessages().size() != 0) {
                    if (!conversation.conversationId().startsWith("p") && !conversation.conversationId().equals("admin")) {
                        // Each conversation is paired with its last message time, read once here,
                        // so the sort compares fixed values.
                        sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                    }

                }
            }
        }
        // If sorting throws, the error is only logged and the list keeps the map's iteration
        // order.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序,最新的在前
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // The boxed Longs are compared with equals, because == on Long objects would
                // compare references, not values.
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });

    }

    /**
     * 如果有新朋友邀请就显示红点
     */
	public void showNewFriendInvite() {
		try {
			SharedPreferences sp = getCurrentActivity()
					.getSharedPreferences("androidClient", Context.MODE_PRIVATE);
			// The per-user flag defaults to false, so a user with no stored flag sees no red dot.
			// When the flag is set, every call also vibrates and plays a tone.
			if (sp.getBoolean("new_friend_notice" + getCurrentActivity().getUser_name(), false)) {
				new_friend_red_circle.setVisibility(View.VISIBLE);
                ApplicationHelper.getInstance().vibrateAndPlayTone(null);
			} else {
                new_friend_red_circle.setVisibility(View.GONE);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * This is public so callers can refresh the list and the empty-list text. Any exception is
     * only logged, and if it happens before setData the adapter keeps its previous data.
     */
    public void refreshUnreadMsg() {
        try {
            refreshConversationList();
            if (conversationList != null && conversationList.size() > 0) {
                if (no_chat_text != null) {
                    no_chat_text.setVisibility(View.GONE);
                }
            } else {
                if (no_chat_text != null) {
                    no_chat_text.setVisibility(View.VISIBLE);
                }
            }
            chatListItemAdapter.setData(conversationList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshConversationList() {
        // The same list instance is cleared and refilled on every refresh, not replaced with a new
        // one.
        conversationList.clear();
        conversationList.addAll(loadConversationList());
    }

}
