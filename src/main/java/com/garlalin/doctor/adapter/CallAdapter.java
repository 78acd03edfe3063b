/*
 * Shows the phone-call bookings of one call time slot, whose id is fixed at construction, as rows
 * with the patient's avatar, name, gender, age and two buttons. Tapping call on a confirmed
 * booking sends a call request. Tapping confirm on a confirmed booking not yet accepted here sends
 * a confirmation request, and on success the booking id is added to confirmedIds. getView reads
 * both the server status and confirmedIds to choose button text and colors. Each request's onEnd
 * toasts the server message when success is not 0 or data is missing.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CallInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallAdapter extends BaseAdapter {

    private List<CallInfo> data;
    private LayoutInflater inflater;
    private BaseActivity context;
    /**
     * This slot id goes into every request path built by call and confirm.
     */
    private int call_time_slot_id;
    /**
     * Holds the ids of bookings confirmed successfully from this adapter. The set only grows and
     * setData leaves it untouched, so an id stays marked after the rows are reloaded.
     */
    private Set<Integer> confirmedIds = new HashSet<Integer>();

    public CallAdapter(BaseActivity c, int id) {

        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<CallInfo>();
        call_time_slot_id = id;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CallInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addData(List<CallInfo> new_data) {
        if (data == null) {
            data = new ArrayList<CallInfo>();
        }

        data.addAll(new_data);
        notifyDataSetChanged();
    }

    public void setData(List<CallInfo> new_data) {

        if (data == null) {
            data = new ArrayList<CallInfo>();
        } else {
            data.clear();
        }

        data.addAll(new_data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CallInfo item = data.get(position);
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.call_item_layout, null);
            holder.patient_avatar = (CircularImage) convertView.findViewById(R.id.patient_avatar);
            holder.patient_name = (TextView) convertView.findViewById(R.id.patient_name);
            holder.patient_gender = (TextView) convertView.findViewById(R.id.patient_gender);
            holder.patient_age = (TextView) convertView.findViewById(R.id.patient_age);
            holder.call = (Button) convertView.findViewById(R.id.call);
            holder.confirmed = (Button) convertView.findViewById(R.id.confirmed);

            // Listeners are created once per inflated row. They read the current booking from the
            // call button's tag, which every bind overwrites, rather than capturing one item.
            final ViewHolder finalViewHolder = holder;
            holder.call.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CallInfo info = (CallInfo) finalViewHolder.call.getTag();
                    // Only bookings whose status is confirmed send a call; taps on rows with other
                    // statuses are ignored.
                    if (info.getCall_order_status().equals("confirmed")) {

                        // 打电话
                        call(info.getId());
                    }
                }
            });

            holder.confirmed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    CallInfo info = (CallInfo) finalViewHolder.call.getTag();
                    // The set check stops a second confirmation request once one has succeeded for
                    // this booking.
                    if (info.getCall_order_status().equals("confirmed") && !confirmedIds.contains(info.getId())) {

                        // 确认接受
                        confirm(finalViewHolder.call, finalViewHolder.confirmed, info);
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null or blank avatar URL sets the default photo directly, so a recycled row never
        // shows the previous patient's picture.
        if (item.getAvatar_url() != null && !item.getAvatar_url().trim().equals("")) {
            // A new ImageLoader is created on every bind that has an avatar URL.
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.patient_avatar, item.getAvatar_url(), null, R.drawable.default_user_photo);
        } else {
            holder.patient_avatar.setImageResource(R.drawable.default_user_photo);
        }

        holder.patient_name.setText(item.getName());
        holder.patient_gender.setText(item.getGender());
        holder.patient_age.setText(item.getAge() + "岁");

        // call button
        holder.call.setTag(item);

        // A confirmed status not yet accepted here gets the ok label and the first call color. An
        // archieved status, or an id found in confirmedIds, gets the confirmed label and the third
        // color. For example, a confirmed booking whose id is in confirmedIds takes the second
        // branch.
        if (item.getCall_order_status().equals("confirmed") && !confirmedIds.contains(item.getId())) {

            holder.confirmed.setText(R.string.ok);
            holder.confirmed.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color1));
            holder.call.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color1));
        } else if (item.getCall_order_status().equals("archieved") || confirmedIds.contains(item.getId())) {

            holder.confirmed.setText(R.string.confirmed);
            holder.call.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color3));
            holder.confirmed.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color3));
        }

        return convertView;
    }

    // 打电话
    private void call(int call_booking_id) {

        // A successful reply leaves the screen unchanged; only failures are reported to the user.
        HttpTask httpTask = new HttpTask(context) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {

                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
                    // Success means a success value of 0 together with a data object. Anything
                    // else, including a missing data object, toasts the server's message.
                    if (success == 0 && data != null) {// 成功
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onError(HttpError httpError) {

                // Only error code 101 produces the network toast; other errors show nothing.
                if (httpError != null && httpError.getErrorCode() == 101) {

                    Toast.makeText(context, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };

        HttpSetting httpSetting = new HttpSetting();
        // The path is built from both ids. For example, slot 7 and booking 42 give
        // call_time_slots/7/call_bookings/42/call.
        httpSetting.setFunctionId("call_time_slots/" + call_time_slot_id + "/call_bookings/" + call_booking_id + "/call");
        httpSetting.setUrl("https://api.example-clinic.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    // 确认
    private void confirm(final Button call, final Button confirmed, final CallInfo info) {

        // call and confirmed are the row's buttons captured at the moment of the tap; they are
        // recolored when the reply arrives.
        HttpTask httpTask = new HttpTask(context) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {

                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
                    if (success == 0 && data != null) {// 成功

                        // The two buttons are recolored and the booking is remembered as
                        // confirmed, so the next bind of this row keeps these colors.
                        confirmedIds.add(info.getId());
                        confirmed.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color3));
                        call.setBackgroundColor(context.getResources().getColor(R.color.phone_call_color3));
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onError(HttpError httpError) {

                if (httpError != null && httpError.getErrorCode() == 101) {

                    Toast.makeText(context, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };

        HttpSetting httpSetting = new HttpSetting();
        // Uses the same slot and booking path as call without the trailing /call segment, for
        // example call_time_slots/7/call_bookings/42, and is sent with http type 3.
        httpSetting.setFunctionId("call_time_slots/" + call_time_slot_id + "/call_bookings/" + info.getId());
        httpSetting.setUrl("https://api.example-clinic.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(3);
        httpTask.executes(httpSetting);
    }

    public class ViewHolder {

        public CircularImage patient_avatar;
        public TextView patient_name;
        public TextView patient_gender;
        public TextView patient_age;
        public Button call;
        public Button confirmed;
    }
}
