/*
 * Backs a list of fan profiles, each row with a follow button. setData and addData fill the data
 * list, and getView binds each FollowAndFansInfo and picks the button's label and action from its
 * isFollowing and isFollowed flags. Unfollowing goes from the button through initPop (a bottom
 * popup), then showConfirmDialog, then toggleFollow. Following a user you don't yet follow calls
 * toggleFollow directly. toggleFollow sends the request, sets the item's flag in place, and
 * adjusts the following count stored in the local database for the activity's user. The pop and
 * ll_popup fields are shared between initPop and the handlers that show and dismiss them.
 */
package com.garlalin.doctor.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

@SuppressWarnings("rawtypes")
public class MyFansAdapter extends BaseAdapter {
    /**
     * Held as a plain Context but cast to ActivityHandlerInterface and BaseActivity in
     * toggleFollow, so it must be an activity that is both.
     */
    private Context context;
    /**
     * Replaced by each initPop call and read by the click handlers that animate, show and dismiss
     * the popup.
     */
    private LinearLayout ll_popup;
    private LayoutInflater inflater = null;
    private List<FollowAndFansInfo> data;
    private PopupWindow pop = null;

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public MyFansAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        data = new ArrayList();
    }

    @Override
    public int getCount() {
        if (data != null)
        {
            return data.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
    	// Out-of-range positions, such as -1 or data.size(), return null instead of throwing.
    	if (data != null && position >= 0 && position <= data.size() - 1)
        {
            return data.get(position);
        }
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list is replaced.
        return position;
    }
    
    /**
     * Typed counterpart of getItem with the same bounds check.
     */
    public FollowAndFansInfo getPositionItem(int position) {
        if (data != null && position >= 0 && position <= data.size() - 1) {
            return data.get(position);
        }
        return null;
    }
    
    @SuppressLint("InflateParams")
	public class ViewHolder {
        private CircularImage author_image;
        private TextView nick_name;
        private TextView department;
        private TextView hospital;
        private TextView doctor_level;
        private Button follow;
    }

    @SuppressWarnings("unchecked")
	public void setData(List<FollowAndFansInfo> list)
    {
    	if (data == null)
    	{
    		data = new ArrayList();
    	} else
    	{
    		data.clear();
    	}
    	if (list != null && list.size() > 0)
    	{
    		data.addAll(list);
    	}
    	this.notifyDataSetChanged();
    }
    
    @SuppressWarnings("unchecked")
	public void addData(List<FollowAndFansInfo> list)
    {
    	if (data == null)
    	{
    		data = new ArrayList();
    	}
    	if (list != null && list.size() > 0)
    	{
    		data.addAll(list);
    	}
    	this.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_fans_listview, null);
            viewHolder = new ViewHolder();
            viewHolder.author_image=(CircularImage) convertView.findViewById(R.id.author_image);
            viewHolder.nick_name = (TextView) convertView.findViewById(R.id.nick_name);
            viewHolder.doctor_level = (TextView) convertView.findViewById(R.id.doctor_level);
            viewHolder.department = (TextView) convertView
                    .findViewById(R.id.department);
            viewHolder.hospital = (TextView) convertView
                    .findViewById(R.id.hospital);
            viewHolder.follow = (Button) convertView
                    .findViewById(R.id.follow);
            convertView.setTag(viewHolder);
        }else {
        	viewHolder = (ViewHolder) convertView.getTag();
		}
        // position must be valid here, or get throws.
        final FollowAndFansInfo item = data.get(position);
        // Final copies let the listeners capture the row view, used as the popup anchor, and the
        // position.
        final View finalConvertView = convertView;
    	final int index = position;
        // Three states share one background and differ only in text and colour: following and
        // followed, following only, and not following. The first two open the unfollow popup; the
        // last sends the follow request at once.
        if(item.isFollowing())
        {
            if(item.isFollowed())
            {
            	viewHolder.follow.setText("相互关注");
                viewHolder.follow.setTextColor(Color.GRAY);
                viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
                viewHolder.follow.setOnClickListener(new OnClickListener() {
                	public void onClick(View v) {
						// initPop must run first, because it creates the pop and ll_popup used on
						// the next two lines.
						initPop(index);
                        ll_popup.startAnimation(AnimationUtils
                        .loadAnimation(context, R.anim.activity_translate_in));
                		pop.showAtLocation(finalConvertView, Gravity.BOTTOM, 0, 0);
					}
				});
            }
            else
            {
            	viewHolder.follow.setText("已关注");
            	viewHolder.follow.setTextColor(Color.GRAY);
            	viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
            	viewHolder.follow.setOnClickListener(new OnClickListener() {
                	public void onClick(View v) {
						initPop(index);
                        ll_popup.startAnimation(AnimationUtils
                        .loadAnimation(context, R.anim.activity_translate_in));
                		pop.showAtLocation(finalConvertView, Gravity.BOTTOM, 0, 0);
					}
				});
            }
        }else
        {
            viewHolder.follow.setText(" + 关注 ");
            viewHolder.follow.setTextColor(Color.RED);
            viewHolder.follow.setBackgroundResource(R.drawable.cacel_following);
            viewHolder.follow.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleFollow(index);
                }
            });
        }
        ImageLoader imageLoader = new ImageLoader(context);
        // The tag is set to the URL and read straight back, so the URL is loaded whenever it is
        // non-null, and a null URL shows the default photo.
        viewHolder.author_image.setTag(item.getAvatar_url());
		String avatUrl = (String) viewHolder.author_image.getTag();
		if (item.getAvatar_url() != null && item.getAvatar_url().equals(avatUrl)) {
			imageLoader.displayImage(viewHolder.author_image, item.getAvatar_url(), null, R.drawable.default_user_photo);
		} else {
			viewHolder.author_image.setImageResource(R.drawable.default_user_photo);
		}
		
        viewHolder.author_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Opens the tapped user's profile, passing their id as user_id.
					Intent intent = new Intent(context,PersonalDetailActivity.class);
                    intent.putExtra("user_id", item.getId());
                    context.startActivity(intent);
			}
		});
        

        viewHolder.nick_name.setText(item.getName());
        viewHolder.hospital.setText(item.getHospital());
        viewHolder.department.setText(item.getDepartment());
        viewHolder.doctor_level.setText(item.getLevel());

        return convertView;
    }

    @SuppressLint("InflateParams")
	public void initPop(final int position) {
    	pop = new PopupWindow(context);
		View view = inflater.inflate(R.layout.item_popupwindows, null);
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that touches outside can dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		TextView view_line = (TextView) view.findViewById(R.id.view_line);
		LinearLayout publish_dynamic_case = (LinearLayout) view.findViewById(R.id.publish_dynamic_case);
		Button cacel_follow = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
		Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		view_line.setVisibility(View.GONE);
		publish_dynamic_case.setVisibility(View.GONE);
		cacel_follow.setText("取消关注");
		cacel_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed after the dialog opens, and its animation is cleared so
				// it doesn't carry into the next show.
				showConfirmDialog(position);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		// Taps on the popup's outer layout dismiss it, like the Cancel button.
		parent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
    }
    
	/**
	 * Calls show() first so the dialog's window exists, then swaps in dialog_layout; only OK sends
	 * the toggle request.
	 */
	private void showConfirmDialog(final int position) {
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		final Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		final TextView content = (TextView) window.findViewById(R.id.content);
		final Button ok = (Button) window.findViewById(R.id.ok);
		final Button cancle = (Button) window.findViewById(R.id.cancle);
		title.setText("取消关注");
		content.setText("确认取消关注？");
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFollow(position);
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and input-method interaction, and
		// the soft input is requested visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void toggleFollow(final int position)
    {
        // Captured before the request; the response mutates this object in place rather than
        // looking it up by position again.
        final FollowAndFansInfo followInfo = data.get(position);
        HttpTask httpTask = new HttpTask((ActivityHandlerInterface) this.context) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if(httpResult != null && httpResult.getJsonObject() != null)
				{
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if(success == 0)
					{
						jsonObjectProxy = jsonObjectProxy.getJSONObjectOrNull("data");
						if(jsonObjectProxy != null)
						{
							// The server's following flag is written into the captured item, so
							// the button relabels on the next redraw.
							boolean following = jsonObjectProxy.getBooleanOrNull("following");
							followInfo.setFollowing(following);
							notifyDataSetChanged();
							// The stored count moves by one per response, so 10 becomes 11 after a
							// follow or 9 after an unfollow, and it is written back with
							// updateDynamicData.
							UserProfileInfo profileInfo = UserDBHelper.getUser(((BaseActivity)context).getUser_name(), context);
							int following_count = profileInfo.getFollowing_doctors_count();
							if(following)
							{
								following_count = following_count + 1;
								Toast.makeText(context, "已关注",
                                        Toast.LENGTH_SHORT).show();
							}
							else
							{
								following_count = following_count - 1;
								Toast.makeText(context, "已取消关注",
                                        Toast.LENGTH_SHORT).show();
							}
							profileInfo.setFollowing_doctors_count(following_count);
							UserDBHelper.updateDynamicData(profileInfo, context);
						}
					}
					else
					{
						// Any non-zero success value shows the server's message, and no state
						// changes.
						Toast.makeText(context, message,
                                Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 shows a toast; other errors are silent.
				if(httpError != null && httpError.getErrorCode() == 101)
				{
					Toast.makeText(context,
                            "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT)
                            .show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
		};
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The path is built from the user id, so id 7 gives tweets/doctors/7/toggle_follow, and it
        // is paired with the base URL set below.
        String function_id = "tweets/doctors/" + followInfo.getId() + "/toggle_follow";
        httpSetting.setFunctionId(function_id);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

}
