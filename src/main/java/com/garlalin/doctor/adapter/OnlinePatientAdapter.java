/*
 * Shows the conversation list, one row per UserMsgSm with avatar, name, last message with emoji,
 * time, unread count and send state. setData replaces the list, addData appends to it and remove
 * drops one position; each notifies so getView rebinds. Rows reuse a holder stored as the view's
 * tag.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hyphenate.util.DateUtils;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.tool.SmileUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnlinePatientAdapter extends BaseAdapter {

    private List<UserMsgSm> data;
    private Activity context;
    private LayoutInflater inflater;

    public OnlinePatientAdapter(Activity c) {
        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<UserMsgSm>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public UserMsgSm getItem(int position) {
        // Returns null for a position at or past the end instead of throwing; a negative position
        // still reaches get and throws.
        return data != null && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * new_data must not be null, since ArrayList.addAll throws NullPointerException on a null
     * collection; the same holds for setData.
     */
    public void addData(List<UserMsgSm> new_data) {
        if (data == null) {
            data = new ArrayList<UserMsgSm>();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    public void setData(List<UserMsgSm> new_data) {
        if (data == null) {
            data = new ArrayList<UserMsgSm>();
        } else {
            data.clear();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * No bounds check is made here, so the caller must pass a valid index.
     */
    public void remove(int postion) {
        data.remove(postion);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserMsgSm item = data.get(position);
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.home_item_layout, null);
            holder.patient_portrait = (CircularImage) convertView
                    .findViewById(R.id.patient_portrait);
            holder.patient_name = (TextView) convertView
                    .findViewById(R.id.patient_name);
            holder.patient_msg = (TextView) convertView
                    .findViewById(R.id.patient_msg);
            holder.msg_time = (TextView) convertView
                    .findViewById(R.id.msg_time);
            holder.unread_msg_number = (TextView) convertView
                    .findViewById(R.id.unread_msg_number);
            holder.msg_fail_state = (ImageView) convertView
                    .findViewById(R.id.msg_fail_state);
            holder.msg_sending_state = (ImageView) convertView
                    .findViewById(R.id.msg_sending_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The avatar source is chosen in order. A non-blank URL loads through Glide, with the
        // default photo as both placeholder and error image. Otherwise the admin account gets the
        // assistant icon, a mass message gets the group icon, and every other row gets the default
        // photo. For example, an item with account admin and a blank URL shows the assistant icon.
        if (item.getAvatar_url() != null && !item.getAvatar_url().trim().equals("")) {

            Glide.with(context)
                    .load(item.getAvatar_url()).placeholder(R.drawable.default_user_photo).error(R.drawable.default_user_photo)
                    .into(holder.patient_portrait);
        } else if ("admin".equals(item.getEasemob_account())) {
            holder.patient_portrait.setImageResource(R.drawable.assistant);
        } else if (item.getMsg_type() != null && "mass".equals(item.getMsg_type())) {
            holder.patient_portrait.setImageResource(R.drawable.mass_chat);
        } else {
            holder.patient_portrait.setImageResource(R.drawable.default_user_photo);
        }
        holder.patient_name.setText(item.getName());
        // SmileUtils turns emoji codes in the text into image spans, which is why the text is set
        // as SPANNABLE.
        holder.patient_msg.setText(SmileUtils.getSmiledText(
                        context, item.getLastmessage()),
                TextView.BufferType.SPANNABLE);
        // The value is used as a millisecond timestamp; zero or negative hides the time view
        // instead of showing the epoch.
        if (item.getLast_time() > 0) {
            holder.msg_time.setText(DateUtils.getTimestampString(new Date(item.getLast_time())));
            holder.msg_time.setVisibility(View.VISIBLE);
        } else {
            holder.msg_time.setVisibility(View.GONE);
        }

        // The count is shown only when positive; appending "" makes setText take a string rather
        // than treat the int as a resource id.
        if (item.getUnread() > 0) {
            holder.unread_msg_number.setText(item.getUnread() + "");
            holder.unread_msg_number.setVisibility(View.VISIBLE);
        } else {
            holder.unread_msg_number.setVisibility(View.GONE);
        }
        // Both indicators are set in every branch so a recycled row never keeps the previous
        // state: 1 shows the failure icon, 2 shows the sending icon, and any other value hides
        // both.
        if (item.getFail() == 1) {
            // 聊天消息发送失败
            holder.msg_fail_state.setVisibility(View.VISIBLE);
            holder.msg_sending_state.setVisibility(View.GONE);
        } else if (item.getFail() == 2) {
            // 聊天消息发送中
            holder.msg_fail_state.setVisibility(View.GONE);
            holder.msg_sending_state.setVisibility(View.VISIBLE);
        } else if (item.getFail() == 0) {
            // 正常情况
            holder.msg_fail_state.setVisibility(View.GONE);
            holder.msg_sending_state.setVisibility(View.GONE);
        } else {
            // 正常情况
            holder.msg_fail_state.setVisibility(View.GONE);
            holder.msg_sending_state.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        public CircularImage patient_portrait;
        public TextView patient_name;
        public TextView patient_msg;
        public TextView msg_time;
        public TextView unread_msg_number;
        public ImageView msg_fail_state;
        public ImageView msg_sending_state;
    }
}
