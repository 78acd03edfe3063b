/*
 * Lists the signed-in user's recent online-consultation chats, read from
 * OnlinePatientLastDBHelper, and reloads them on every onResume and whenever a refresh callback
 * arrives with true. The activity registers itself as an OnlineRefreshLinstener in init and
 * unregisters in onDestroy. Tapping a row opens ChatActivity directly when the stored row has a
 * positive id and a chat account. Otherwise, if the stored details are incomplete or expired, it
 * fetches the patient from the server, writes the result back to the local table and then opens
 * the chat. A long press asks for confirmation, then removes the conversation from the list and
 * the local table and marks its SDK messages read.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.OnlinePatientAdapter;
import com.garlalin.doctor.bean.OrderType;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.OnlinePatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.listener.OnlineRefreshLinstener;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线问诊患者列表
 */
public class OnlinePatientActivity extends BaseActivity implements OnlineRefreshLinstener {

    private ListView recent_contacts_list;
    private LinearLayout no_my_dynamic_layout;
    private OnlinePatientAdapter adapter;
    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.online_patient_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("线上咨询患者");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnlinePatientActivity.this.finish();
            }
        });
        // No data is loaded here; the list is filled by setData from onResume.
        initReceiver();
        initView();
    }

    private void initReceiver() {
        addRefreshListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume lets the rows reflect changes made while another screen was in
        // front.
        setData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeRefreshListener(this);
    }

    /**
     * Order-type refreshes are ignored; only the boolean variant reloads the list.
     */
    @Override
    public void onRefresh(OrderType order_type) {
    }

    @Override
    public void onRefresh(boolean is_refresh) {
        // A false flag leaves the list as it is.
        if(is_refresh){
            setData();
        }
    }

    @Override
    public void addRefreshListener(OnlineRefreshLinstener listener) {
        // The contains check keeps one entry per listener, so registering twice does not produce
        // repeated callbacks.
        if (!msgListeners.contains(listener)) {
            msgListeners.add(listener);
        }
    }

    @Override
    public void removeRefreshListener(OnlineRefreshLinstener listener) {
        msgListeners.remove(listener);
    }
    private void initView() {
        no_my_dynamic_layout = (LinearLayout) findViewById(R.id.no_my_dynamic_layout);
        recent_contacts_list = (ListView) findViewById(R.id.recent_contacts_list);
        adapter = new OnlinePatientAdapter(getCurrentActivity());
        recent_contacts_list.setAdapter(adapter);
        recent_contacts_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               UserMsgSm userMsgSm= adapter.getItem(position);
               if(userMsgSm!=null){
                   // The stored row already has a positive patient id and a chat account, so the
                   // chat opens without a network call.
                   if (userMsgSm.getId() > 0 && userMsgSm.getEasemob_account() != null) {
                       intentChat(userMsgSm);
                   } else if (userMsgSm.getId() <= 0 || StringUtils.isEmpty(userMsgSm.getAvatar_url()) ||
                           StringUtils.isEmpty(userMsgSm.getName())||"匿名".equals(userMsgSm.getName())||0==userMsgSm.getWill_end_at()||
                           System.currentTimeMillis()> toMillis(userMsgSm.getWill_end_at())) {
                       // Reached when the row lacks an id, avatar or real name, is named 匿名, has
                       // no end time, or its end time has passed; fresh server data then feeds the
                       // chat. If none of these holds, the tap does nothing.
                       getPatientInfo(userMsgSm.getEasemob_account());
                   }
               }
            }
        });
        recent_contacts_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                showDeleteDialog(position);
                return true;
            }
        });
    }
    /**
     * 将秒转化为毫秒
     * @param will_end_time
     * @return
     */
    private long toMillis(long will_end_time) {
        long end_time =0;
        String input_will_end_time = String.valueOf(will_end_time);
        // Values with fewer than 13 digits are taken as seconds and get three zeros appended, e.g.
        // 86400 becomes 86400000; 13 or more digits are taken as milliseconds already, and 0 stays
        // 0.
        if (input_will_end_time.length()<13){
            end_time =Long.valueOf(input_will_end_time+"000");
        }else {
            end_time =will_end_time;
        }
        return end_time;
    }

    /**
     * 跳转到聊天界面
     * @param userMsgSm
     */
    private void intentChat(UserMsgSm userMsgSm) {
        Intent intent = new Intent(getCurrentActivity(),ChatActivity.class);
        intent.putExtra("patient_id", userMsgSm.getId());
        intent.putExtra("patient_account", userMsgSm.getEasemob_account());
        intent.putExtra("patient_name", userMsgSm.getName());
        intent.putExtra("patient_avator", userMsgSm.getAvatar_url());
        // Looks up the signed-in user's own avatar in the local user table by user name to pass to
        // the chat screen.
        intent.putExtra("my_avator", UserDBHelper.getUser(getCurrentActivity().getUser_name(),getCurrentActivity()).getAvatar_url());
        intent.putExtra("chat_type", 1);
        intent.putExtra("will_end_at",userMsgSm.getWill_end_at());
        startActivity(intent);
        // After the chat starts, the unread count is cleared both in the table and in the
        // in-memory row, and the adapter is redrawn so the list shows it at once.
        OnlinePatientLastDBHelper.clearUnread(getCurrentActivity().getUser_name(),userMsgSm,getCurrentActivity());
        userMsgSm.setUnread(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取病人最新信息
     * @param easemob 得到病人环信ID
     *
     */
    private void getPatientInfo(String easemob) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult result) {
                // A missing result or body is dropped without feedback and no chat opens.
                if (result == null ||
                        result.getJsonObject() == null ) {
                    return;
                }
                JSONObjectProxy json = result.getJsonObject();
                Integer success = json.getIntOrNull("success");
                String msg = json.getStringOrNull("message");
                JSONArrayPoxy data = json.getJSONArrayOrNull("data");
                // A success value of 0 means accepted; otherwise the server message is shown as a
                // toast.
                if (success == 0) {
                    if (data != null && data.length()>0) {
                        try {
                            // Only the first element of data is used; a missing key throws
                            // JSONException, which is logged and keeps the chat from opening.
                            JSONObject patientMsg = (JSONObject) data.get(0);
                            long  will_end_time= patientMsg.getLong("will_end_at");
                            String name = patientMsg.getString("name");
                            String avatar_url = patientMsg.getString("avatar_url");
                            int patient_id = patientMsg.getInt("id");
                            // The stored row is looked up again by chat account; if the table has
                            // no row for it, the server data is discarded and no chat opens.
                            UserMsgSm userMsgSm = OnlinePatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(),easemob,getCurrentActivity());
                            if(userMsgSm !=null){
                                userMsgSm.setId(patient_id);
                                userMsgSm.setAvatar_url(avatar_url);
                                userMsgSm.setName(name);
                                userMsgSm.setWill_end_at(will_end_time);
                                // The table is written before the chat opens, so later taps find
                                // the refreshed id and details.
                                OnlinePatientLastDBHelper.updateLastUser(getCurrentActivity().getUser_name(),userMsgSm,getCurrentActivity());
                                intentChat(userMsgSm);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    Toast.makeText(getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int percent, int length) {
            }

            @Override
            public void onError(HttpError error) {
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId("im_orders/air_flows?easemob_account=" + easemob);
        setting.setUrl("https://api.clinic-service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(setting);
    }

    /**
     * @param postion 弹出删除会话对话框
     */
    private void showDeleteDialog(final int postion) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        // show() comes before setContentView on the window so the custom layout replaces the
        // content the dialog creates when first shown.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前消息？");
        final Button ok = (Button) window.findViewById(R.id.ok);
        final Button cancle = (Button) window.findViewById(R.id.cancle);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by view identity.
                if (v == ok) {
                    delete(postion);
                    dlg.dismiss();
                } else if (v == cancle) {
                    dlg.dismiss();
                }
            }
        };
        ok.setOnClickListener(listener);
        cancle.setOnClickListener(listener);

        // Clearing these flags lets the dialog window take focus and reach the input method, and
        // the soft input mode then asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * @param postion 删除会话
     */
    private void delete(int postion) {

        UserMsgSm userMsgSm = adapter.getItem(postion);
        if(userMsgSm!=null){
            // The conversation is fetched from the chat SDK by the row's account and all its
            // messages are marked read before the row leaves the adapter and the local table.
            EMConversation tobeDeleteCons = EMClient.getInstance().chatManager()
                    .getConversation(userMsgSm.getEasemob_account(), EMConversation.EMConversationType.Chat, true);
            tobeDeleteCons.markAllMessagesAsRead();
            adapter.remove(postion);
            OnlinePatientLastDBHelper.deleteMessage(getCurrentActivity().getUser_name(),userMsgSm,getCurrentActivity());
        }
        // Runs even when no row was found at that position, keeping the empty-state view in step
        // with the adapter.
        hintView();
    }

    /**
     * 设置会话数据
     */
    private void setData() {
        // Rows are scoped to the signed-in user's name, and the adapter's data is replaced as a
        // whole.
        ArrayList<UserMsgSm> infos = OnlinePatientLastDBHelper.getLastUser(getCurrentActivity().getUser_name(),getCurrentActivity());
        adapter.setData(infos);
        hintView();
    }

    /**
     * 没会话时提醒用户没有会话
     */
    private void hintView() {
        // Shows the no-conversation layout in place of the list when the adapter is empty, and the
        // list otherwise.
        if (adapter.getCount() <= 0) {
            no_my_dynamic_layout.setVisibility(View.VISIBLE);
            recent_contacts_list.setVisibility(View.GONE);

        } else {
            no_my_dynamic_layout.setVisibility(View.GONE);
            recent_contacts_list.setVisibility(View.VISIBLE);
        }
    }
}
