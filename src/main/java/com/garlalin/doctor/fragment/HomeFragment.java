/*
 * Shows the doctor's recent conversations as a pull-to-refresh list, with an optional
 * message-board row pinned above them. The list is always read from the local recent-contacts
 * table (PatientLastDBHelper). Server syncs and the instant-messaging client only write into that
 * table and then re-read it. A pull refresh fetches groups and patients incrementally and
 * re-fetches rows marked "online"; the patient handler then calls updateMessage, which merges
 * conversations with unread messages into the table. Accounts that cannot be resolved locally
 * trigger getPatientInfo, whose handler calls refresh to run the merge again. The setHeaderData
 * step sets showMessageBoard and userProfileInfo, and setData and the board click handler read
 * them, so the header is loaded before the list.
 */
package com.garlalin.doctor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.ChatActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.MassChatActivity;
import com.garlalin.doctor.activity.MessageBoardActivity;
import com.garlalin.doctor.adapter.HomeAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.LeaveMessage;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.bean.OrderType;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.MassGroupDBHelper;
import com.garlalin.doctor.database.MessageBoardDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.listener.OnlineRefreshLinstener;
import com.garlalin.doctor.tool.CommonUtils;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the list's pull listener (onRefresh/onLoadMore) and as an online-refresh listener
 * that registers itself with the shared listener list.
 */
public class HomeFragment extends BaseFragment implements XListView.IXListViewListener, OnlineRefreshLinstener {

    /**
     * Pull-to-refresh list of recent contacts; its reported positions include header rows, so
     * every position-to-item conversion subtracts two.
     */
    private XListView recent_contacts_list;

    /**
     * Holds the UserMsgSm rows read from the recent-contacts table; indexes here are list
     * positions minus two.
     */
    private HomeAdapter adapter;

    /**
     * Empty-state text that replaces the list when the table has no rows and no message board is
     * shown.
     */
    private TextView no_patient_chat;

    /**
     * Unread-count badge inside the board header, filled from the "board_message_<user id>"
     * preference in setHeaderData.
     */
    private TextView unread_board_msg_number;

    /**
     * Preview line of the board header; set to the newest board message or to an empty string.
     */
    private TextView message_last;

    /**
     * True only while the user profile carries a board message; setData keeps the list visible
     * with zero rows when this is true, because the board header alone still has to be shown.
     */
    private boolean showMessageBoard = false;

    /**
     * Profile loaded by setHeaderData and read later by the board click handler and the
     * authentication dialog; it stays null until setHeaderData has run.
     */
    private UserProfileInfo userProfileInfo;

    private TextView header_unread_msg_number;

    /**
     * Inner row of the board header layout; its visibility is toggled while the inflated parent
     * stays attached to the list.
     */
    private View boardHeaderView;

    /**
     * Title of the board row; setHeaderData uses the board's own name, or the fixed text "留言板"
     * (message board) when that name is null.
     */
    private TextView boardNameText;

    private TextView msg_time;

    private TextView patient_msg;

    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        // The view is attached later by the caller, so the inflation passes false here; the host
        // activity is cast to FrameActivity, which the rest of the fragment uses for user name,
        // user id and the unread label.
        View mainView = inflater.inflate(R.layout.home_layout, container, false);
        setCurrentActivity((FrameActivity) getActivity());
        return mainView;
    }

    @Override
    protected void init(View mainView, Bundle savedInstanceState) {
        // Registration comes before view setup; neither step reads the other's state, but
        // onRefresh(boolean) calls setData, which needs the list built by initView.
        initReceiver();
        initView(mainView);
    }

    private void initReceiver() {
        // Registers this fragment so that onRefresh(boolean) notifications reach setData.
        addRefreshListener(this);
    }

    /**
     * Order-type notifications need no action on this screen and are ignored.
     */
    @Override
    public void onRefresh(OrderType order_type) {

    }

    /**
     * Only a true flag reloads from the local table; no server request is made here.
     */
    @Override
    public void onRefresh(boolean is_refresh) {
        if (is_refresh) {
            setData();
        }
    }

    /**
     * 注册刷新监听器
     */
    @Override
    public void addRefreshListener(OnlineRefreshLinstener l) {
        // The membership check keeps a listener from being added twice, so each notification
        // reaches it once.
        if (!msgListeners.contains(l)) {
            msgListeners.add(l);
        }
    }

    /**
     * 注销刷新监听器
     */
    @Override
    public void removeRefreshListener(OnlineRefreshLinstener l) {
        msgListeners.remove(l);
    }

    /**
     * Reloads header and list on every return to the fragment, so changes stored while another
     * screen was open appear on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // setHeaderData runs first, so setData reads the current showMessageBoard value.
        setHeaderData();
        setData();
    }

    private void initView(View view) {
        recent_contacts_list = (XListView) view.findViewById(R.id.recent_contacts_list);
        no_patient_chat = (TextView) view.findViewById(R.id.no_patient_chat);
        // The adapter is created before the header is built, but it is attached to the list only
        // after setMessageBoard has added the header.
        adapter = new HomeAdapter(getCurrentActivity());

        // The header is added before setAdapter, because on older platform versions ListView
        // rejects addHeaderView once an adapter is set.
        setMessageBoard();
        recent_contacts_list.setPullRefreshEnable(true);
        // Load-more is off, which is why onLoadMore is empty; only pull-down refresh reaches
        // onRefresh().
        recent_contacts_list.setPullLoadEnable(false);
        recent_contacts_list.setXListViewListener(this);
        recent_contacts_list.setAdapter(adapter);

        recent_contacts_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Converts the list position to an adapter index by skipping the two header rows;
                // for example, the first contact row reports position 2 and maps to item 0. A tap
                // on a header yields a negative index, and the null check below then ignores the
                // tap.
                int pos = position - 2;
                final UserMsgSm item = adapter.getItem(pos);
                if (item != null) {
                    PatientDBHelper.getPatient(getCurrentActivity().getUser_name(), item.getId(), getActivity());
                    // Group-send rows with a positive id open the group chat only when the group
                    // is found in the local table; otherwise the tap does nothing.
                    if (item.getId() > 0 && item.getMsg_type() != null && "mass".equals(item.getMsg_type())) {
                        MassGroupInfo massGroupInfo = MassGroupDBHelper.getMassGroup(getCurrentActivity().getUser_name(), item.getId(), getCurrentActivity());
                        if (massGroupInfo != null) {
                            Intent intent = new Intent(getCurrentActivity(), MassChatActivity.class);
                            intent.putExtra("mass_group_info", massGroupInfo);
                            startActivity(intent);
                        }
                    } else {
                        // The system account opens the chat directly without any account-prefix
                        // check.
                        if (item.getEasemob_account() != null && "admin".equals(item.getEasemob_account())) {
                            toChatActivity(item);
                        } else {
                            if (item.getEasemob_account() != null) {
                                // Accounts starting with "d" are dropped from the list and the
                                // toast reports that the patient does not exist. Other non-null
                                // accounts open the chat, and rows with a null account are
                                // ignored.
                                if (item.getEasemob_account().startsWith("d")) {
                                    // The raw list position is passed on because delete subtracts
                                    // the header offset itself.
                                    delete(position);
                                    Toast.makeText(getCurrentActivity(), "该患者不存在", Toast.LENGTH_SHORT).show();
                                } else {
                                    toChatActivity(item);
                                }
                            }
                        }
                    }
                }
            }
        });

        recent_contacts_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                showDeleteDialog(position);
                // Returning true consumes the long press, so the click handler does not also run
                // for the same touch.
                return true;
            }
        });

    }

    /**
     * Opens a one-to-one chat (chatType 1) with the row's patient details, plus the doctor's own
     * avatar read from the user table.
     */
    private void toChatActivity(UserMsgSm item) {
        Intent intent = new Intent(getCurrentActivity(), ChatActivity.class);
        intent.putExtra("patient_id", item.getId());
        intent.putExtra("patient_account", item.getEasemob_account());
        intent.putExtra("patient_name", item.getName());
        intent.putExtra("patient_avator", item.getAvatar_url());
        UserProfileInfo u = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                getCurrentActivity());
        intent.putExtra("my_avator", u.getAvatar_url());
        intent.putExtra("chatType", 1);
        intent.putExtra("will_end_at", item.getWill_end_at());
        startActivity(intent);
        // Unread is cleared both in the table and on the in-memory item, so the badge disappears
        // at once without a reload from the table.
        PatientLastDBHelper.clearUnread(getCurrentActivity().getUser_name(), item, getCurrentActivity());
        item.setUnread(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the message-board header from a layout that reuses the contact-row ids (portrait,
     * name, message, unread count). It keeps references to those views in fields for setHeaderData
     * and attaches the inflated parent as a list header.
     */
    public void setMessageBoard() {
        LayoutInflater inflater = (LayoutInflater) getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the view is handed to addHeaderView rather than added
        // to a container.
        View headview_parent = inflater.inflate(R.layout.home_board_msg_layout, null);
        boardHeaderView = headview_parent.findViewById(R.id.headview_msg);
        ImageView image = (ImageView) boardHeaderView.findViewById(R.id.patient_portrait);
        image.setImageResource(R.drawable.message_board);
        boardNameText = (TextView) boardHeaderView.findViewById(R.id.patient_name);
        message_last = (TextView) boardHeaderView.findViewById(R.id.patient_msg);
        unread_board_msg_number = (TextView) boardHeaderView.findViewById(R.id.unread_msg_number);
        recent_contacts_list.addHeaderView(headview_parent);
    }

    //进入认证流程
    public void showConfirmDialogAuthed() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        // The dialog is shown before its window content is replaced, so that the dialog's own
        // layout setup does not overwrite the custom layout.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("完成实名认证以使用该功能");
        title.setTextSize(20);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("为了保证信息的准确与安全，在您尚未通过实名认证时，暂不能使用该功能。");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setText("去认证");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userProfileInfo is non-null here, because this dialog is opened only from the
                // board listener that setHeaderData installs after a non-null check.
                if ("waiting_auth".equals(userProfileInfo.getState()) || "auth_rejected".equals(userProfileInfo.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
                    startActivity(intent);
                } else if ("init".equals(userProfileInfo.getState()) || "base_info_updated".equals(userProfileInfo.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
                    startActivity(intent);
                }
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these two flags lets the dialog window take focus and the input method; the
        // soft keyboard is then requested as visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Takes the raw list position; delete performs the header-offset conversion.
     */
    private void showDeleteDialog(final int postion) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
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
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Removes one recent-contact row, given its raw list position (adapter index plus two).
     */
    private void delete(int postion) {
        UserMsgSm item = adapter.getItem(postion - 2);
        if (item != null) {
            EMConversation tobeDeleteCons = EMClient.getInstance().chatManager().getConversation(item.getEasemob_account());
            if (tobeDeleteCons != null) {
                // Marking the IM conversation read matters because updateMessage only picks up
                // conversations with unread messages. Without this step, the next merge would
                // write the deleted row back.
                tobeDeleteCons.markAllMessagesAsRead();
            }
            adapter.remove(postion - 2);
            // The row is removed from the adapter and from the table; setData then re-reads the
            // table, and the activity's total unread label is recomputed.
            PatientLastDBHelper.deleteMessage(getCurrentActivity().getUser_name(), item, getCurrentActivity());
            setData();
            getCurrentActivity().updateUnreadLabel();
        }
    }

    /**
     * Reloads the adapter from the recent-contacts table. A null result leaves the list and the
     * refresh time untouched. An empty result with no board switches to the empty-state text
     * without clearing the adapter.
     */
    public void setData() {
        ArrayList<UserMsgSm> infos = PatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(), getCurrentActivity());
        if (infos != null) {

            // showMessageBoard must already be current, which is why callers run setHeaderData
            // first; example: zero rows but a board message → the list stays visible showing only
            // the board row.
            if (infos.size() > 0 || showMessageBoard) {
                recent_contacts_list.setVisibility(View.VISIBLE);
                no_patient_chat.setVisibility(View.GONE);
                adapter.setData(infos);

            } else {
                recent_contacts_list.setVisibility(View.GONE);
                no_patient_chat.setVisibility(View.VISIBLE);
            }
            setRefreshTime();
        }
    }

    /**
     * Merges IM conversations into the recent-contacts table and redraws the list from it. When
     * the IM client is not connected, only the refresh time is updated.
     */
    private void updateMessage() {
        if (EMClient.getInstance().isConnected()) {
            ArrayList<UserMsgSm> infos = new ArrayList<UserMsgSm>();
            Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
            Iterator<EMConversation> it = conversations.values().iterator();
            while (it.hasNext()) {
                EMConversation conversation = it.next();
                // Only conversations with unread messages and a non-blank id qualify, and the id
                // must start with "p" or be exactly "admin"; for example, "p123" with 2 unread
                // passes, while "d45" is skipped.
                if (conversation.getUnreadMsgCount() > 0 && conversation.conversationId() != null
                        && !conversation.conversationId().trim().equals("")
                        && (conversation.conversationId().startsWith("p") || conversation.conversationId().equals("admin"))) {
                    UserMsgSm item = new UserMsgSm();

                    //获取会话用户的环信ID
                    String easemob_account = conversation.conversationId();
                    item.setEasemob_account(easemob_account);
                    // Name resolution has three levels. The system account gets the fixed name
                    // "系统消息" (system message). Otherwise the local patient table is tried, then an
                    // existing recent-contacts row, which marks the item "online". As a last
                    // resort, a server lookup is started.
                    if ("admin".equals(easemob_account)) {
                        item.setName("系统消息");
                    } else {
                        PatientInfo patient = PatientDBHelper.getPatient(getCurrentActivity().getUser_name(), easemob_account, getCurrentActivity());
                        if (patient != null) {
                            item.setId(patient.getUid());
                            item.setName(patient.getName());
                            item.setAvatar_url(patient.getAvatar_url());
                        } else {
                            UserMsgSm sm_on = PatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(), easemob_account, getCurrentActivity());
                            if (sm_on != null) {
                                item.setId(sm_on.getId());
                                item.setName(sm_on.getName());
                                item.setMsg_type("online");
                                item.setAvatar_url(sm_on.getAvatar_url());
                                item.setGender(sm_on.getGender());
                                item.setWill_end_at(sm_on.getWill_end_at());
                            } else {
                                // The lookup's handler writes the row and calls refresh, so this
                                // conversation is merged on that later pass rather than this one.
                                getPatientInfo(easemob_account);
                            }
                        }
                    }
                    EMMessage lastMessage = conversation.getLastMessage();
                    //设置消息摘要
                    item.setLastmessage(CommonUtils.getMessageDigest(lastMessage, getCurrentActivity()));
                    item.setLast_time(lastMessage.getMsgTime());
                    // Fail codes: 1 = outgoing send failed, 2 = outgoing still sending, 0 =
                    // outgoing sent, 3 = anything else, including every received message.
                    if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
                        item.setFail(1);
                    } else if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.INPROGRESS) {
                        item.setFail(2);
                    } else if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.SUCCESS) {
                        item.setFail(0);
                    } else {
                        item.setFail(3);
                    }
                    item.setUnread(conversation.getUnreadMsgCount());
                    // An item is written back if its account has a local patient record, is the
                    // system account, or was filled from the recent-contacts table. Items still
                    // waiting on the server are not saved by this pass.
                    PatientInfo sm = PatientDBHelper.getPatient(getCurrentActivity().getUser_name(), item.getEasemob_account(), getCurrentActivity());
                    // Items still waiting for the server lookup are left out of this write; their
                    // row arrives through getPatientInfo.
                    if (sm != null || "admin".equals(item.getEasemob_account()) || "online".equals(item.getMsg_type())) {
                        infos.add(item);
                    }
                }
            }
            // The table is written only when something qualified. The header and the adapter are
            // refreshed either way, while connected.
            if (infos.size() > 0) {
                PatientLastDBHelper.updateLastUsers(getCurrentActivity().getUser_name(), infos, getCurrentActivity());
            }

            setHeaderData();
            adapter.setData(PatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(), getCurrentActivity()));
        }
        setRefreshTime();
    }

    /**
     * Pull-refresh runs the group and patient syncs and re-fetches the details of every row typed
     * "online". The patient handler then starts the IM merge through updateMessage.
     */
    @Override
    public void onRefresh() {
        updateGroups();
        updatePatients();
        ArrayList<UserMsgSm> onListUser = PatientLastDBHelper.getSpecialPatients(getCurrentActivity().getUser_name(), "online", getCurrentActivity());
        if (onListUser != null && onListUser.size() > 0) {
            getEasemobPatients(onListUser);
        }
        // The pull indicator is stopped once the requests have been issued here, not from their
        // handlers; any list change arrives later through updateMessage or refresh.
        recent_contacts_list.stopRefresh();
    }

    private void setRefreshTime() {
        // Pattern "a hh:mm:ss" gives the AM/PM marker followed by a 12-hour clock in the default
        // locale; for example, 14:05:09 formats as "PM 02:05:09" in an English locale.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("a hh:mm:ss");
        String date = sDateFormat.format(new Date());
        recent_contacts_list.setRefreshTime(date);
    }

    /**
     * Left empty because load-more is disabled in initView.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Public entry for re-running the IM merge; the server-lookup handlers also call it after
     * writing rows.
     */
    public void refresh() {
        updateMessage();

    }

    public void refreshHeader() {
        setHeaderData();
    }

    /**
     * Reloads the profile and sets showMessageBoard. It shows and wires the board header when the
     * profile has a board message, then fills in the unread badge and the newest-message preview.
     */
    public void setHeaderData() {
        userProfileInfo = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
        if (userProfileInfo != null && userProfileInfo.getBoardMessage() != null) {
            showMessageBoard = true;
            // The listener is re-created on each call, so it always reads the current
            // userProfileInfo field; unauthenticated users get the authentication dialog instead
            // of the board.
            boardHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("authenticated".equals(userProfileInfo.getState())) {
                        Intent intent = new Intent(getCurrentActivity(), MessageBoardActivity.class);
                        startActivity(intent);
                        // Opening the board resets the stored unread message id and the unread
                        // count for this user id, and deletes the stored last message, so the next
                        // setHeaderData shows no badge or preview.
                        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
                                .putString("unread_board_message_id_" + getCurrentActivity().getUser_id(), "").commit();
                        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()  //保存消息数量
                                .putInt("board_message_" + getCurrentActivity().getUser_id(), 0).commit();
                        MessageBoardDBHelper.deleteLastMessage(getCurrentActivity(), getCurrentActivity().getUser_id());
                    } else {
                        showConfirmDialogAuthed();
                    }
                }
            });
            boardNameText.setText((userProfileInfo.getBoardMessage().getName() == null) ? "留言板" : userProfileInfo.getBoardMessage().getName());
            boardHeaderView.setVisibility(View.VISIBLE);
        } else {
            showMessageBoard = false;
            boardHeaderView.setVisibility(View.GONE);
        }

        //头部留言板消息数显示

        if (showMessageBoard) {
            // The count comes from the "androidClient" preferences under "board_message_<user
            // id>", defaulting to 0; the badge shows only for counts above 0.
            int board_message_count = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("board_message_" + getCurrentActivity().getUser_id(), 0);
            if (board_message_count > 0) {
                unread_board_msg_number.setText(String.valueOf(board_message_count));
                unread_board_msg_number.setVisibility(View.VISIBLE);
            } else {
                unread_board_msg_number.setVisibility(View.GONE);
            }
            //头部留言板最新消息显示
            LeaveMessage last_board_msg = MessageBoardDBHelper.getLastMessage(getCurrentActivity().getUser_id(), getCurrentActivity());
            // With a positive count and a stored message, the preview reads "<nickname> posted a
            // new message on <date>"; for example, count 3 and nickname "Li" give a preview that
            // starts with "Li".
            if (board_message_count > 0 && last_board_msg != null) {
                message_last.setText(last_board_msg.getNickname() + "在" + DateUtil.stamp2CnYMD(last_board_msg.getCreated_at()) + "发布了新的留言");
            } else {
                // A stored message with a zero count is stale and is deleted, so it will not
                // reappear as a preview later.
                if (last_board_msg != null) {
                    MessageBoardDBHelper.deleteLastMessage(getCurrentActivity(), getCurrentActivity().getUser_id());
                }
                message_last.setText("");
            }
        }
    }

    /**
     * Syncs patients changed since the newest local timestamp. A first sync (last_time 0) inserts
     * the rows, and later syncs replace them. Names in the recent-contacts table are refreshed
     * afterwards.
     */
    private void updatePatients() {
        final long last_time = PatientDBHelper.getLastTime(getCurrentActivity().getUser_name(), getCurrentActivity());
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    final int success = jSONObjectProxy.getIntOrNull("success");
                    final String message = jSONObjectProxy.getStringOrNull("message");

                    // A "success" value of 0 means the request succeeded; any other value shows
                    // the server's message as a toast.
                    if (success == 0) {

                        final JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            final List<PatientInfo> list = gson.fromJson(data.toString(), new TypeToken<List<PatientInfo>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {

                                if (last_time > 0) {
                                    // Lists longer than 100 are written on a new thread, and
                                    // shorter ones inline on the current thread; the application
                                    // context is used for these writes.
                                    if (list.size() > 100) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PatientDBHelper.replacePatients(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                                PatientLastDBHelper.refreshName(list, GarlalinDoctorApplication.getInstance());
                                            }
                                        }).start();
                                    } else {
                                        PatientDBHelper.replacePatients(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                        PatientLastDBHelper.refreshName(list, GarlalinDoctorApplication.getInstance());
                                    }
                                } else {
                                    if (list.size() > 100) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PatientDBHelper.insertPatients(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                                PatientLastDBHelper.refreshName(list, GarlalinDoctorApplication.getInstance());
                                            }
                                        }).start();
                                    } else {
                                        PatientDBHelper.insertPatients(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                        PatientLastDBHelper.refreshName(list, GarlalinDoctorApplication.getInstance());

                                    }
                                }
                            }
                            // Runs after any non-null data array, even an empty one, so each
                            // successful patient sync also triggers the IM merge.
                            updateMessage();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                System.out.println("数据处理结束了");
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 produces a network-error toast; other errors pass
                    // silently.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        };
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        // The since parameter carries the local timestamp; for example, last_time 0 requests
        // "patients?since=0".
        httpSetting.setFunctionId("patients?since=" + last_time);
        httpSetting.setUrl("https://api.medsvc.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Group sync using the same since-timestamp rules, success check and 100-item threading
     * threshold as updatePatients. Unlike that method, it triggers no list update.
     */
    private void updateGroups() {
        final long last_time = GroupDBHelper.getLastTime(getCurrentActivity().getUser_name(), getCurrentActivity());
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    final int success = jSONObjectProxy.getIntOrNull("success");
                    final String message = jSONObjectProxy.getStringOrNull("message");

                    if (success == 0) {

                        final JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");

                        if (data != null) {
                            Gson gson = new Gson();
                            final List<GroupingInfo> list = gson.fromJson(data.toString(), new TypeToken<List<GroupingInfo>>() {
                            }.getType());

                            if (list != null && list.size() > 0) {

                                if (last_time > 0) {

                                    if (list.size() > 100) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                            }
                                        }).start();
                                    } else {
                                        GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                    }
                                } else {
                                    if (list.size() > 100) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                            }
                                        }).start();
                                    } else {
                                        GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(), list, GarlalinDoctorApplication.getInstance());
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        };
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("groups/list_with_doctors?since=" + last_time);
        httpSetting.setUrl("https://api.medsvc.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Re-fetches server details for recent rows marked "online". Their IM accounts are sent as a
     * JSON body {"easemob_accounts":[...]}, and each returned record is written onto its existing
     * row.
     */
    private void getEasemobPatients(List<UserMsgSm> users) {
        List<String> accounts = new ArrayList<String>();
        for (UserMsgSm user : users) {
            accounts.add(user.getEasemob_account());
        }
        JSONObject jsonobject = new JSONObject();
        JSONArray jsonArray;
        try {
            // If building the array or body fails, the error is only printed and the request still
            // goes out with whatever the object holds.
            jsonArray = new JSONArray(accounts);
            jsonobject.put("easemob_accounts", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                    if (success == 0 && data != null) {
                        if (data.length() > 0) {
                            ArrayList<UserMsgSm> sm_on_users = new ArrayList<UserMsgSm>();
                            try {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) data.get(i);
                                    // Each record must contain will_end_at, name, avatar_url, id
                                    // and easemob_account; a missing key throws and ends the loop.
                                    long will_end_at = jsonObject.getLong("will_end_at");
                                    String name = jsonObject.getString("name");
                                    String avatar_url = jsonObject.getString("avatar_url");
                                    int patient_id = jsonObject.getInt("id");
                                    String easemob_account = jsonObject.getString("easemob_account");
                                    UserMsgSm sm_on = PatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(), easemob_account, getCurrentActivity());
                                    // Returned accounts without a row in the table are skipped;
                                    // this call only updates rows and never creates them.
                                    if (sm_on != null) {
                                        sm_on.setId(patient_id);
                                        sm_on.setAvatar_url(avatar_url);
                                        sm_on.setName(name);
                                        sm_on.setWill_end_at(will_end_at);
                                        sm_on.setMsg_type("online");
                                        sm_on_users.add(sm_on);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Rows collected before any parse failure are still saved, and refresh
                            // then re-runs the IM merge over the updated table.
                            PatientLastDBHelper.updateLastUsers(getCurrentActivity().getUser_name(), sm_on_users, getCurrentActivity());
                            refresh();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();

                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        };
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(jsonobject.toString());
        httpSetting.setFunctionId("im_orders/air_flows_easemob_accounts");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Resolves one unknown IM account through the server and stores it in the recent-contacts
     * table as an "online" row.
     */
    private void getPatientInfo(final String easemob) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    Integer success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                    if (success == 0) {
                        if (data != null) {
                            if (data.length() > 0) {

                                try {
                                    // Only the first record of the returned array is used.
                                    JSONObject jsonObject = (JSONObject) data.get(0);
                                    long will_end_at = jsonObject.getLong("will_end_at");
                                    String name = jsonObject.getString("name");
                                    String avatar_url = jsonObject.getString("avatar_url");
                                    int patient_id = jsonObject.getInt("id");
                                    UserMsgSm sm_on = PatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(), easemob, getCurrentActivity());
                                    // An existing row is updated in place; otherwise a new row is
                                    // built carrying the account, so the lookup in updateMessage
                                    // can find it.
                                    if (sm_on != null) {
                                        sm_on.setId(patient_id);
                                        sm_on.setAvatar_url(avatar_url);
                                        sm_on.setMsg_type("online");
                                        sm_on.setName(name);
                                        sm_on.setWill_end_at(will_end_at);
                                        PatientLastDBHelper.updateLastUser(getCurrentActivity().getUser_name(), sm_on, getCurrentActivity());
                                    } else {
                                        UserMsgSm newUser = new UserMsgSm();
                                        newUser.setId(patient_id);
                                        newUser.setAvatar_url(avatar_url);
                                        newUser.setEasemob_account(easemob);
                                        newUser.setName(name);
                                        newUser.setMsg_type("online");
                                        newUser.setWill_end_at(will_end_at);
                                        PatientLastDBHelper.updateLastUser(getCurrentActivity().getUser_name(), newUser, getCurrentActivity());
                                    }
                                    // Because the row now exists, the next updateMessage pass
                                    // takes the recent-contacts branch and does not request this
                                    // account again.
                                    refresh();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int i, int i1) {

            }
        };
        // Unlike the other requests here, this lookup shows the progress bar.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The account is appended unencoded as the easemob_account query value, for example
        // "im_orders/air_flows?easemob_account=p123".
        httpSetting.setFunctionId("im_orders/air_flows?easemob_account=" + easemob);
        httpSetting.setUrl("https://api.medsvc.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }
}
