/*
 * Shows one community post with its author header, body or original-case entries, a grid of liker
 * avatars and a paged comment list, and lets the signed-in user like, follow, comment, reply and
 * delete. The post arrives either as a parcelable from the caller or through a detail request
 * keyed by TARGET_ID, and comments are always fetched on their own by page. Each network call is
 * an HttpTask subclass whose onEnd treats a success value of 0 as success, updates
 * groupDynamicInfo and the views, and usually ends the pull-to-refresh. Like, follow and comment
 * actions check that the stored user's state is "authenticated" before anything is sent. Changes
 * reach the caller through setResult with POSITION and STATE extras.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.garlalin.doctor.activity.tool.ShareActivity;
import com.garlalin.doctor.adapter.AvatarAdapter;
import com.garlalin.doctor.adapter.DynamicCommentAdapter;
import com.garlalin.doctor.adapter.DynamicDetailNewAdapter;
import com.garlalin.doctor.adapter.GridDetailImageAdapter;
import com.garlalin.doctor.bean.DynamicComment;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.ToggleInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DateUtils;
import com.garlalin.doctor.tool.DoubleClickUtil;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyGridView;
import com.garlalin.doctor.view.MyListView;
import com.garlalin.doctor.view.PullToRefreshBase;
import com.garlalin.doctor.view.PullToRefreshScrollView;
import com.garlalin.doctor.view.xlistview.MyXListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the list listener lets the comment list call onRefresh and onLoadMore, which drive
 * comment paging through currentPage.
 */
public class DynamicDetailActivity extends BaseActivity implements
        MyXListView.IXListViewListener {
    /**
     * Request code for ShareActivity. Because it is final with a constant initializer, it counts
     * as a constant and can be a case label in onActivityResult.
     */
    private final int requestCode_delete = 1;
    /**
     * The post being shown. It is null until the intent parcel or a detail response supplies it.
     * Like and detail responses replace it with a new object, while follow, comment and like-data
     * responses change fields on it. backData sends it back to the caller.
     */
    private GroupDynamicInfo groupDynamicInfo;
    private MyListView listview_original_anamnese;
    private DynamicDetailNewAdapter anamneseAdapter;
    private CircularImage author_image;
    private TextView nick_name;
    private TextView doctor_level;
    private TextView hospital;
    private TextView deparment;
    private TextView publish_time;
    private TextView content;
    private TextView title_content_original;
    private TextView uncomment_notice;
    private TextView title_content_share;
    private MyGridView publish_image;
    private TextView like_num;
    private MyGridView like_avatars;
    private AvatarAdapter adapter;
    private TextView comments_num;
    private MyXListView comments_list;
    private View view, parentView;
    private LinearLayout ll_popup;
    public EditText comment_input;
    private TextView send_comment;
    private TextView textView;
    /**
     * One-based comment page that is added to the comments query. Refreshes and comment deletion
     * reset it to 1, and onLoadMore increments it.
     */
    private int currentPage = 1;
    /**
     * Comments parsed from the most recent page response only, not the whole list shown.
     */
    private List<DynamicComment> comment_data;
    private DynamicCommentAdapter commentAdapter;
    private Button follow;
    private ImageView follow1;
    private Button cacel_follow;
    /**
     * The current user as a liker entry, built in init from the user's avatar and id. toggleLike
     * adds it to or removes it from avatar_list, and contains and remove match it through
     * ToggleInfo.equals.
     */
    private ToggleInfo info;
    private Button cancel;
    private boolean isReplyComment;  //　当前是否是回复评论
    private RelativeLayout parent;
    private LinearLayout publish_dynamic_case;
    /**
     * Likers shown in the avatar grid. loadLikeData replaces it with the server list, and
     * toggleLike edits it in place, capped by avatarPosition.
     */
    private List<ToggleInfo> avatar_list = new ArrayList<ToggleInfo>();
    /**
     * Stored profile of the signed-in user. Its state string decides whether like, follow and
     * comment actions run or the authentication dialog appears.
     */
    private UserProfileInfo my;
    private PullToRefreshScrollView ptr_sc;
    /**
     * Position of this post in the caller's list, -1 when the extra is missing. It is echoed back
     * in every result intent so the caller can update or remove that row.
     */
    private int position;
    /**
     * Row of the comment last tapped in clickReply. replyComment reads it for the reply target,
     * and comment deletion reads it to find the comment id.
     */
    private int index;
    /**
     * Request code for the author profile page. A RESULT_OK under this code reloads the detail so
     * follow changes made there show up here.
     */
    public static final int FOLLOW_STATE = 0x0037;
    /**
     * Rebuilt by every initPopPre call, so each menu opening gets a fresh popup and fresh
     * listeners.
     */
    private PopupWindow pop = null;
    private boolean refresh = false;
    /**
     * Page-size threshold. A page with at least this many comments enables load-more, and a
     * shorter page is taken as the last one.
     */
    private final int comment_size = 10;
    /**
     * Upper bound on avatar_list when toggleLike appends the user's own avatar. When the list is
     * already this size, the oldest entry is dropped first.
     */
    private int avatarPosition = 5;
    /**
     * Message from the last detail response. The pull-to-refresh handler compares it with the
     * deleted-post message to stop refetching a post that no longer exists.
     */
    private String detailMessage = null;
    /**
     * Post id from TARGET_ID, 0 when absent. Detail and comment URLs use it only while
     * groupDynamicInfo is still null.
     */
    private int dynamicId;
    private boolean isDeleteComment;

    @Override
    protected void setCurrentContentView() {
        // The inflated root is kept in parentView because every popup is shown anchored to it with
        // showAtLocation.
        parentView = getLayoutInflater().inflate(
                R.layout.activity_dynamic_detail, null);
        setContentView(parentView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // my is dereferenced right below and in many click handlers, so a stored record for the
        // current user name is expected here.
        my = UserDBHelper.getUser(getUser_name(), getCurrentActivity());
        position = getIntent().getIntExtra("POSITION", -1);
        groupDynamicInfo = getIntent().getParcelableExtra("COMMUNITY_ARTICLE");
        dynamicId = getIntent().getIntExtra("TARGET_ID", 0);
        info = new ToggleInfo();
        info.setThumburl(my.getAvatar_url());
        info.setId(getUser_id());
        setTitleText("详情");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backData();
                finish();
            }
        });
        // initView has to run first because the display and load methods below write into the
        // views it looks up.
        initView();
        // With a parcel from the caller, the post is drawn at once and only the like data is
        // fetched. Without one, the detail response draws it and then loads likes itself.
        if (groupDynamicInfo != null) {
            disPlayDynamicContent();
            loadLikeData();
        } else {
            loadDynamicDetail();//加载动态内容
        }
        // Comments load in both cases. The comments URL falls back to dynamicId while the post is
        // still null, and true shows the progress bar for this first load.
        loadCommentData(true);// 加载评论数据
    }

    /**
     * 把当前动态的状态返回给上一页
     */
    private void backData() {
        // Sends the possibly updated post, such as its like state, follow state and comment count,
        // with STATE "TOGGLE" so the caller can refresh its row at the given position.
        Intent intent = new Intent();
        intent.putExtra("DYNAMIC_ITEM", groupDynamicInfo);
        intent.putExtra("STATE", "TOGGLE");
        intent.putExtra("POSITION", position);
        setResult(RESULT_OK, intent);
    }

    /**
     * Builds a new full-width bottom menu from the shared popup layout and hides its divider and
     * publish section, leaving one action button and cancel. The empty background drawable
     * together with outside-touchable lets a touch outside the popup dismiss it.
     */
    public void initPopPre() {
        pop = new PopupWindow(getCurrentActivity());
        view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        parent = (RelativeLayout) view.findViewById(R.id.parent);
        textView = (TextView) view.findViewById(R.id.view_line);
        publish_dynamic_case = (LinearLayout) view
                .findViewById(R.id.publish_dynamic_case);
        cacel_follow = (Button) view
                .findViewById(R.id.item_popupwindows_publish_dynamic);
        cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        textView.setVisibility(View.GONE);
        publish_dynamic_case.setVisibility(View.GONE);

    }

    /**
     * Sets the menu's action for the post. While following, the button reads as unfollow and opens
     * the unfollow confirmation. When not following, it opens the delete confirmation, and its
     * text becomes delete when the post is the user's own.
     */
    public void initPop() {
        initPopPre();
        if (groupDynamicInfo.isFollowing()) {//关注
            cacel_follow.setText("取消关注");
        } else {//不关注且为自己
            if (groupDynamicInfo.getAuthor_id() == getUser_id()) {
                cacel_follow.setText("删除");
            }
        }


        cacel_follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (groupDynamicInfo.isFollowing()) {
                    showConfirmDialogFollow();
                } else {
                    showConfirmDialog();
                }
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


        // parent is the popup's backdrop, so a tap beside the menu closes it like cancel. Clearing
        // the animation stops the slide-in that the opener started on ll_popup.
        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

    }

    /**
     * The dialog is shown before its window content is replaced with the custom layout, and the
     * buttons are looked up in that window afterwards.
     */
    private void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        // The wording picks the noun from cat_id. A null post or cat_id 1 asks about a post, and
        // any other value, for example 2, asks about a case.
        content.setText("是否删除当前" + (groupDynamicInfo == null ? "动态？" : (groupDynamicInfo.getCat_id() == 1 ? "动态？" : "病例？")));
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMyDynamic();
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 让对话框可以获得焦点并弹出输入法
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initView() {
        // Only pulling down from the top refreshes. fullScroll(FOCUS_UP) starts the page at the
        // top.
        ptr_sc = (PullToRefreshScrollView) findViewById(R.id.ptr_sc);
        ptr_sc.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ptr_sc.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
        ptr_sc.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // With the post known, a pull reloads the detail, page 1 of the
                // comments, and the like data.
                if (groupDynamicInfo != null) {
                    loadDynamicDetail();
                    currentPage = 1;
                    loadCommentData(false);
                    loadLikeData();
                } else {
                    // The post is still missing here. If the last detail response said it was
                    // deleted, the refresh just ends. Otherwise the detail and page 1 of the
                    // comments are fetched again.
                    if ("该动态已删除".equals(detailMessage)) {
                        ptr_sc.onRefreshComplete();
                    } else {
                        loadDynamicDetail();
                        currentPage = 1;
                        loadCommentData(false);
                        // The like URL needs the post id, so likes are requested only once a post
                        // object exists.
                        if (groupDynamicInfo != null) {
                            loadLikeData();
                        }
                    }
                }
            }

            @Override
            public void onStart() {

            }

            // Ends the spinner when the refresh view itself signals the end, in addition to the
            // onRefreshComplete calls in each response handler.
            @Override
            public void onEnd() {
                ptr_sc.onRefreshComplete();
            }
        });

        listview_original_anamnese = (MyListView) findViewById(R.id.listview_original_anamnese);
        anamneseAdapter = new DynamicDetailNewAdapter(getCurrentActivity());
        listview_original_anamnese.setAdapter(anamneseAdapter);
        follow = (Button) findViewById(R.id.follow_doctor);
        follow1 = (ImageView) findViewById(R.id.follow_doctor1);
        uncomment_notice = (TextView) findViewById(R.id.uncomment_notice);
        title_content_original = (TextView) findViewById(R.id.title_content_original);

        author_image = (CircularImage) findViewById(R.id.author_image);
        nick_name = (TextView) findViewById(R.id.nick_name);
        doctor_level = (TextView) findViewById(R.id.doctor_level);
        hospital = (TextView) findViewById(R.id.hospital);
        deparment = (TextView) findViewById(R.id.department);
        publish_time = (TextView) findViewById(R.id.publish_time);
        content = (TextView) findViewById(R.id.content);
        title_content_share = (TextView) findViewById(R.id.title_content_share);
        publish_image = (MyGridView) findViewById(R.id.publish_image);
        like_num = (TextView) findViewById(R.id.like_num);
        like_avatars = (MyGridView) findViewById(R.id.like_avatars);
        comments_num = (TextView) findViewById(R.id.comments_num);
        comment_input = (EditText) findViewById(R.id.comment_input);
        comments_list = (MyXListView) findViewById(R.id.comments_list);
        // The comment list's own pulls start off, and the outer scroll view handles refresh.
        // loadCommentData turns load-more on once a full page arrives.
        comments_list.setPullLoadEnable(false);
        comments_list.setPullRefreshEnable(false);
        comments_list.setXListViewListener(this);
        like_num.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Liking requires the "authenticated" state. Any other state, including pending or
                // rejected, gets the dialog that explains the requirement.
                if ("authenticated".equals(my.getState())) {
                    toggleLike();
                } else {
                    showConfirmDialogAuthed();
                }
            }
        });
        adapter = new AvatarAdapter(getCurrentActivity());
        like_avatars.setAdapter(adapter);
        commentAdapter = new DynamicCommentAdapter(getCurrentActivity(),
                getCurrentActivity().getUser_id());
        comments_list.setAdapter(commentAdapter);
        send_comment = (TextView) findViewById(R.id.send_comment);
        comment_input.setOnKeyListener(onKeyListener);
        // The send button's look follows whether the input is empty: a faint text colour, alpha 22
        // of 255 on black, with the plain background when empty, and white text on the selected
        // background otherwise.
        comment_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().isEmpty()) {
                    send_comment.setBackgroundResource(R.drawable.comment_send_bg);
                    send_comment.setTextColor(Color.argb(22, 0, 0, 0));

                } else {
                    send_comment.setBackgroundResource(R.drawable.comment_send_bg_selected);
                    send_comment.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send click listener is attached only here, so tapping send does nothing
                // until the text has changed at least once. Each later change replaces it with an
                // equal listener.
                send_comment.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ("authenticated".equals(my.getState())) {
                            // Empty text is rejected locally with a toast and no request is sent.
                            if (StringUtils.isEmpty(comment_input.getText()
                                    .toString())) {
                                Toast.makeText(getCurrentActivity(),
                                        "评论内容不能为空", Toast.LENGTH_SHORT).show();
                            } else {
                                hideInput(getCurrentActivity(), comment_input);
                                // In reply mode the text goes to the comment at index. The mode
                                // and hint then go back to plain commenting, so the next send is
                                // an ordinary comment.
                                if (isReplyComment) {
                                    replyComment(index);
                                    isReplyComment = false;
                                    comment_input.setHint("点击填写你的评论...");
                                } else {
                                    publishComment();
                                }
                            }
                        } else {
                            showConfirmDialogAuthed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the post. A success response replaces groupDynamicInfo, redraws it and loads likes.
     * Any other success value shows the server message. Both the result and error paths end the
     * pull-to-refresh.
     */
    private void loadDynamicDetail() {
        // 获取当前动态详情
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // The message is kept even on success so the refresh handler can later tell
                    // whether the post was deleted.
                    detailMessage = message;
                    // A deleted post gets the default avatar and loses the comment input and send
                    // button, so nothing more can be posted on it.
                    if ("该动态已删除".equals(detailMessage)) {
                        author_image.setImageResource(R.drawable.default_user_photo);
                        send_comment.setVisibility(View.GONE);
                        comment_input.setVisibility(View.GONE);
                    }
                    if (success == 0) {
                        // The data object is turned back into JSON text for Gson. A missing or
                        // empty object leaves the current post and views as they are.
                        String data = jsonObjectProxy.getJSONObjectOrNull("data") != null ? jsonObjectProxy.getJSONObjectOrNull("data").toString() : null;
                        if (data != null && !data.isEmpty()) {
                            Gson gson = new Gson();
                            groupDynamicInfo = gson.fromJson(data, GroupDynamicInfo.class);
                            disPlayDynamicContent();
                            loadLikeData();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 produces a toast. Other errors end the refresh silently.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }
        };

        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The path uses the loaded post's id or else dynamicId. For example, dynamicId 42 with no
        // post gives "tweets/42/detail".
        httpSetting.setFunctionId("tweets/" + (groupDynamicInfo == null ? dynamicId : groupDynamicInfo.getId()) + "/detail");
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }


    /**
     * 根据内容显示头、内容等
     */

    public void disPlayDynamicContent() {
        //显示是否有评论
        if (groupDynamicInfo.getComments_count() > 0) {
            uncomment_notice.setVisibility(View.GONE);
        } else {
            uncomment_notice.setVisibility(View.VISIBLE);
        }

        //关注信息
        toggleState();
        deparment.setText(groupDynamicInfo.getAuthor_department());
        hospital.setText(groupDynamicInfo.getAuthor_hospital());
        doctor_level.setText(groupDynamicInfo.getAuthor_level());
        // The stored timestamp is in seconds. The 1000L factor makes the product long, so
        // 1,500,000,000 seconds becomes 1,500,000,000,000 ms without int overflow.
        long timeStamp = groupDynamicInfo.getTimestamp() * 1000L;
        String date = DateUtils.getDateDiff(timeStamp);
        publish_time.setText(date);
        // Original-case posts show the content as a title line and the sub entries in a list, and
        // hide the plain body, link line and image grid.
        if (groupDynamicInfo.isOriginal_anamnese()) {
            // 显示原始病例
            goShare();
            title_content_share.setVisibility(View.GONE);
            if (!StringUtils.isEmpty(groupDynamicInfo.getContent())) {
                title_content_original.setText(groupDynamicInfo.getContent());
                title_content_original.setVisibility(View.VISIBLE);
            } else {
                title_content_original.setVisibility(View.GONE);
            }
            if (groupDynamicInfo.getSub_tweets() != null
                    && groupDynamicInfo.getSub_tweets().size() > 0) {
                anamneseAdapter.setData(groupDynamicInfo.getSub_tweets());
                listview_original_anamnese.setVisibility(View.VISIBLE);
            } else {
                listview_original_anamnese.setVisibility(View.GONE);
            }
            content.setVisibility(View.GONE);
            publish_image.setVisibility(View.GONE);

        } else {
            //显示分享病例
            if (StringUtils.isEmpty(groupDynamicInfo.getContent())) {
                content.setVisibility(View.GONE);
            } else {
                content.setText(groupDynamicInfo.getContent());
                content.setVisibility(View.VISIBLE);
            }

            // A shared link needs both a title and a URL. Tapping the title opens it in
            // SimpleWebView with a title bar and native back handling.
            if (!StringUtils.isEmpty(groupDynamicInfo.getLink_title()) && !StringUtils.isEmpty(groupDynamicInfo.getLink_url())) {
                title_content_share.setText(groupDynamicInfo.getLink_title());
                title_content_share.setVisibility(View.VISIBLE);
                title_content_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                        intent.putExtra("url", groupDynamicInfo.getLink_url());
                        intent.putExtra("show_title", true);
                        intent.putExtra("native_back", true);
                        startActivity(intent);
                    }
                });


                // On the user's own link post, the right title button opens the popup menu instead
                // of the share page, because goShare is not called on this branch.
                if (groupDynamicInfo.getAuthor_id() == getUser_id()) {
                    setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {//删除自己的动态
                        @Override
                        public void onClick(View v) {
                            initPop();
                            ll_popup.startAnimation(AnimationUtils.loadAnimation(
                                    getCurrentActivity(), R.anim.activity_translate_in));
                            pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                        }
                    });
                }

            } else {
                // A plain post hides both title lines, shows the image grid only for a non-empty
                // image list, and then adds the share button.
                title_content_share.setVisibility(View.GONE);
                title_content_original.setVisibility(View.GONE);
                if (groupDynamicInfo.getImages() != null &&
                        !groupDynamicInfo.getImages().isEmpty()) {
                    publish_image.setAdapter(new GridDetailImageAdapter(getCurrentActivity(), groupDynamicInfo.getImages()));
                    publish_image.setVisibility(View.VISIBLE);
                } else {
                    publish_image.setVisibility(View.GONE);
                }
                goShare();//显示分享按钮

            }

        }

        ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
        imageLoader.displayImage(author_image,
                groupDynamicInfo.getAvatar_url(), null,
                R.drawable.default_user_photo);
        // Opening the author profile with FOLLOW_STATE means a follow change made there reloads
        // this detail in onActivityResult.
        author_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(),
                        PersonalDetailActivity.class);
                intent.putExtra("user_id", groupDynamicInfo.getAuthor_id());
                startActivityForResult(intent, FOLLOW_STATE);
            }
        });

        nick_name.setText(groupDynamicInfo.getName());
        // Runs last so the like icon, like count and comment count match the object just drawn.
        setLikeView(groupDynamicInfo);
    }

    /**
     * Adds the share button only when the post has share options. Later calls replace the title
     * button listener, including the popup menu set for own link posts.
     */
    private void goShare() {


        if (groupDynamicInfo.getShare_opts() != null) {
            setImageTitleBtnRight(R.drawable.opt_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast repeat taps are filtered so only one ShareActivity is started.
                    if (!DoubleClickUtil.isDoubleClick()) {
                        Intent intent = new Intent(DynamicDetailActivity.this, ShareActivity.class);
                        intent.putExtra("SHARE_MSG", groupDynamicInfo.getShare_opts());
                        intent.putExtra("cat_id", groupDynamicInfo.getCat_id());
                        // For the user's own post the share page also gets deletion rights, the
                        // post id and the list position, so it can delete the post and report back
                        // under requestCode_delete.
                        if (getWhetherItIsMe()) {
                            intent.putExtra("can_delete", true);
                            intent.putExtra("dynamic_id", groupDynamicInfo == null ? dynamicId : groupDynamicInfo.getId());
                            intent.putExtra("position", position);
                        }
                        startActivityForResult(intent, requestCode_delete);
                    }
                }
            });
        }
    }

    /**
     * Shows nothing for the user's own post. For other authors, one of three controls appears.
     * Following with tempdisplay false shows the image button, which opens the unfollow menu.
     * Following with tempdisplay true shows the grey followed button. Not following shows the red
     * follow button.
     */
    public void toggleState() {
        if (groupDynamicInfo.getAuthor_id() != getUser_id()) {
            follow.setVisibility(View.VISIBLE);
            if (groupDynamicInfo.isFollowing()) {
                // toggleFollow writes the new follow flag into both following and tempdisplay.
                // After following here, the next redraw shows the grey button, which toggles
                // directly instead of through the menu.
                if (!groupDynamicInfo.isTempdisplay()) {
                    follow.setVisibility(View.GONE);
                    follow1.setVisibility(View.VISIBLE);
                    follow1.setClickable(true);
                    follow1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("authenticated".equals(my.getState())) {
                                initPop();
                                ll_popup.startAnimation(AnimationUtils.loadAnimation(
                                        getCurrentActivity(), R.anim.activity_translate_in));
                                pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                            } else {
                                showConfirmDialogAuthed();
                            }
                        }
                    });


                } else {
                    follow1.setVisibility(View.GONE);
                    follow.setVisibility(View.VISIBLE);
                    follow.setText("已关注");
                    follow.setTextColor(Color.GRAY);
                    follow.setBackgroundResource(R.drawable.cacel_following);
                    follow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if ("authenticated".equals(my.getState())) {
                                toggleFollow();
                            } else {
                                showConfirmDialogAuthed();
                            }
                        }

                    });
                }
            } else {
                follow1.setVisibility(View.GONE);
                follow.setVisibility(View.VISIBLE);
                follow.setText(" + 关注 ");
                follow.setTextColor(Color.RED);
                follow.setBackgroundResource(R.drawable.cacel_following);
                follow.setClickable(true);
                follow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ("authenticated".equals(my.getState())) {
                            toggleFollow();
                        } else {
                            showConfirmDialogAuthed();
                        }
                    }
                });
            }
        } else {
            follow.setVisibility(View.GONE);
            follow1.setVisibility(View.GONE);
        }
    }

    /**
     * Shown whenever an action needs authentication. Its confirm button routes by state:
     * "waiting_auth" and "auth_rejected" open the certification progress page, and "init" and
     * "base_info_updated" open the authentication start page. Any other state only closes the
     * dialog.
     */
    public void showConfirmDialogAuthed() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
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

                if ("waiting_auth".equals(my.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
                    startActivity(intent);
                } else if ("auth_rejected".equals(my.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
                    startActivity(intent);
                } else if ("init".equals(my.getState())
                        || "base_info_updated".equals(my.getState())) {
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
        // 让对话框可以获得焦点并弹出输入法
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Confirming calls toggleFollow and at once resets the button to the follow look and shows a
     * toast, without waiting for the response. toggleFollow's own handler then redraws through
     * toggleState and shows its own toast.
     */
    private void showConfirmDialogFollow() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("取消关注");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("确认取消关注？");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
                follow.setText(" + 关注 ");
                follow.setTextColor(Color.RED);
                follow.setBackgroundResource(R.drawable.cacel_following);
                dlg.dismiss();
                Toast.makeText(getCurrentActivity(), "已取消关注", Toast.LENGTH_SHORT).show();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 让对话框可以获得焦点并弹出输入法
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Sends a like toggle. On success the response becomes the new groupDynamicInfo and the like
     * row is redrawn from it, so the like count comes from the server, not from the avatar list.
     */
    public void toggleLike() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        refresh = true;
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            groupDynamicInfo = gson.fromJson(data.toString(), GroupDynamicInfo.class);
                            setLikeView(groupDynamicInfo);
                            // Liked: the user's entry is added directly while absent and under the
                            // cap. Otherwise the entry at index 0 is dropped before appending. For
                            // example, with five other likers the first is removed and the user's
                            // entry goes last, which keeps the size at 5.
                            if (groupDynamicInfo.isLiked()) {
                                if (!avatar_list.contains(info)
                                        && avatar_list.size() < avatarPosition) {
                                    avatar_list.add(info);
                                } else {
                                    avatar_list.remove(0);
                                    avatar_list.add(info);
                                }
                            } else {
                                // Unliked: only the user's own entry is removed, and other avatars
                                // stay until the next like-data load.
                                if (avatar_list.contains(info)) {
                                    avatar_list.remove(info);
                                }
                            }
                            adapter.setData(avatar_list);
                        }
                    } else {
                        Toast.makeText(DynamicDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(DynamicDetailActivity.this, "网络连接错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }
        };

        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The path carries the post id, for example "tweets/7/toggle_like". groupDynamicInfo must
        // already be set.
        String toggle_url = "tweets/" + groupDynamicInfo.getId() + "/toggle_like";
        httpSetting.setFunctionId(toggle_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Toggles following the post's author, not the post. The URL is built from author_id, as in
     * "tweets/doctors/<author_id>/toggle_follow".
     */
    public void toggleFollow() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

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
                    if (success == 0) { //反馈结果成功！
                        refresh = true;
                        JSONObjectProxy data_response = jSONObjectProxy.getJSONObjectOrNull("data");
                        if (data_response != null) {
                            // The server's following flag drives both the shown state and the
                            // stored count.
                            boolean following = data_response.getBooleanOrNull("following");
                            groupDynamicInfo.setFollowing(following);//数据源更新
                            groupDynamicInfo.setTempdisplay(following);//显示用
                            toggleState();
                            UserProfileInfo curUser = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                                    getCurrentActivity());
                            // The locally stored count of followed doctors moves with the result
                            // and is saved back, for example 3 becomes 4 after a follow and 2
                            // after an unfollow.
                            int count = curUser.getFollowing_doctors_count();
                            if (following) {
                                count++;
                                Toast.makeText(getCurrentActivity(), "已关注", Toast.LENGTH_SHORT).show();
                            } else {
                                count--;
                                Toast.makeText(getCurrentActivity(), "已取消关注", Toast.LENGTH_SHORT).show();
                            }
                            curUser.setFollowing_doctors_count(count);
                            UserDBHelper.updateDynamicData(curUser, getCurrentActivity());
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
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String follow_url = "tweets/doctors/" + groupDynamicInfo.getAuthor_id()
                + "/toggle_follow";
        httpSetting.setFunctionId(follow_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Redraws only the like icon, like count and comment heading from the given post, without
     * reading avatar_list.
     */
    public void setLikeView(GroupDynamicInfo groupDynamicInfo) {
        if (groupDynamicInfo.isLiked()) {
            Drawable draw_like = getResources().getDrawable(R.drawable.dynamic_like);
            // setCompoundDrawables uses the drawable's bounds as given, so the bounds are set to
            // the drawable's own minimum size first.
            draw_like.setBounds(0, 0, draw_like.getMinimumWidth(), draw_like.getMinimumHeight());
            like_num.setCompoundDrawables(draw_like, null, null, null);// 设置左侧drawable
        } else {
            Drawable draw_like = getResources().getDrawable(R.drawable.dynamic_unlike);
            draw_like.setBounds(0, 0, draw_like.getMinimumWidth(), draw_like.getMinimumHeight());
            like_num.setCompoundDrawables(draw_like, null, null, null);// 设置左侧drawable
        }
        // Adding "" makes a string, so setText does not treat the count as a resource id.
        like_num.setText(groupDynamicInfo.getCached_votes_up() + "");
        comments_num.setText("评论(" + groupDynamicInfo.getComments_count() + ")");
    }

    /**
     * Posts the input text as a new top-level comment with body {"comment": text}. On success the
     * parsed comment is appended to the adapter and the count is raised by one, without refetching
     * the list.
     */
    private void publishComment() {
        JSONObject commentJson = new JSONObject();
        try {
            commentJson.put("comment", comment_input.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        refresh = true;
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            DynamicComment dynamicComment = gson.fromJson(data.toString(), DynamicComment.class);
                            groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count() + 1);
                            comments_num.setText("评论(" + groupDynamicInfo.getComments_count() + ")");
                            uncomment_notice.setVisibility(View.GONE);
                            commentAdapter.addData(dynamicComment);
                            // Clearing the input also fires the text watcher, which puts the send
                            // button back to its empty look.
                            comment_input.setText("");
                        }
                    } else {
                        Toast.makeText(DynamicDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(DynamicDetailActivity.this, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String comment_url = "tweets/" + groupDynamicInfo.getId() + "/comment";
        httpSetting.setFunctionId(comment_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(commentJson.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Fetches the like and comment summary. It overwrites liked, comments_count and the like count
     * on groupDynamicInfo and redraws the like row.
     */
    private void loadLikeData() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        refresh = true;
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        if (data != null) {
                            JSONArrayPoxy list = data.getJSONArrayOrNull("likes");
                            int like_count = data.getIntOrNull("likes_count");
                            int comments_count = data.getIntOrNull("comments_count");
                            boolean liked = data.getBooleanOrNull("liked");
                            groupDynamicInfo.setLiked(liked);
                            groupDynamicInfo.setComments_count(comments_count);
                            groupDynamicInfo.setCached_votes_up(like_count);
                            setLikeView(groupDynamicInfo);
                            if (list != null) {
                                Gson gson = new Gson();
                                // avatar_list is replaced by the parsed list, but the adapter is
                                // updated only when that list is non-empty. An empty response
                                // therefore leaves the grid showing the previous avatars.
                                avatar_list = gson.fromJson(list.toString(), new TypeToken<List<ToggleInfo>>() {
                                }.getType());
                                if (avatar_list != null && avatar_list.size() > 0) {
                                    adapter.setData(avatar_list);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }
        };

        HttpSetting httpSetting = new HttpSetting();
        String like_and_comment_url = "tweets/" + groupDynamicInfo.getId() + "/likes_and_comments";
        httpSetting.setFunctionId(like_and_comment_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Loads one comment page for currentPage. The flag only chooses whether the progress bar
     * shows: true on first load and false for refreshes and paging.
     */
    private void loadCommentData(boolean progress) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        // The load-more footer is reset before parsing, so a finished page always
                        // ends the footer's loading state.
                        comments_list.stopLoadMore();
                        String data = jsonObjectProxy.getJSONArrayOrNull("data") != null ? jsonObjectProxy.getJSONArrayOrNull("data").toString() : null;
                        if (data != null) {
                            Gson gson = new Gson();
                            comment_data = gson.fromJson(data, new TypeToken<List<DynamicComment>>() {
                            }.getType());
                            if (comment_data != null && comment_data.size() > 0) {
                                uncomment_notice.setVisibility(View.GONE);
                                // Page 1 replaces the adapter contents and later pages append. For
                                // example, 10 comments on page 1 enable load-more, and 4 on page 2
                                // are appended and turn it off.
                                if (currentPage == 1) {
                                    commentAdapter.setData(comment_data);
                                } else {
                                    commentAdapter.addData(comment_data);
                                }
                                if (comment_data.size() >= comment_size) {
                                    comments_list.setPullLoadEnable(true);
                                } else {
                                    comments_list.setPullLoadEnable(false);
                                }
                            } else {
                                // An empty first page clears the list and shows the no-comment
                                // notice. An empty later page only turns load-more off and leaves
                                // the shown comments as they are.
                                if (currentPage == 1) {
                                    commentAdapter.setData(comment_data);
                                    comments_list.setPullLoadEnable(false);
                                    uncomment_notice.setVisibility(View.VISIBLE);
                                }
                                comments_list.setPullLoadEnable(false);
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
                ptr_sc.onRefreshComplete();
            }
        };
        httpTask.setShow_progressbar(progress);
        HttpSetting httpSetting = new HttpSetting();
        // The page is passed in the query, for example "tweets/42/comments?page=2", with dynamicId
        // used while the post is missing.
        String commet_url = "tweets/" + (groupDynamicInfo == null ? dynamicId : groupDynamicInfo.getId()) + "/comments?page="
                + currentPage;
        httpSetting.setFunctionId(commet_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    //删除当前动态
    private void deleteMyDynamic() {
        // Deletes the post by id with request type 4. On success it returns STATE "delete" with
        // the position so the caller can drop the row, and then closes this page.
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        //成功
                        UserProfileInfo curUser = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
                        // The stored post count goes down by one but never below zero: 3 becomes
                        // 2, and 0 stays 0.
                        int tweets_count = curUser.getTweets_count();
                        if (tweets_count > 0) {
                            tweets_count--;
                        } else {
                            tweets_count = 0;
                        }
                        curUser.setTweets_count(tweets_count);
                        UserDBHelper.updateDynamicData(curUser, getCurrentActivity());
                        refresh = true;
                        Intent intent = new Intent();
                        intent.putExtra("POSITION", position);
                        intent.putExtra("STATE", "delete");
                        setResult(RESULT_OK, intent);
                        finish();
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
        };

        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setFunctionId("tweets/" + groupDynamicInfo.getId());
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reply callback is set on every resume. The callback's position parameter shadows the
        // field of the same name, so only index keeps the tapped row.
        commentAdapter.setCallBack(new DynamicCommentAdapter.CallBack() {

            @Override
            public void clickReply(int position) {
                index = position;
                // Tapping the user's own comment opens the delete-comment menu and leaves reply
                // mode. Tapping anyone else's focuses the input, raises the keyboard and enters
                // reply mode with the author's name in the hint.
                if (commentAdapter.data.get(position).getDoctor_id() == getUser_id()) {
                    initPop(index);
                    ll_popup.startAnimation(AnimationUtils.loadAnimation(
                            getCurrentActivity(), R.anim.activity_translate_in));
                    pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                    isReplyComment = false;
                    comment_input.setHint("点击填写你的评论");
                    hideInput(getCurrentActivity(), comment_input);

                } else {
                    comment_input.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) comment_input
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    isReplyComment = true;
                    comment_input.setHint("回复"
                            + commentAdapter.data.get(position).getName() + ":");
                }
            }
        });
    }


    /**
     * 回复指定位置的评论
     */
    private void replyComment(int index) {
        JSONObject commentJson = new JSONObject();
        try {
            commentJson.put("comment", comment_input.getText().toString());
            commentJson.put("reply_to_id",
                    commentAdapter.data.get(index).getDoctor_id());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        refresh = true;
                        JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            DynamicComment dynamicComment = gson.fromJson(data.toString(), DynamicComment.class);
                            // Same success path as publishComment, appending the reply and raising
                            // the count by one, except that the no-comment notice is not touched.
                            groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count() + 1);
                            comments_num.setText("评论(" + groupDynamicInfo.getComments_count() + ")");
                            commentAdapter.addData(dynamicComment);
                            comment_input.setText("");
                        }
                    } else {
                        Toast.makeText(DynamicDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(DynamicDetailActivity.this, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        String comment_url = "tweets/" + groupDynamicInfo.getId() + "/comment";
        httpSetting.setFunctionId(comment_url);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(commentJson.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Called by the comment list. A refresh goes back to page 1, which replaces the adapter data
     * when it arrives.
     */
    @Override
    public void onRefresh() {
        currentPage = 1;
        loadCommentData(false);
    }

    /**
     * The page is incremented before the request, so the response appends page N+1.
     */
    @Override
    public void onLoadMore() {
        currentPage++;
        loadCommentData(false);
    }

    /**
     * Sets up the popup as a delete-comment menu. Its button opens the confirmation for the
     * comment at the field index set in clickReply.
     */
    public void initPop(int position) {
        initPopPre();
        cacel_follow.setText("删除评论");
        cacel_follow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDialog(index);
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


        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

    }

    /**
     * Same custom dialog pattern as the post deletion, but confirming deletes the comment at the
     * given row.
     */
    private void showConfirmDialog(final int index) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前评论?");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDynamicMyComment(index);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 让对话框可以获得焦点并弹出输入法
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Deletes the comment found at the given adapter row with request type 4, reading its id when
     * the request is built, for example "tweets/comments/15".
     */
    private void deleteDynamicMyComment(final int index) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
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
                    if (success == 0) {//成功！
                        // The shown count is decremented locally. The list itself is refetched from
                        // page 1 instead of removing the row here.
                        groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count() - 1);
                        comments_num.setText("评论(" + groupDynamicInfo.getComments_count() + ")");
                        currentPage = 1;
                        loadCommentData(false);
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
        };

        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setFunctionId("tweets/comments/" + commentAdapter.data.get(index).getId());
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }

    /**
     * Enter on key down, or back in either direction, hides the keyboard and leaves reply mode.
     * Returning true consumes the key, so a back press handled here does not reach onKeyDown.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if (((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                    (keyCode == KeyEvent.KEYCODE_BACK)) {
                // 先隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                result = true;
                isReplyComment = false;
                comment_input.setHint("点击填写你的评论...");
            }
            return result;
        }
    };

    /**
     * 隐藏输入法
     */
    public static void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True only when a post is loaded and its author id equals the current user id. A missing post
     * counts as not the user's own.
     */
    private boolean getWhetherItIsMe() {
        if (groupDynamicInfo != null) {
            if (groupDynamicInfo.getAuthor_id() == getUser_id()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only RESULT_OK results are handled, and any other result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FOLLOW_STATE:// 关注的数据更新
                    loadDynamicDetail();
                    break;
                // When ShareActivity reports a deletion, the same result is passed up and this page
                // closes.
                case requestCode_delete:// 分享页中删除了动态
                    // A missing data intent ends handling. Any STATE other than "delete" leaves
                    // this page open.
                    if (null == data) {
                        return;
                    } else {
                        int position = data.getIntExtra("POSITION", -1);
                        String STATE = data.getStringExtra("STATE");
                        if (!StringUtils.isEmpty(STATE) && STATE.equals("delete")) {
                            Intent intent = new Intent();
                            intent.putExtra("POSITION", position);
                            intent.putExtra("STATE", STATE);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                default:
                    break;
            }
        }
    }

    /**
     * The back key stores the current post as the result first. The superclass then handles back
     * as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backData();
        }
        return super.onKeyDown(keyCode, event);
    }

}
