/*
 * Shows pending and accepted contact requests in a list and lets the user accept one. setData and
 * removeItem change the backing list that getView binds, and each row shows either an accept
 * button or an accepted label depending on isFriend. Tapping accept runs acceptInvitation on a
 * worker thread. That thread accepts through the chat SDK, updates two local tables, sends the
 * requester a command message and saves a local notice message, then posts back to the UI thread
 * to refresh the row. The context must be a NewFriendActivity, because the worker casts it to read
 * the current user name and to run UI work.
 */
package com.garlalin.doctor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.garlalin.doctor.ApplicationHelper;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.NewFriendActivity;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.database.UserDao;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NewFriendAdapter extends BaseAdapter {

    /**
     * Backing list owned by the adapter; setData copies entries into it rather than keeping the
     * caller's list, so later changes to the caller's list do not reach the view until setData is
     * called again.
     */
    private List<EaseUser> datas;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;

    public NewFriendAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
        datas = new ArrayList<EaseUser>();
    }

    /**
     * A null or empty argument leaves the list empty and still notifies, so the view clears.
     */
    public void setData(List<EaseUser> new_data) {
        if (datas == null) {
            datas = new ArrayList<EaseUser>();
        } else {
            datas.clear();
        }
        if (new_data != null && new_data.size() > 0) {
            datas.addAll(new_data);
        }
        notifyDataSetChanged();

    }

    /**
     * Positions outside 0..getCount()-1 are ignored without notifying, so a stale index after a
     * refresh does nothing.
     */
    public void removeItem(int position) {
        if (position >= 0 && position <= getCount() - 1) {
            datas.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public EaseUser getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        // Rows are recycled: the holder is built once per inflated view and stored as its tag,
        // then fetched again when the list hands back a convertView.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_friend_adapter_layout,
                    null);
            holder = new ViewHolder();
            holder.doctor_header_img = (ImageView) convertView
                    .findViewById(R.id.doctor_header_img);
            holder.doctor_name = (TextView) convertView
                    .findViewById(R.id.doctor_name);
            holder.doctor_level = (TextView) convertView
                    .findViewById(R.id.doctor_level);
            holder.doctor_hospital = (TextView) convertView
                    .findViewById(R.id.doctor_hospital);
            holder.doctor_locationed_office = (TextView) convertView
                    .findViewById(R.id.doctor_locationed_office);
            holder.accept = (TextView) convertView
                    .findViewById(R.id.accept);
            holder.accepted = (TextView) convertView.findViewById(R.id.accepted);
            holder.view_line = convertView.findViewById(R.id.view_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final EaseUser user = getItem(position);

        holder.doctor_name.setText(user.getNick());
        holder.doctor_level.setText(user.getLevel());
        holder.doctor_hospital.setText(user.getHospital());
        holder.doctor_locationed_office.setText(user.getDepartment());
        // Both views are set in each branch because a recycled row may still show the other state.
        if (!user.isFriend()) {
            holder.accept.setVisibility(View.VISIBLE);
            holder.accepted.setVisibility(View.GONE);
        } else {
            holder.accept.setVisibility(View.GONE);
            holder.accepted.setVisibility(View.VISIBLE);
        }
        // The tag records which user this button is bound to right now; the worker thread compares
        // against it before changing the row, since the row may be rebound to another user while
        // the request runs.
        holder.accept.setTag(user);
        // Final local copy so the anonymous listener can capture the holder.
        final ViewHolder finalHolder = holder;
        holder.accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                acceptInvitation(finalHolder.accepted, finalHolder.accept, user);
            }
        });

        // The divider is hidden only under the last row; with 3 items, positions 0 and 1 show it
        // and position 2 does not.
        if (position == getCount() - 1) {
            holder.view_line.setVisibility(View.GONE);
        } else {
            holder.view_line.setVisibility(View.VISIBLE);
        }

        // The tag is set and read back at once, so the equality holds whenever the avatar is
        // non-null; a null avatar shows the default photo without any loading.
        holder.doctor_header_img.setTag(user.getAvatar());
        String url_tag = (String) holder.doctor_header_img.getTag();
        if (user.getAvatar() != null && user.getAvatar().equals(url_tag)) {
            imageLoader.displayImage(holder.doctor_header_img,
                    user.getAvatar(), null, R.drawable.default_user_photo);
        } else {
            holder.doctor_header_img.setImageResource(R.drawable.default_user_photo);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView doctor_header_img;
        TextView doctor_name;
        TextView doctor_level;
        TextView doctor_hospital;
        TextView doctor_locationed_office;
        TextView accept;
        TextView accepted;
        View view_line;
    }

    // 同意好友请求
    private void acceptInvitation(final TextView accepted, final TextView accept, final EaseUser user) {
        // The dialog is shown before the thread starts and ignores touches outside it, so it stays
        // until one of the two UI-thread runnables dismisses it.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getResources().getString(R.string.Are_agree_with));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread(new Runnable() {
            public void run() {
                // One-element array so the worker can assign the reloaded record while the
                // UI-thread runnable, which may only capture effectively final locals, reads it
                // later; it stays null when the user was already a friend, so the list entry is
                // then not replaced.
                final EaseUser[] acceptedUser = new EaseUser[1];
                try {
                    // A user who is already a friend skips all network and database work and goes
                    // straight to the UI update, which then only swaps the button.
                    if (!user.isFriend()) {
                        // 同意邀请
                        EMClient.getInstance().contactManager().acceptInvitation(user.getUsername());

                        // The friend flag is updated first and the record is then re-read, so the
                        // saved contact and the list entry both carry the new state.
                        UserDao.updateFriendState(user.getUsername(), ((NewFriendActivity) context).getUser_name());
                        EaseUser easeUser = UserDao.getEaseUser(user.getUsername(), ((NewFriendActivity) context).getUser_name());
                        acceptedUser[0] = easeUser;

                        // 更新db
                        UserDaoFriendAndGroups.saveContact(easeUser, ((NewFriendActivity) context).getUser_name());

                        // A command message carries no visible text; the receiving side can match
                        // on this action string, and the from attribute names the current account.
                        String action = "on_friend_request_accepted";

                        EMMessage cmdMsg = EMMessage
                                .createSendMessage(EMMessage.Type.CMD);
                        cmdMsg.setChatType(EMMessage.ChatType.Chat);

                        EMCmdMessageBody cmdBody = new EMCmdMessageBody(
                                action);
                        String toUsername = user.getUsername();// 发送给某个人

                        cmdMsg.setAttribute(
                                "from",
                                EMClient.getInstance()
                                        .getCurrentUser());
                        cmdMsg.setTo(toUsername);
                        cmdMsg.addBody(cmdBody);

                        EMClient.getInstance().chatManager()
                                .sendMessage(cmdMsg);

                        // Built as a received message from the requester so the local conversation
                        // shows a notice as if they had sent it; it is only saved locally, never
                        // sent.
                        EMMessage msg1 = EMMessage
                                .createReceiveMessage(EMMessage.Type.TXT);// 接收消息
                        msg1.setChatType(EMMessage.ChatType.Chat);
                        msg1.setFrom(user.getUsername());
                        msg1.setTo(EMClient.getInstance().getCurrentUser());

                        msg1.setStatus(EMMessage.Status.SUCCESS);// 设置消息状态成功

                        // A random id is assigned because this message does not come from the
                        // server and has none of its own.
                        msg1.setMsgId(UUID.randomUUID().toString());
                        // 保存同意消息
                        EaseUser easeUser1 = null;
                        // Prefers the nick stored in the contacts table; if no record is found
                        // there, the raw username goes into the notice text.
                        easeUser1 = UserDaoFriendAndGroups.getEaseUser(user.getUsername(), ((NewFriendActivity) context).getUser_name());
                        if (easeUser1 != null) {
                            msg1.addBody(new EMTextMessageBody(
                                    "您已添加用户" + easeUser1.getNick()
                                            + "为好友了,现在可以聊天了"));
                        } else {
                            msg1.addBody(new EMTextMessageBody(
                                    "您已添加用户" + user.getUsername()
                                            + "为好友了,现在可以聊天了"));
                        }
                        EMClient.getInstance().chatManager()
                                .saveMessage(msg1);
                        ApplicationHelper.getInstance()
                                .vibrateAndPlayTone(msg1);
                    }
                    ((NewFriendActivity) context)
                            .runOnUiThread(new Runnable() {
                                // On success, the dialog closes, the list item takes the updated
                                // record and the row, if still showing this user, swaps the
                                // accept button for the accepted label.
                                public void run() {
                                    pd.dismiss();
                                    // The user is looked up with equals when the work completes,
                                    // since setData or removeItem may have moved or dropped it in
                                    // the meantime; a result of -1 skips the replace.
                                    int index = datas.indexOf(user);
                                    if (index >= 0 && acceptedUser[0] != null) {
                                        datas.set(index, acceptedUser[0]);
                                        notifyDataSetChanged();
                                    }
                                    if (accept.getTag() == user) {
                                        accepted.setVisibility(View.VISIBLE);
                                        accept.setVisibility(View.GONE);
                                    }
                                }
                            });
                } catch (Exception e) {
                    ((NewFriendActivity) context)
                            .runOnUiThread(new Runnable() {
                                // Any failure while accepting, saving or sending only closes the
                                // dialog; the list keeps its previous state and the accept button
                                // stays visible.
                                public void run() {
                                    pd.dismiss();
                                }
                            });
                }

            }
        }).start();
    }

}
