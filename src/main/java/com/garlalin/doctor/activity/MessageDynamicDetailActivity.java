/*
 * Shows one post chosen by the TARGET_ID intent extra: the author header, the follow control,
 * images, like avatars and a paged comment list, and lets the user like, follow or unfollow,
 * comment, reply, and delete their own comments or post. init loads the current user's stored
 * profile, builds the views, then starts the detail request and the first comment page. Each
 * action sends an HttpTask configured by an HttpSetting path under one shared base address. Every
 * onEnd acts only when "success" is 0 and otherwise toasts the server message. The detail response
 * fills groupDynamicInfo, which the follow, like, popup and comment-count code all read, so those
 * paths assume the detail has already arrived.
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
import android.view.View.OnClickListener;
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
import com.garlalin.doctor.adapter.AvatarAdapter;
import com.garlalin.doctor.adapter.DynamicCommentAdapter;
import com.garlalin.doctor.adapter.GridImageAdapter;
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
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyGridView;
import com.garlalin.doctor.view.PullToRefreshBase;
import com.garlalin.doctor.view.PullToRefreshBase.OnRefreshListener;
import com.garlalin.doctor.view.PullToRefreshScrollView;
import com.garlalin.doctor.view.xlistview.MyXListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDynamicDetailActivity extends BaseActivity implements MyXListView.IXListViewListener {

	/**
	 * Holds the text for both new comments and replies; isReplyComment decides which request the
	 * send button makes.
	 */
	public EditText comment_input;
	/**
	 * View references filled by initView; send_comment also acts as the send button, and its
	 * colours follow whether the input is empty.
	 */
	private TextView nick_name,doctor_level,hospital,deparment,publish_time,content,like_num,comments_num,uncomment_notice,send_comment;
	private CircularImage author_image;
	private MyGridView like_avatars;
	private MyGridView publish_image;
	
	/**
	 * dynamicId is the post id put into every request path, or 0 when the extra is missing; index
	 * is the position of the comment last tapped, which replyComment uses as its reply target.
	 */
	private int dynamicId,index;
	/**
	 * Set true when another user's comment is tapped. It is cleared after a reply is sent, on
	 * Enter or Back in the input, and when the user taps one of their own comments.
	 */
	private boolean isReplyComment;
	/**
	 * Page-size threshold: a comment page with at least this many items turns on load-more.
	 */
	private final  int comment_size=10;
	
	/**
	 * Liker entries shown in the avatar grid. loadLikeData replaces the list wholesale, and
	 * toggleLike edits it in place.
	 */
	private List<ToggleInfo>avatar_list=new ArrayList<ToggleInfo>();
	/**
	 * Most recent comment page parsed by loadCommentData.
	 */
	private List<DynamicComment>comment_data=null;
	private AvatarAdapter adapter;
	/**
	 * One-based comment page sent in the query. A full reload resets it to 1, onLoadMore
	 * increments it, and a failed load rolls it back.
	 */
	private int currentPage=1;
	private DynamicCommentAdapter commentAdapter;//评论适配器
	/**
	 * Request code for the author profile screen; a RESULT_OK reply reloads the post detail.
	 */
	public static final int FOLLOW_STATE=55;	
	/**
	 * Current user's profile from the local database; its avatar and the user id form info.
	 */
	private UserProfileInfo my;//我自己的详情
	private Button cacel_follow,cancel;
	private Button follow;
	private ImageView follow1;
	

	/**
	 * Popup rebuilt by initPopPre every time it is shown; ll_popup is the inner panel that gets
	 * the slide-in animation.
	 */
	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	private View view;
	/**
	 * Null until the detail response arrives; toggleLike also replaces it with the object returned
	 * by the server.
	 */
	private GroupDynamicInfo groupDynamicInfo;
	/**
	 * Current user's own liker entry, added to or removed from avatar_list when a like is toggled;
	 * contains and remove depend on ToggleInfo.equals.
	 */
	private ToggleInfo info;
	
	
	private RelativeLayout parent;
	private LinearLayout publish_dynamic_case;
	private TextView textView;
	private MyXListView comments_list;
	private PullToRefreshScrollView ptr_sc;
	private ImageLoader imageLoader=new ImageLoader(getCurrentActivity());
	/**
	 * Root view kept so every popup can be anchored to the bottom of the screen.
	 */
	private View parentView;

	@Override
	protected void setCurrentContentView() {
		// Inflated by hand instead of by layout id so that the root can be stored in parentView.
		parentView=getLayoutInflater().inflate(R.layout.activity_message_dynamic_detail, null);
		setContentView(parentView);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Reads the stored profile by user name; my must be non-null here, since its avatar is
		// read on the next line.
		my=UserDBHelper.getUser(getUser_name(),getCurrentActivity());
		info=new ToggleInfo();
		info.setThumburl(my.getAvatar_url());
		info.setId(getUser_id());
		// 0 is the fallback id when the starting Intent lacks TARGET_ID.
		dynamicId=getIntent().getIntExtra("TARGET_ID", 0);
		this.setTitleText("详情");
		this.setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Views must exist before the loads start, because every response callback writes into
		// them.
		initView();
		// The detail and the first comment page are requested independently; only the comment load
		// is told to show the progress bar.
		loadDynamicDetail();
		loadCommentData(true);
	}

	private void initView() {
		ptr_sc=(PullToRefreshScrollView) findViewById(R.id.ptr_sc);
		// Pulling is allowed only downward from the top of the scroll view.
		ptr_sc.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// 滚动到顶部
		ptr_sc.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);
		ptr_sc.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull reloads the detail and the first comment page. The likes are fetched here
				// only when a detail is already known, but a successful detail response also calls
				// loadLikeData, so the likes can load twice.
				loadDynamicDetail();
				currentPage=1;
				loadCommentData(false);
				if (groupDynamicInfo!=null) {
					loadLikeData();
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {
				// Ends the refresh indicator; each load callback also calls onRefreshComplete on
				// its own.
				ptr_sc.onRefreshComplete();
			}
		});
		
		follow=(Button) findViewById(R.id.follow_doctor);
		follow1=(ImageView) findViewById(R.id.follow_doctor1);
		author_image=(CircularImage) findViewById(R.id.author_image);
		nick_name=(TextView) findViewById(R.id.nick_name);
		doctor_level=(TextView) findViewById(R.id.doctor_level);
		hospital=(TextView) findViewById(R.id.hospital);
		deparment=(TextView) findViewById(R.id.department);
		publish_time=(TextView) findViewById(R.id.publish_time);
		content=(TextView) findViewById(R.id.content);
		publish_image=(MyGridView) findViewById(R.id.publish_image);
		like_num=(TextView) findViewById(R.id.like_num);
		like_avatars=(MyGridView) findViewById(R.id.like_avatars);
		comments_num=(TextView) findViewById(R.id.comments_num);
		comment_input=(EditText) findViewById(R.id.comment_input);
		comments_list=(MyXListView) findViewById(R.id.comments_list);
		//取消加载功能
		comments_list.setPullLoadEnable(false);
		comments_list.setPullRefreshEnable(false);
		// Routes the list's refresh and load-more events to onRefresh and onLoadMore in this
		// activity.
		comments_list.setXListViewListener(this);
		uncomment_notice=(TextView) findViewById(R.id.uncomment_notice);
		// Tapping the like count toggles the like; there is no separate like button.
		like_num.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike();
			}
		});
		adapter=new AvatarAdapter(getCurrentActivity());
		like_avatars.setAdapter(adapter);
		commentAdapter=new DynamicCommentAdapter(getCurrentActivity(),getCurrentActivity().getUser_id());
		comments_list.setAdapter(commentAdapter);
		send_comment=(TextView) findViewById(R.id.send_comment);
		comment_input.setOnKeyListener(onKeyListener);
		comment_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty input gives the send button the plain background and near-transparent
				// black text (alpha 22 of 255); any text makes it white on the selected
				// background.
				if (s.toString().isEmpty()) {
					send_comment.setBackgroundResource(R.drawable.comment_send_bg);
					send_comment.setTextColor(Color.argb(22, 0, 0, 0));
				}else {
					send_comment.setBackgroundResource(R.drawable.comment_send_bg_selected);
					send_comment.setTextColor(Color.WHITE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) 
			{	
				// The send button gets its click listener only here. It does nothing until the
				// input has been edited once, and each edit replaces the listener with an
				// equivalent one.
				send_comment.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Blocks empty sends with a toast; the text is not trimmed, so spaces
						// count as content.
						if (StringUtils.isEmpty(comment_input.getText().toString())) {
							Toast.makeText(getCurrentActivity(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
						}
						else {
							hideInput(getCurrentActivity(), comment_input);
							// In reply mode the comment at index is the target; after sending, the
							// flag and hint return to normal comment mode.
							if (isReplyComment) {
								replyComment(index);
								isReplyComment=false;
								comment_input.setHint("点击填写你的评论...");
							}else {
								publishComment();
							}
						}
					}
				});
			}
		});
	}
	/**
	 *  @功能描述：显示动态的内容
	 **/
	public void disPlayDynamicContent(){
		//开始初始化
		if (groupDynamicInfo.getComments_count()>0) {
			// Called only from the detail response, so groupDynamicInfo is non-null here. The "no
			// comments yet" notice shows exactly when the server's comment count is 0.
			uncomment_notice.setVisibility(View.GONE);
		}else {
			uncomment_notice.setVisibility(View.VISIBLE);
		}
		toggleState();
		deparment.setText(groupDynamicInfo.getAuthor_department());
		hospital.setText(groupDynamicInfo.getAuthor_hospital());
		doctor_level.setText(groupDynamicInfo.getAuthor_level());
		// The server timestamp is in seconds and DateUtils takes milliseconds.
		long timeStamp=groupDynamicInfo.getTimestamp()*1000;
		// getDateDiff turns the millisecond timestamp into a relative time label for display.
		String timeDistance=DateUtils.getDateDiff(timeStamp);
		publish_time.setText(timeDistance);
		if (StringUtils.isEmpty(groupDynamicInfo.getContent())) {
			content.setVisibility(View.GONE);
		}else {
			content.setVisibility(View.VISIBLE);
			content.setText(groupDynamicInfo.getContent());
		}
		
		// The image grid is shown only for a non-empty image list. Nothing here hides it
		// otherwise, so the layout's default visibility applies.
		if (groupDynamicInfo.getImages()!=null&&!groupDynamicInfo.getImages().isEmpty()) {
			publish_image.setVisibility(View.VISIBLE);
			publish_image.setAdapter(new GridImageAdapter(getCurrentActivity(), groupDynamicInfo.getImages()));
		}
		//设置头像以及名字
		imageLoader.displayImage(author_image, groupDynamicInfo.getAvatar_url(),null,R.drawable.default_user_photo);
		// Opens the author's profile for a result; a RESULT_OK return triggers loadDynamicDetail
		// in onActivityResult, so follow changes made there show up here.
		author_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getCurrentActivity(), PersonalDetailActivity.class);
				intent.putExtra("user_id", groupDynamicInfo.getAuthor_id());
				startActivityForResult(intent, FOLLOW_STATE);//跳转到个人详情
			}
		});
		nick_name.setText(groupDynamicInfo.getName());
		// Sets the like icon, like count and comment count from the same object.
		setLikeView(groupDynamicInfo);
		// Only the author gets the title-bar menu; initPop then offers delete rather than
		// unfollow.
		if (groupDynamicInfo.getAuthor_id()==getUser_id()) {//显示删除按钮；
			this.setImageTitleBtnRight(R.drawable.opt_more, new OnClickListener() {
				@Override
				public void onClick(View v) {
					initPop();//显示popupWindow删除动态
					ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.activity_translate_in));
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				}
			});
		}
	}
	/**
	 *  @功能描述：设置关注的状态
	 **/
	public void toggleState(){
		//不是我自己的动态
		if (groupDynamicInfo.getAuthor_id()!=getUser_id()) {
			// Picks among three follow displays for someone else's post. Followed and not
			// tempdisplay shows the icon follow1, whose tap opens the unfollow popup. Followed and
			// tempdisplay shows a grey "followed" text button that toggles directly. Not followed
			// shows a red "+ follow" button that toggles. Because toggleFollow sets tempdisplay
			// equal to following, a follow made on this screen keeps the text button until the
			// detail is reloaded. Own posts hide both controls.
			follow.setVisibility(View.VISIBLE);
			if (groupDynamicInfo.isFollowing()) {//true:已关注;
				if (!groupDynamicInfo.isTempdisplay()) {//不是临时显示的，保持原样
					follow.setVisibility(View.GONE);
					follow1.setVisibility(View.VISIBLE);
					follow1.setClickable(true);
					follow1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							initPop();//显示popupWindow取消关注
							ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.activity_translate_in));
							pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
						}
					});
				}else {//临时显示为  已关注；
					follow1.setVisibility(View.GONE);
					follow.setVisibility(View.VISIBLE);
					follow.setText("已关注");
					follow.setTextColor(Color.GRAY);
					follow.setBackgroundResource(R.drawable.cacel_following);
					
					follow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleFollow();
						}
					});
				}
			}
			else {//未关注
				follow1.setVisibility(View.GONE);
				follow.setVisibility(View.VISIBLE);
				follow.setText(" + 关注 ");
				follow.setTextColor(Color.RED);
				follow.setBackgroundResource(R.drawable.cacel_following);
				follow.setClickable(true);
				follow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleFollow();
					}
				});
			}
		}else {//我自己的动态
			follow.setVisibility(View.GONE);
			follow1.setVisibility(View.GONE);
		}
	}
	private void showConfirmDialogFollow() 
	{
		// The dialog is shown before its content view is replaced, because the window's content is
		// set after show. The title and message ask to confirm unfollowing.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_layout);
		TextView tv = (TextView) window.findViewById(R.id.title);
		tv.setText("取消关注");
		tv = (TextView) window.findViewById(R.id.content);
		tv.setText("确认取消关注？");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends the toggle and resets the button to "+ follow" at once, without waiting
				// for the server. The response then calls toggleState, which redraws from the
				// returned flag.
				toggleFollow();
				follow.setText(" + 关注 ");
				follow.setTextColor(Color.WHITE);
				follow.setBackgroundResource(R.drawable.following);
				dlg.dismiss();
			}
		});

		cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clears the flags that keep the dialog window from taking focus or soft input, and asks
		// for the keyboard to be visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	/**
	 *  @功能描述：进行关注或者是取消关注
	 **/
	public void toggleFollow() {
		// Toggles following the post's author. The server returns the new "following" flag, which
		// sets both following and tempdisplay, and the control is redrawn. The cached count of
		// followed doctors in the local profile is then adjusted and saved.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data_response=json.getJSONObjectOrNull("data");
						if (data_response!=null) {
							boolean following=data_response.getBooleanOrNull("following");
							groupDynamicInfo.setFollowing(following);
							groupDynamicInfo.setTempdisplay(following);
							toggleState();
							//更新我关注的医生数目；
							UserProfileInfo ownerInfo=UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
							// Example: a stored count of 3 becomes 4 after a follow. An unfollow
							// from 0 stays at 0, so the cached count never goes negative.
							int following_doctors=ownerInfo.getFollowing_doctors_count();
							if (following) {//关注
								following_doctors++;
								Toast.makeText(getCurrentActivity(), "已关注", Toast.LENGTH_SHORT).show();
							}else {//取消关注；
								if (following_doctors>0) {
									following_doctors--;
								}else {
									following_doctors=0;
								}
								Toast.makeText(getCurrentActivity(), "已取消关注", Toast.LENGTH_SHORT).show();
							}
							ownerInfo.setFollowing_doctors_count(following_doctors);
							UserDBHelper.updateDynamicData(ownerInfo, getCurrentActivity());
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				// Only error code 101 produces a toast; every other failure ends silently.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后重试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		// The path is built from the author id, not the post id.
		String follow_url="tweets/doctors/"+groupDynamicInfo.getAuthor_id()+"/toggle_follow";
		httpSetting.setFunctionId(follow_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	public void initPopPre() {
		// A new PopupWindow and view are made on every call, so the caller sets the button texts
		// and listeners after calling this.
		pop=new PopupWindow(getCurrentActivity());
		view=getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		ll_popup=(LinearLayout)view.findViewById(R.id.ll_popup);
		pop.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// A background drawable, together with focusable and outside-touchable, lets a touch
		// outside the popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		parent=(RelativeLayout)view.findViewById(R.id.parent);
		textView=(TextView)view.findViewById(R.id.view_line);
		publish_dynamic_case=(LinearLayout)view.findViewById(R.id.publish_dynamic_case);
		cacel_follow=(Button)view.findViewById(R.id.item_popupwindows_publish_dynamic);
		cancel=(Button)view.findViewById(R.id.item_popupwindows_cancel);
		// Hides the divider and the publish block so that only one action button and cancel
		// remain.
		textView.setVisibility(View.GONE);
		publish_dynamic_case.setVisibility(View.GONE);
	}
	
	/**
	 *  @功能描述：发表评论
	 **/
	private void publishComment() {
		// The request body is {"comment": text}. A JSONException from put is only printed, and the
		// request is still sent.
		JSONObject commentJson = new JSONObject();
		try {
			commentJson.put("comment", comment_input.getText().toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data=json.getJSONObjectOrNull("data");
						if (data!=null) {
							Gson gson=new Gson();
							DynamicComment comment=gson.fromJson(data.toString(), DynamicComment.class);
							// The comment count is advanced locally instead of reloading the
							// detail, and the server's comment object is appended to the list.
							groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count()+1);
							comments_num.setText("评论("+groupDynamicInfo.getComments_count()+")");
							uncomment_notice.setVisibility(View.GONE);
							commentAdapter.addData(comment);
							// Clearing the input fires the TextWatcher, which greys the send
							// button again.
							comment_input.setText("");
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		String comment_url="tweets/"+dynamicId+"/comment";
		httpSetting.setFunctionId(comment_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		//json请求需要做的事情
		httpSetting.setJsonParams(commentJson.toString());
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	/**
	 *  @功能描述：加载动态内容
	 **/
	private void loadDynamicDetail() {
		// Fetches the full post. No http type is set here, unlike the mutating requests, which set
		// one explicitly.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data_response=json.getJSONObjectOrNull("data");
						// A missing "data" object leaves the previous post on screen and skips the
						// like load.
						String group_dyanmic=data_response!=null?data_response.toString():null;
						if (group_dyanmic!=null&&!group_dyanmic.isEmpty()) {
							Gson gson=new Gson();
							// Replaces groupDynamicInfo outright, so any local follow or like
							// changes are overwritten by the server's state.
							groupDynamicInfo=gson.fromJson(group_dyanmic, GroupDynamicInfo.class);
							disPlayDynamicContent();
							loadLikeData();
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
				// The refresh indicator is stopped on every outcome, including a missing result.
				ptr_sc.onRefreshComplete();
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
				ptr_sc.onRefreshComplete();
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("tweets/"+dynamicId+"/detail");
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
	/**
	 *  @功能描述：删除自己的评论；
	 **/
	private void deleteDynamicMyComment(final int position) {
		// Deletes the comment at position in the adapter. The id is read when the request is
		// built, so position must still match the list shown. No progress bar is enabled for this
		// request.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						//更改评论数
						groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count()-1);
						comments_num.setText("评论("+groupDynamicInfo.getComments_count()+")");
						//重新刷新评论
						currentPage=1;
						loadCommentData(false);
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setFunctionId("tweets/comments/"+commentAdapter.data.get(position).getId());
		// Uses the same http type as deleteMyDynamic, the other removal request.
		httpSetting.setHttp_type(4);
		httpTask.executes(httpSetting);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reply callback is installed again on every resume. A tap on one of the user's own
		// comments opens the delete popup and leaves reply mode. A tap on anyone else's comment
		// focuses the input, toggles the keyboard, and switches the hint to reply to that name.
		commentAdapter.setCallBack(new DynamicCommentAdapter.CallBack() {
			@Override
			public void clickReply(int position) 
			{
				index=position;
				if(commentAdapter.data.get(position).getDoctor_id()==getUser_id())
				{	
					initPop(index);//显示popupWindow删除评论
					ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.activity_translate_in));
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
					isReplyComment = false;
					comment_input.setHint("点击填写你的评论");
					hideInput(getCurrentActivity(), comment_input);
					
				}else
				{
					comment_input.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager)comment_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput flips the keyboard state, so it is expected to show the
					// keyboard when it is hidden.
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					isReplyComment = true;
					comment_input.setHint("回复"+commentAdapter.data.get(position).getName()+":");
				}				
			}
		}); 
	}
	
	private View.OnKeyListener onKeyListener=new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag=false;
			// Enter on key-down, or Back on any action, hides the keyboard and leaves reply mode.
			// Returning true consumes the event, so Back does not close the activity while the
			// input has focus, and Enter adds no newline.
			if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)||(keyCode==KeyEvent.KEYCODE_BACK)) {
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);				          
					 if(imm.isActive()){                
						 imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0 );  
					 }
					 isReplyComment = false;
					 comment_input.setHint("点击填写你的评论...");
				flag=true;
	        }
			return flag;
		}
	};
	
	public void initPop(final int position) {
		// Delete-comment variant of the popup. The delete button opens the confirmation for
		// position, and cancel or a tap on the dimmed parent area only dismisses.
		initPopPre();
		cacel_follow.setText("删除评论");
		cacel_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(position);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}
	/**
	 *  @功能描述：回复某个用户
	 **/
	public void replyComment(final int position){
		//获取 docotorid
		JSONObject commentJson = new JSONObject();
		// Same request as publishComment with an added reply_to_id, the doctor id of the comment
		// at position. A JSONException is only printed.
		try {
			commentJson.put("comment", comment_input.getText().toString());
			commentJson.put("reply_to_id", commentAdapter.data.get(position).getDoctor_id());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data=json.getJSONObjectOrNull("data");
						if (data!=null) {
							Gson gson=new Gson();
							DynamicComment comment=gson.fromJson(data.toString(), DynamicComment.class);
							// The count and list are updated like a new comment; the reply arrives
							// as a normal comment object appended at the end.
							groupDynamicInfo.setComments_count(groupDynamicInfo.getComments_count()+1);
							comments_num.setText("评论("+groupDynamicInfo.getComments_count()+")");
							commentAdapter.addData(comment);
							comment_input.setText("");
						}
					} else {
						Toast.makeText(MessageDynamicDetailActivity.this, message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(MessageDynamicDetailActivity.this,"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		String comment_url="tweets/"+dynamicId+"/comment";
		httpSetting.setFunctionId(comment_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		//json请求需要做的事情
		httpSetting.setJsonParams(commentJson.toString());
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	/**
	 *  @功能描述：设置点赞图标、点赞数和评论数
	 *  @param group_dynamic_info
	 **/
	public void setLikeView(GroupDynamicInfo group_dynamic_info){
		// Picks the liked or unliked icon. setBounds is required because setCompoundDrawables
		// draws a drawable at its existing bounds, and a fresh drawable has empty ones.
		if (group_dynamic_info.isLiked()) {
			Drawable like_img=getResources().getDrawable(R.drawable.dynamic_like);
			like_img.setBounds(0, 0, like_img.getMinimumWidth(), like_img.getMinimumHeight());
			like_num.setCompoundDrawables(like_img, null, null, null);
		}else {
			Drawable like_img=getResources().getDrawable(R.drawable.dynamic_unlike);
			like_img.setBounds(0, 0, like_img.getMinimumWidth(), like_img.getMinimumHeight());
			like_num.setCompoundDrawables(like_img, null, null, null);
		}
		// The like count comes from cached_votes_up. The comment count reads the field, not the
		// parameter, and every caller passes that same object.
		like_num.setText(""+group_dynamic_info.getCached_votes_up());
		comments_num.setText("评论("+groupDynamicInfo.getComments_count()+")");
	}
	
	/**
	 *  @功能描述：点赞
	 **/
	public void toggleLike() {
		// Toggles the current user's like. The server returns the whole post, which replaces
		// groupDynamicInfo, and the avatar grid is adjusted locally instead of reloaded.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data_response=json.getJSONObjectOrNull("data");
						if (null != data_response) {
							Gson gson=new Gson();
							groupDynamicInfo=gson.fromJson(data_response.toString(), GroupDynamicInfo.class);
							setLikeView(groupDynamicInfo);
							//判断是否含有info
							if (groupDynamicInfo.isLiked()) {
								// The user's own avatar is added only if absent and the grid holds
								// fewer than 5 entries. Example: with 5 avatars already shown, a
								// like updates the count but adds no avatar.
								if (!avatar_list.contains(info)&&avatar_list.size()<5) {
									avatar_list.add(info);
								}
							}else{
								if (avatar_list.contains(info)) {
									avatar_list.remove(info);
								}
							}
							adapter.setData(avatar_list);
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后重试",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		String toggle_url="tweets/"+dynamicId+"/toggle_like";
		httpSetting.setFunctionId(toggle_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	public void initPop() {
		// Builds the post menu. The action reads "delete" for the author and "unfollow" for anyone
		// else, and tapping it opens the matching confirmation dialog before dismissing the popup.
		initPopPre();
		if (groupDynamicInfo.getAuthor_id() == getUser_id()) {
			cacel_follow.setText("删除");
		} else {
			cacel_follow.setText("取消关注");
		}
		cacel_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupDynamicInfo.getAuthor_id() == getUser_id()) {
					showConfirmDialog();
				}else {
					//确认取消关注
					showConfirmDialogFollow();
				}
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		parent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}
	
	private void showConfirmDialog() 
	{
		// Confirms deletion of the whole post; OK calls deleteMyDynamic and closes the dialog.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_layout);
		TextView tv = (TextView) window.findViewById(R.id.title);
		tv.setText("删除确认");
		tv = (TextView) window.findViewById(R.id.content);
		tv.setText("是否删除当前动态?");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteMyDynamic();
				dlg.dismiss();
			}
		});

		cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
/**
 * Confirms deletion of the comment at position; OK passes that position on to
 * deleteDynamicMyComment.
 */
private void showConfirmDialog(final int position){
	final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
	dlg.show();
	Window window = dlg.getWindow();
	window.setContentView(R.layout.dialog_layout);
	TextView tv = (TextView) window.findViewById(R.id.title);
	tv.setText("删除确认");
	tv = (TextView) window.findViewById(R.id.content);
	tv.setText("是否删除当前评论?");
	Button ok = (Button) window.findViewById(R.id.ok);
	Button cancle = (Button) window.findViewById(R.id.cancle);
	ok.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			deleteDynamicMyComment(position);
			dlg.dismiss();
		}
	});

	cancle.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			dlg.dismiss();
			}
	});
	window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
}

	
	/**
	 *  @功能描述：删除当前用户的动态
	 **/
	private void deleteMyDynamic() {
		// Deletes the post. On success it decrements the cached post count in the local profile
		// (kept at 0 or above), returns RESULT_OK so the caller can refresh, and closes this
		// screen.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						UserProfileInfo ownerInfo=UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
						int tweets_count=ownerInfo.getTweets_count();
						if (tweets_count>0) {
							tweets_count--;
						}else {
							tweets_count=0;
						}
						ownerInfo.setTweets_count(tweets_count);
						UserDBHelper.updateDynamicData(ownerInfo, getCurrentActivity());
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setFunctionId("tweets/"+dynamicId);
		httpSetting.setHttp_type(4);
		httpTask.executes(httpSetting);
	}

	/**
	 *  @功能描述：加载点赞列表
	 **/
	private void loadLikeData() {
		// Fetches the likers together with the like count, the comment count and the liked flag.
		// These update groupDynamicInfo and the like view, so it must already be set.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						JSONObjectProxy data=json.getJSONObjectOrNull("data");
						if (data!=null) {
							JSONArrayPoxy list=data.getJSONArrayOrNull("likes");;
							int like_count=data.getIntOrNull("likes_count");
							int comments_count=data.getIntOrNull("comments_count");
							boolean liked=data.getBooleanOrNull("liked");
							groupDynamicInfo.setLiked(liked);
							groupDynamicInfo.setComments_count(comments_count);
							groupDynamicInfo.setCached_votes_up(like_count);
							setLikeView(groupDynamicInfo);
							if (list!=null) {
								Gson gson=new Gson();
								// avatar_list is replaced by the parsed array. The grid adapter is
								// updated only when the new list is non-empty, so an empty result
								// leaves the previous avatars shown.
								avatar_list=gson.fromJson(list.toString(), new TypeToken<List<ToggleInfo>>() {}.getType());
								if (avatar_list!=null&&avatar_list.size()>0) {
									adapter.setData(avatar_list);
								}
							}
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
				ptr_sc.onRefreshComplete();
			}
			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
				ptr_sc.onRefreshComplete();
			}
			@Override
			public void onProgress(int progress, int max) {
			}
		};
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		String like_and_comment_url="tweets/"+dynamicId+"/likes_and_comments";
		httpSetting.setFunctionId(like_and_comment_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
	
	
	/**
	 *  @功能描述：加载评论列表
	 **/
	private void loadCommentData(boolean show_progressbar) {
		// Loads one comment page given by currentPage. Page 1 replaces the adapter contents and
		// later pages append. Example: 10 items on page 1 enable load-more; onLoadMore then asks
		// for page 2, and 4 items there are appended and load-more turns off. An empty page 1
		// clears the list and shows the notice.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy json = httpResult.getJsonObject();
					int status = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					if (status==0) {
						// Ends the list's load-more spinner before the page is parsed.
						comments_list.stopLoadMore();
						JSONArrayPoxy data=json.getJSONArrayOrNull("data");
						String comment_data_json=data!=null?data.toString():null;
						if (comment_data_json!=null) {
							Gson gson=new Gson();
							comment_data=gson.fromJson(comment_data_json, new TypeToken<List<DynamicComment>>() {}.getType());
							if (comment_data!=null&&comment_data.size()>0) {
								uncomment_notice.setVisibility(View.GONE);
								if (currentPage==1) {
									commentAdapter.setData(comment_data);
								}else {
									commentAdapter.addData(comment_data);
								}
								if (comment_data.size()>=comment_size) {
									comments_list.setPullLoadEnable(true);
								}else {
									comments_list.setPullLoadEnable(false);
								}
							}else {
								if (currentPage==1) {
									commentAdapter.setData(new ArrayList<DynamicComment>());
								}
								comments_list.setPullLoadEnable(false);
								uncomment_notice.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
				ptr_sc.onRefreshComplete();
			}
			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
				// Rolls back a failed page advance so that the next load-more asks for the same
				// page again. Example: page 3 fails, the counter goes back to 2, and the next
				// load-more requests 3 again.
				if (currentPage>1) {
					currentPage--;
				}
				ptr_sc.onRefreshComplete();
			}
			@Override
			public void onProgress(int progress, int max) {
			}
		};
		// A user pull or refresh passes false and skips the blocking progress bar; only the first
		// load in init shows it.
		httpTask.setShow_progressbar(show_progressbar);
		HttpSetting httpSetting = new HttpSetting();
		String commet_url="tweets/"+dynamicId+"/comments?page="+currentPage;
		httpSetting.setFunctionId(commet_url);
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
	
	//隐藏软键盘
    public static void hideInput(Context context , View view) 
    {
        // Hides the keyboard for whatever window holds the given view; it is static because it
        // uses only its arguments.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Only a RESULT_OK from the profile screen reloads the detail, which redraws the follow
		 // control from the server.
		 if (resultCode==RESULT_OK) {
			 switch (requestCode) {
			case FOLLOW_STATE:
				loadDynamicDetail();
				break;
			default:
				break;
			}
		 }
	 }

	@Override
	public void onRefresh() {
		// The list's own pull-refresh starts disabled in initView; this entry point resets to the
		// first page and reloads quietly.
		currentPage = 1;
		loadCommentData(false);
	}

	@Override
	public void onLoadMore() {
		// Advances the page before loading; onError in loadCommentData undoes the step if the
		// request fails.
		currentPage++;
		loadCommentData(false);
	}
}
