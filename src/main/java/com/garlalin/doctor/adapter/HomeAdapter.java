/*
 * Backs the home list of conversations built from UserMsgSm items. setData replaces the items,
 * addData appends them and remove deletes one by index; each then redraws the list. getView fills
 * a row with several parts: an avatar loaded from a URL or picked from fixed drawables, the name,
 * and the last message with emoticon spans. It also shows a timestamp, an unread badge and a
 * send-state icon chosen from the item's fail code.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.util.DateUtils;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.SmileUtils;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeAdapter extends BaseAdapter {
    private Activity context;
    private List<UserMsgSm> data;
    private LayoutInflater inflater;

    public HomeAdapter(Activity c) {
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
        if (data != null && position < data.size() && position >= 0) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 添加数据到listview末端
     *
     * @param new_data
     */
    public void addData(List<UserMsgSm> new_data) {
        if (data == null) {
            data = new ArrayList<>();
        }
        // new_data must not be null, because addAll on null throws a NullPointerException.
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * 添加数据到listview作为数据源
     *
     * @param new_data
     */
    public void setData(List<UserMsgSm> new_data) {
        if (data == null) {
            data = new ArrayList<UserMsgSm>();
        } else {
            data.clear();
        }
        // Same precondition as addData. Here, though, a null argument throws only after the old
        // items have already been cleared.
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * The index must be in range. Items after it shift down by one, so positions cached elsewhere
     * become stale.
     */
    public void remove(int postion) {
        data.remove(postion);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UserMsgSm item = data.get(position);
        // A fresh holder is built on every call, but on the recycled-view path it is replaced by
        // the one stored in the view's tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.home_item_layout, null);
            holder.patient_portrait = (CircularImage) convertView.findViewById(R.id.patient_portrait);
            holder.patient_name = (TextView) convertView.findViewById(R.id.patient_name);
            holder.patient_msg = (TextView) convertView.findViewById(R.id.patient_msg);
            holder.msg_time = (TextView) convertView.findViewById(R.id.msg_time);
            holder.unread_msg_number = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.msg_fail_state = (ImageView) convertView.findViewById(R.id.msg_fail_state);
            holder.msg_sending_state = (ImageView) convertView.findViewById(R.id.msg_sending_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A URL that is blank after trimming falls back to a fixed drawable. The order is: the
        // "admin" account gets the assistant image, then a "mass" message type gets the group
        // image, then everything else gets the default photo.
        if (item.getAvatar_url() != null && !item.getAvatar_url().trim().equals("")) {
            // A new ImageLoader is constructed each time a row with a URL is bound.
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.patient_portrait, item.getAvatar_url(), null,
                    R.drawable.default_user_photo);
        } else {
            if ("admin".equals(item.getEasemob_account())) {
                holder.patient_portrait.setImageResource(R.drawable.assistant);
            } else if (item.getMsg_type() != null && "mass".equals(item.getMsg_type())) {
                holder.patient_portrait.setImageResource(R.drawable.mass_chat);
            } else {
                holder.patient_portrait.setImageResource(R.drawable.default_user_photo);
            }
        }
        holder.patient_name.setText(item.getName());
        if (!StringUtils.isEmpty(item.getLastmessage())) {
            // SmileUtils turns the text into a Spannable with emoticons. The SPANNABLE buffer type
            // keeps those spans intact.
            holder.patient_msg.setText(SmileUtils.getSmiledText(context, item.getLastmessage()),
                    TextView.BufferType.SPANNABLE);
        } else {
            holder.patient_msg.setText("");
        }

        // last_time is handed straight to Date, so it is read as milliseconds. Zero or a negative
        // value hides the time.
        if (item.getLast_time() > 0) {
            holder.msg_time.setText(DateUtils.getTimestampString(new Date(item.getLast_time())));
            holder.msg_time.setVisibility(View.VISIBLE);
        } else {
            holder.msg_time.setVisibility(View.GONE);
        }

        // A positive count is shown as text, so 3 becomes "3". Zero or a negative count hides the
        // badge.
        if (item.getUnread() > 0) {
            holder.unread_msg_number.setText(item.getUnread() + "");
            holder.unread_msg_number.setVisibility(View.VISIBLE);
        } else {
            holder.unread_msg_number.setVisibility(View.GONE);
        }

        // Fail code 1 shows the failed icon and 2 shows the sending icon. Code 0 and any other
        // value hide both icons.
        if (item.getFail() == 1) {
            holder.msg_fail_state.setVisibility(View.VISIBLE);
            holder.msg_sending_state.setVisibility(View.GONE);
        } else if (item.getFail() == 2) {
            holder.msg_fail_state.setVisibility(View.GONE);
            holder.msg_sending_state.setVisibility(View.VISIBLE);
        } else if (item.getFail() == 0) {
            holder.msg_fail_state.setVisibility(View.GONE);
            holder.msg_sending_state.setVisibility(View.GONE);
        } else {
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
