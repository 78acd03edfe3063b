/*
 * Shows a doctor's profile page: header details come from one endpoint, a paged list of that
 * doctor's posts from another, and a follow button whose label and click action depend on two
 * follow flags. init reads the profile id and the caller's list position from the intent, builds
 * the views (which starts the first post load), then requests the profile. Each HttpTask callback
 * writes shared fields such as currentPage, infos and personalInfo, and toggleState can only run
 * once personalInfo has been parsed. toggleFollow asks the server to flip the follow state,
 * redraws the button from the returned flag and adjusts the stored follow count. On back, the
 * position and the following flag go back to the caller as the activity result.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MyDynamicAdapter;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.PersonDetailInfo;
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
import com.garlalin.doctor.view.PullToRefreshBase;
import com.garlalin.doctor.view.PullToRefreshBase.Mode;
import com.garlalin.doctor.view.PullToRefreshBase.OnRefreshListener;
import com.garlalin.doctor.view.PullToRefreshScrollView;
import com.garlalin.doctor.view.xlistview.MyXListView;

import java.util.List;

public class PersonalDetailActivity extends BaseActivity implements MyXListView.IXListViewListener {

    /**
     * One-based page number sent in the post query. onLoadMore raises it before the request, and
     * the failure paths lower it again so that a failed page is asked for again instead of
     * skipped.
     */
    private int currentPage = 1;
    /**
     * Sent as the query limit and also used as the "more pages" test: a page holding fewer than
     * this many posts disables load-more.
     */
    private int pageSize = 20;
    /**
     * Id of the profile shown, from the "user_id" extra (0 if absent). All three requests use it,
     * and it is compared with the logged-in user to hide the follow button on one's own profile.
     */
    private int USER_ID;
    /**
     * Holds only the most recently fetched page; the adapter keeps the accumulated rows.
     */
    private List<GroupDynamicInfo> infos;
    private PullToRefreshScrollView ptr_sc;
    private CircularImage user_avatar;
    private TextView name, level, hospital, department, follow_num, fans_num, all_dynamic_num, unDynamic_notice;
    private Button follow_doctor;
    private MyXListView listview_my_detail;
    private MyDynamicAdapter adapter;
    /**
     * Null until the first successful profile response. toggleState dereferences it, and the
     * follow listeners only exist after toggleState has run, so every follow action depends on a
     * profile load having succeeded.
     */
    private PersonDetailInfo personalInfo;
    /**
     * Request code for the post detail screen; onActivityResult reloads both the list and the
     * profile when that screen returns RESULT_OK.
     */
    private static final int DETAIL_DYNAMIC = 0x0a;
    private View parentView;
    ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
    /**
     * Rebuilt by initPop on every tap of a "following" button, so it is null until the first such
     * tap.
     */
    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    /**
     * Caller's list position from the "POSITION" extra (-1 if absent), returned unchanged by
     * backToPre so the caller can update that row.
     */
    private int position;

    @Override
    protected void setCurrentContentView() {
        // Kept in a field because the unfollow popup is anchored to this root view.
        parentView = getLayoutInflater().inflate(R.layout.activity_personal_detail, null);
        setContentView(parentView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        position = getIntent().getIntExtra("POSITION", -1);
        USER_ID = getIntent().getIntExtra("user_id", 0);
        // initView must run before loadPersonalInfo, because the profile callback writes into the
        // views that initView looks up. initView itself starts the first post load with the
        // progress bar shown.
        initView();
        loadPersonalInfo();
        backToPre();
    }

    private void initView() {
        ptr_sc = (PullToRefreshScrollView) findViewById(R.id.ptr_sc);
        ptr_sc.setMode(Mode.PULL_FROM_START);
        ptr_sc.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
        ptr_sc.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull resets to page 1 and reloads both posts and profile; the profile
                // request's callbacks end the pull indicator.
                currentPage = 1;
                loadDynamicData(false);
                loadPersonalInfo();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                ptr_sc.onRefreshComplete();
            }
        });
        unDynamic_notice = (TextView) findViewById(R.id.unDynamic_notice);
        follow_doctor = (Button) findViewById(R.id.follow_doctor);
        // The follow button is hidden when the profile shown is the logged-in user's own.
        if (USER_ID == getCurrentActivity().getUser_id()) {
            follow_doctor.setVisibility(View.GONE);
        }
        user_avatar = (CircularImage) findViewById(R.id.user_avatar);
        name = (TextView) findViewById(R.id.name);
        level = (TextView) findViewById(R.id.level);
        hospital = (TextView) findViewById(R.id.hospital);
        department = (TextView) findViewById(R.id.department);
        follow_num = (TextView) findViewById(R.id.follow_num);
        fans_num = (TextView) findViewById(R.id.fans_num);
        all_dynamic_num = (TextView) findViewById(R.id.all_dynamic_num);
        listview_my_detail = (MyXListView) findViewById(R.id.listview_my_detail);
        // The list's own pull gestures start disabled; loadDynamicData turns refresh on after any
        // successful response and load-more only when a full page arrives.
        listview_my_detail.setPullLoadEnable(false);
        listview_my_detail.setPullRefreshEnable(false);
        listview_my_detail.setXListViewListener(this);
        // Swallow move events so the list does not scroll inside the outer scroll view
        listview_my_detail.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        return true;
                }
                return false;
            }
        });
        listview_my_detail.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is one less than the list position, so tapping the first post
                // row (position 1) opens adapter item 0.
                GroupDynamicInfo dynamic = adapter.getPositionItem(position - 1);
                Intent detailIntent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
                detailIntent.putExtra("COMMUNITY_ARTICLE", dynamic);
                // Started for a result so that a RESULT_OK return refreshes the list and the
                // counts.
                startActivityForResult(detailIntent, DETAIL_DYNAMIC);
            }
        });
        adapter = new MyDynamicAdapter(getCurrentActivity());
        listview_my_detail.setAdapter(adapter);
        loadDynamicData(true);
    }

    /**
     * Picks one of four button states from isFollowing and isFollowed. When isFollowing is true,
     * the label reads mutual or followed, and a tap opens the unfollow popup. Otherwise the red
     * follow label is shown, and a tap sends toggleFollow and sets the label right away to mutual
     * or followed, depending on isFollowed. The server's reply calls this method again, which
     * rewrites the label and listener from the returned flag.
     */
    public void toggleState() {
        if (personalInfo.isFollowing()) {
            if (personalInfo.isFollowed()) {
                follow_doctor.setText("相互关注");
                follow_doctor.setTextColor(Color.GRAY);
                follow_doctor.setBackgroundResource(R.drawable.cacel_following);
                // Both following states share this action: build a fresh popup, start the slide-in
                // animation on its panel, and show it at the bottom of the root view.
                follow_doctor.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        initPop();
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(),
                                R.anim.activity_translate_in));
                        pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                    }
                });
            } else {
                follow_doctor.setText("已关注");
                follow_doctor.setTextColor(Color.GRAY);
                follow_doctor.setBackgroundResource(R.drawable.cacel_following);
                follow_doctor.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        initPop();
                        ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(),
                                R.anim.activity_translate_in));
                        pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                    }
                });
            }

        } else {
            follow_doctor.setText(" + 关注 ");
            follow_doctor.setTextColor(Color.RED);
            follow_doctor.setBackgroundResource(R.drawable.cacel_following);
            if (personalInfo.isFollowed()) {
                follow_doctor.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The label changes before the server replies; the reply runs toggleState
                        // again and sets the final label and listener.
                        toggleFollow();
                        follow_doctor.setText("相互关注");
                        follow_doctor.setTextColor(Color.GRAY);
                        follow_doctor.setBackgroundResource(R.drawable.cacel_following);
                    }
                });
            } else {
                follow_doctor.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        toggleFollow();
                        follow_doctor.setText("已关注");
                        follow_doctor.setTextColor(Color.GRAY);
                        follow_doctor.setBackgroundResource(R.drawable.cacel_following);
                    }
                });
            }
        }
    }

    /**
     * Reuses the shared popup layout by hiding its divider and publish section and relabelling the
     * publish button as unfollow. Cancel, the unfollow button and the backdrop all dismiss the
     * popup and clear the panel animation. An empty background drawable together with
     * outside-touchable lets taps outside the popup dismiss it.
     */
    public void initPop() {
        pop = new PopupWindow(getCurrentActivity());
        View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        TextView textView = (TextView) view.findViewById(R.id.view_line);
        LinearLayout publish_dynamic_case = (LinearLayout) view.findViewById(R.id.publish_dynamic_case);
        Button cacel_follow = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

        textView.setVisibility(View.GONE);
        publish_dynamic_case.setVisibility(View.GONE);
        cacel_follow.setText("取消关注");
        cacel_follow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The confirmation dialog opens before the popup closes; the unfollow request is
                // sent only from that dialog's OK button.
                showConfirmDialogFollow();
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
        parent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
    }

    /**
     * The custom layout is set on the dialog window after show(), replacing the default alert
     * content, so the views are looked up through the window.
     */
    private void showConfirmDialogFollow() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("取消关注");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("确认取消关注？");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFollow flips the state on the server, so calling it here while following
                // unfollows. The label is set to the follow state at once, and the reply runs
                // toggleState again.
                toggleFollow();
                follow_doctor.setText(" + 关注 ");
                follow_doctor.setTextColor(Color.RED);
                follow_doctor.setBackgroundResource(R.drawable.cacel_following);
                dlg.dismiss();
                Toast.makeText(getCurrentActivity(), "已取消关注", Toast.LENGTH_SHORT).show();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the dialog window take focus and the input method, and the
        // soft input mode asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Also called after a follow toggle and after the detail screen returns. It restarts at page 1
     * without a progress bar.
     */
    @Override
    public void onRefresh() {
        currentPage = 1;
        loadDynamicData(false);
    }

    @Override
    public void onLoadMore() {
        // Raised before the request so that the query asks for the next page; any failure lowers
        // it back.
        currentPage++;
        loadDynamicData(false);
    }

    /**
     * show only controls the progress bar. On success with a data array, page 1 replaces the rows
     * and later pages append them. For example, 20 posts on page 1 enable load-more, and a
     * following page of 7 is appended and disables it.
     */
    private void loadDynamicData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Both list indicators stop before the result is checked, so they end even when
                // the response cannot be used.
                listview_my_detail.stopLoadMore();
                listview_my_detail.stopRefresh();
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        // The array is turned back into text so Gson can parse it into the typed
                        // list.
                        String data = jsonObjectProxy.getJSONArrayOrNull("data") != null ? jsonObjectProxy.getJSONArrayOrNull("data").toString() : null;
                        // An absent array gives null here and takes the "no more data" branch. An
                        // empty array serializes to "[]", which is not empty, so it reaches the
                        // size check below instead.
                        if (null != data && !data.isEmpty()) {
                            Gson gson = new Gson();
                            infos = gson.fromJson(data, new TypeToken<List<GroupDynamicInfo>>() {
                            }.getType());
                            if (null != infos && infos.size() > 0) {
                                if (currentPage == 1) {
                                    adapter.setData(infos);
                                } else {
                                    adapter.addData(infos);
                                }
                                if (infos.size() >= pageSize) {
                                    listview_my_detail.setPullLoadEnable(true);
                                } else {
                                    listview_my_detail.setPullLoadEnable(false);
                                }
                            } else {
                                // Only page 1 clears the list on an empty result, so an empty
                                // later page leaves the existing rows in place.
                                if (currentPage == 1) {
                                    adapter.setData(infos);
                                }
                                listview_my_detail.setPullLoadEnable(false);
                            }
                        } else {
                            listview_my_detail.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
                        }
                        // Refresh is enabled after any successful response, even an empty one.
                        listview_my_detail.setPullRefreshEnable(true);
                    } else {
                        // A server-reported failure undoes the page increment, except on page 1,
                        // which is never lowered below 1.
                        if (currentPage > 1) {
                            currentPage--;
                        }
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } else if (currentPage > 1) {
                    currentPage--;
                }
            }

            @Override
            public void onError(HttpError httpError) {
                listview_my_detail.stopLoadMore();
                listview_my_detail.stopRefresh();
                if (currentPage > 1) {
                    currentPage--;
                }
                // Only error code 101 produces a toast; other errors just undo the page increment.
                if (null != httpError && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int total) {
            }

        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // Built from the field values at call time, so currentPage must be set before calling;
        // user 7 on page 2 gives "tweets?doctor_id=7&page=2&limit=20".
        String person_dynmaic = "tweets?doctor_id=" + USER_ID + "&page=" + currentPage + "&limit=" + pageSize;
        httpSetting.setFunctionId(person_dynmaic);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so backing out of the detail screen without a
        // change reloads nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DETAIL_DYNAMIC:
                    onRefresh();
                    loadPersonalInfo();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fetches the profile object, parses it into personalInfo, fills the header and title, shows
     * an empty-posts notice when the post count is 0 or less, and finally redraws the follow
     * button. Both callbacks end the pull indicator.
     */
    private void loadPersonalInfo() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        String data = jsonObjectProxy.getJSONObjectOrNull("data") != null ? jsonObjectProxy.getJSONObjectOrNull("data").toString() : null;
                        if (null != data && !data.isEmpty()) {
                            Gson gson = new Gson();
                            personalInfo = gson.fromJson(data, new TypeToken<PersonDetailInfo>() {
                            }.getType());
                            if (null != personalInfo) {
                                // Hidden first and shown again only when there are no posts, so a
                                // refresh after a first post removes the notice.
                                unDynamic_notice.setVisibility(View.GONE);
                                imageLoader.displayImage(user_avatar, personalInfo.getAvatar_url(), null,
                                        R.drawable.default_user_photo);
                                setTitleText(personalInfo.getName());
                                name.setText(personalInfo.getName());
                                level.setText(personalInfo.getLevel());
                                hospital.setText(personalInfo.getHospital());
                                department.setText(personalInfo.getDepartment());
                                follow_num.setText(personalInfo.getFollowing_doctors_count() + "");
                                fans_num.setText(personalInfo.getCount_doctor_followers() + "");
                                all_dynamic_num.setText("全部动态(" + personalInfo.getTweets_count() + ")");
                                if (personalInfo.getTweets_count() <= 0) {
                                    unDynamic_notice.setVisibility(View.VISIBLE);
                                    // The notice wording depends on whether the profile id matches
                                    // the logged-in user: one text for one's own profile, another
                                    // for someone else's.
                                    if (personalInfo.getId() == getUser_id()) {
                                        unDynamic_notice.setText("您尚未发表动态");
                                    } else {
                                        unDynamic_notice.setText("该用户暂未发表动态");
                                    }

                                }
                                // Runs last because it reads the follow flags from the freshly
                                // parsed personalInfo.
                                toggleState();
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Placed outside the result checks, so it runs for failed and unusable responses
                // too.
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (null != httpError && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onProgress(int progress, int total) {
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("tweets/doctors/" + USER_ID);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /*
     * 左上角返回按钮监听
     */
    public void backToPre() {
        // Returns the caller's position and the current following flag. FOLLOWSTATE is left out
        // when the profile never loaded.
        setTitleLeftBtn(R.string.back, new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("POSITION", position);
                if (personalInfo != null) {
                    intent.putExtra("FOLLOWSTATE", personalInfo.isFollowing());
                }
                setResult(RESULT_OK, intent);// 返回FOLLOW的状态
                PersonalDetailActivity.this.finish();
            }
        });
    }

    /**
     * The request carries no desired state: the server flips it and returns the new following
     * flag. That flag drives the button through toggleState and adjusts the logged-in user's
     * stored follow count, and then the post list reloads from page 1.
     */
    public void toggleFollow() {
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
                    if (success == 0) {
                        JSONObjectProxy data_response = jSONObjectProxy.getJSONObjectOrNull("data");
                        if (null != data_response) {
                            boolean following = data_response.getBooleanOrNull("following");
                            // The server's flag replaces the label that the click handler set in
                            // advance.
                            personalInfo.setFollowing(following);
                            toggleState();
                            UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                                    getCurrentActivity());
                            // Local count update: with 3, following gives 4 and unfollowing gives
                            // 2. At 0, unfollowing leaves 0, so the count never goes negative.
                            int following_doctors = info.getFollowing_doctors_count();
                            if (following) {
                                following_doctors++;
                            } else if (following_doctors > 0) {
                                following_doctors--;
                            } else {
                                following_doctors = 0;
                            }
                            info.setFollowing_doctors_count(following_doctors);
                            UserDBHelper.updateDynamicData(info, getCurrentActivity());
                            // Reloads only the post list; the profile counts shown in the header
                            // are not refetched here.
                            onRefresh();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends any pull indicator whatever the outcome, as the error path does too.
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (null != httpError && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onProgress(int progress, int total) {
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String follow_url = "tweets/doctors/" + USER_ID + "/toggle_follow";
        httpSetting.setFunctionId(follow_url);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);

    }

}
