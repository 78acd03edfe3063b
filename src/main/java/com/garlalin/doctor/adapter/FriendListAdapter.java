/*
 * Binds a list of FollowAndFansInfo doctors to rows showing an avatar, name, level, department,
 * hospital and a follow button. setData replaces the adapter's own list and addData appends to it,
 * and both refresh the view. A row the user does not follow calls toggleFollow at once. A followed
 * row instead opens a bottom popup built by initPop; its unfollow button opens showConfirmDialog,
 * and confirming there calls toggleFollow. toggleFollow sends a request for that row's doctor and,
 * on success, stores the returned following flag in the item, refreshes, and adjusts the signed-in
 * user's locally stored following count.
 */
package com.garlalin.doctor.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.ActivityHandlerInterface;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.PersonalDetailActivity;
import com.garlalin.doctor.bean.FollowAndFansInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

    /**
     * Content container of the newest popup. initPop sets it, and the button handlers animate it
     * right after initPop returns.
     */
    private LinearLayout ll_popup;
    /**
     * Null until the first popup tap, then rebuilt by initPop on every tap.
     */
    private PopupWindow pop = null;
    private Context context;
    private LayoutInflater inflater;
    /**
     * List owned by the adapter: setData and addData copy entries into it and never keep the
     * caller's list.
     */
    private List<FollowAndFansInfo> data;
    /**
     * Holds the last row view getView returned. The popup only takes its window from this view,
     * because it is placed with Gravity.BOTTOM and zero offsets.
     */
    private View finalConvertView;

    public FriendListAdapter(Context context) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<FollowAndFansInfo>();
    }

    @Override
    public int getCount() {

        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Negative or out-of-range positions give null instead of throwing. With 3 items, position
        // 3 fails the position <= 2 check.
        return data != null && position >= 0 && position <= data.size() - 1 ? data.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * Same bounds rule as getItem, but returns the typed item.
     */
    public FollowAndFansInfo getPositionItem(int position) {

        return data != null && position >= 0 && position <= data.size() - 1 ? data.get(position)
                : null;
    }

    /**
     * Clears and refills the list in place. Null or empty input leaves it empty, and the refresh
     * still runs.
     */
    public void setData(List<FollowAndFansInfo> data) {

        if (this.data == null) {
            this.data = new ArrayList<FollowAndFansInfo>();
        } else {
            this.data.clear();
        }
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();

    }

    /**
     * Appends to the current list. Null or empty input adds nothing but still triggers a refresh.
     */
    public void addData(List<FollowAndFansInfo> data) {

        if (this.data == null) {
            this.data = new ArrayList<FollowAndFansInfo>();
        }
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FollowAndFansInfo item = data.get(position);
        ViewHolder viewHolder;
        // Child views are looked up only when a row view is first inflated. Recycled rows get them
        // back from the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_friend_item, null);
            viewHolder = new ViewHolder();
            viewHolder.author_image = (CircularImage)convertView
                    .findViewById(R.id.author_image);
            viewHolder.nick_name = (TextView)convertView.findViewById(R.id.nick_name);
            viewHolder.doctor_level = (TextView)convertView.findViewById(R.id.doctor_level);
            viewHolder.department = (TextView)convertView.findViewById(R.id.department);
            viewHolder.hospital = (TextView)convertView.findViewById(R.id.hospital);
            viewHolder.follow = (Button) convertView.findViewById(R.id.follow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Saved for the popup handlers below, which read this field when tapped, not when the row
        // is bound.
        finalConvertView = convertView;

        ImageLoader imageLoader = new ImageLoader(context);

        // The tag is set to the item's URL just before it is read back. So a non-null URL always
        // loads the remote avatar, and a null URL shows the default photo.
        viewHolder.author_image.setTag(item.getAvatar_url());
        String avatUrl = (String)viewHolder.author_image.getTag();
        if (item.getAvatar_url() != null && item.getAvatar_url().equals(avatUrl)) {
            imageLoader.displayImage(viewHolder.author_image, item.getAvatar_url(), null,
                    R.drawable.default_user_photo);
        } else {
            viewHolder.author_image.setImageResource(R.drawable.default_user_photo);
        }

        // Tapping the avatar opens the detail screen, passing the doctor's id under the "user_id"
        // extra.
        viewHolder.author_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalDetailActivity.class);
                intent.putExtra("user_id", item.getId());
                context.startActivity(intent);
            }
        });

        viewHolder.nick_name.setText( item.getName());
        viewHolder.hospital.setText(item.getHospital());
        viewHolder.department.setText(item.getDepartment());
        viewHolder.doctor_level.setText(item.getLevel());
        // isFollowing picks the unfollow path; inside it, isFollowed only changes the label. Both
        // followed variants use gray text and open the popup. The not-following variant uses red
        // text and toggles at once, with no confirmation.
        if (item.isFollowing()) {

            if (item.isFollowed()) {
                viewHolder.follow.setText("相互关注") ;
                viewHolder.follow.setTextColor(Color.GRAY);
                viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
                viewHolder.follow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // initPop must run first because it creates pop and ll_popup. On the first
                        // tap both are still null when the animation and showAtLocation run.
                        initPop(position);
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.activity_translate_in));
                        pop.showAtLocation(finalConvertView, Gravity.BOTTOM, 0, 0);
                    }
                });

            } else {
                viewHolder.follow.setText("已关注") ;
                viewHolder.follow.setTextColor(Color.GRAY);
                viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
                viewHolder.follow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initPop(position);
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
                                R.anim.activity_translate_in));
                        pop.showAtLocation(finalConvertView, Gravity.BOTTOM, 0, 0);
                    }
                });
            }

        } else {
            viewHolder.follow.setText("+ 关注") ;
            viewHolder.follow.setTextColor(Color.RED);
            viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
            viewHolder.follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleFollow(position);
                }
            });
        }

        return convertView;
    }

    /**
     * Builds a new full-width, wrap-height popup on every call. Setting a background drawable
     * together with focusable and outside-touchable lets touches outside the popup close it.
     */
    public void initPop(final int position) {
        // 取消关注弹窗
        pop = new PopupWindow(context);
        View view = inflater.inflate(R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup);

        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.parent);

        TextView textView = (TextView)view.findViewById(R.id.view_line);

        LinearLayout publish_dynamic_case = (LinearLayout)view
                .findViewById(R.id.publish_dynamic_case);
        Button cacel_follow = (Button)view.findViewById(R.id.item_popupwindows_publish_dynamic);
        Button cancel = (Button)view.findViewById(R.id.item_popupwindows_cancel);
        // Hides the view_line text view and the publish_dynamic_case group, so only the relabelled
        // first button and the cancel button stay visible.
        textView.setVisibility(View.GONE);
        publish_dynamic_case.setVisibility(View.GONE);
        cacel_follow.setText("取消关注");

        // 取消关注
        cacel_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog uses the position passed to initPop, so it acts on the
                // row whose button opened the popup.
                showConfirmDialog(position);
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

        // 取消
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        // Tapping the popup's root layout closes it the same way the cancel button does.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
    }

    private void showConfirmDialog(final int position) {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        // show() runs before setContentView, so the custom dialog_layout replaces the content the
        // AlertDialog sets up when it is shown.
        dlg.show();
        Window window = dlg.getWindow();

        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView)window.findViewById(R.id.title);
        title.setText("取消关注");

        TextView content = (TextView)window.findViewById(R.id.content);
        content.setText("确认取消关注？");

        Button ok = (Button)window.findViewById(R.id.ok);
        Button cancle = (Button)window.findViewById(R.id.cancle);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFollow(position);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Clearing these flags lets the dialog window take focus and the input method, and the
        // keyboard is asked to be visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * The same endpoint serves both follow and unfollow. The following flag in the response, not
     * the button pressed, decides the item's new state. The item is captured when the call is
     * made, and the URL uses the same position's id.
     */
    private void toggleFollow(final int position) {
        final FollowAndFansInfo followInfo = data.get(position);
        // The context is cast here to ActivityHandlerInterface and in onEnd to BaseActivity, so
        // the adapter must be built with an activity that is both.
        HttpTask httpTask = new HttpTask((ActivityHandlerInterface)context) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {

                    JSONObjectProxy jsonObject = httpResult.getJsonObject();

                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");

                    // A success value of 0 means the toggle was accepted. Any other value shows
                    // the server's message in a toast.
                    if (success == 0) {
                        JSONObjectProxy data_response = jsonObject.getJSONObjectOrNull("data");
                        if (data_response != null) {
                            // The item is updated and the list refreshed before the stored count
                            // changes.
                            boolean  following = data_response.getBooleanOrNull("following");
                            followInfo.setFollowing(following);
                            notifyDataSetChanged();
                            UserProfileInfo userProfileInfo = UserDBHelper.getUser(
                                    ((BaseActivity)context).getUser_name(), context);
                            int following_count = userProfileInfo.getFollowing_doctors_count();
                            // With a stored count of 5, following true gives 6 and false gives 4.
                            // A count of 0 with following false stays 0, so it never goes
                            // negative.
                            if (following) {
                                following_count ++;
                                Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();

                            }else {
                                if (following_count > 0) {
                                    following_count --;
                                }else {
                                    following_count = 0;
                                }
                                Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
                            }
                            userProfileInfo.setFollowing_doctors_count(following_count);
                            UserDBHelper.updateDynamicData(userProfileInfo, context);

                        }
                    }else {
                        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onError(HttpError httpError) {

                // Only error code 101 shows a network toast; other errors are silent.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(context, "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT)
                    .show();
                }

            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String url = "tweets/doctors/" + data.get(position).getId() + "/toggle_follow";
        httpSetting.setFunctionId(url);
        httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);

        httpTask.executes(httpSetting);
    }

    /**
     * Child views of one row, kept as that row view's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {

        private CircularImage author_image;
        private TextView nick_name;
        private TextView doctor_level;
        private TextView department;
        private TextView hospital;
        private Button follow;

    }
}
