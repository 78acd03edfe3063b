package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.DiseaseCaseShareActivity;
import com.garlalin.doctor.activity.DynamicDetailActivity;
import com.garlalin.doctor.activity.DynamicMessageActivity;
import com.garlalin.doctor.activity.DynamicPublishActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.PublishDiseaseCaseActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.adapter.CaseShareListAdapter;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DoctorGroupCache;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.tool.Util;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.xlistview.XListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class DoctorGroupFragment extends BaseFragment implements XListView.IXListViewListener {

	/**
	 * Request codes for onActivityResult. PUBLISH_DYNAMIC is used by the case-share button and by
	 * the publish sheet.
	 */
	private static final int PUBLISH_DYNAMIC = 5;
	public static final int DETAIL_DYNAMIC = 10;
	public static final int PERSON_DETAIL = 12;

	private String path;
	private XListView listview_group;
	private XListView listview_friend_dynamic;
	private View parentView;

	private ImageView case_share;
	private ImageView famous_doctor_class;

	private CaseShareListAdapter adapter;
	private CaseShareListAdapter friendAdapter;
	private LinearLayout no_dynamic_layout;
	private LinearLayout no_friend_dynamic_layout;
	private LinearLayout all_dynamic_layout;
	private LinearLayout friend_dynamic_layout;
	private CircularImage author_image;
	private RelativeLayout head_newnum;
	private TextView news_num;
	private List<GroupDynamicInfo> infos;
	private List<GroupDynamicInfo> friendInfos;
	private File file;
	private DoctorGroupCache aCache;
	String dynamicData;
	String friendDynamicData;
	/**
	 * 1024 * 1024 * 8 = 8,388,608 bytes, that is 8 MB for the feed cache.
	 */
	private long cacheSize = 1024 * 1024 * 8;

	private int cacheCount = 10;
	private int currentPage = 1;
	private int currentPageFriend = 1;
	/**
	 * Page size that decides whether load-more stays enabled after a response.
	 */
	private final static int limitSize = 10;
	private UserProfileInfo info;

	private PopupWindow pop;

	private int flag = 0;
	private boolean isRefresh = false;

	// 消息提示
	private int tweet_notification_num;
	private LinearLayout ll_popup;
	private boolean isFirst = true;
	private TextView title_text;
	private TextView publish_dynamic;
	private TitlePopup titlePopup;

	public DoctorGroupFragment() {
		pop = null;
	}

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		parentView = inflater.inflate(R.layout.fragment_doctor_group, container, false);
		setCurrentActivity((FrameActivity) getActivity());
		return parentView;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		path = Environment.getExternalStorageDirectory() + "/garlalin/dynamicData";
		file = new File(path);
		aCache = new DoctorGroupCache(file, cacheSize, cacheCount);
		// These strings are read once here. Later aCache.put calls do not update them, so offline
		// loads show what was cached when this fragment started.
		dynamicData = aCache.getAsString("json");
		friendDynamicData = aCache.getAsString("friendData");
		double length = DoctorGroupCache.getFolderSize(file);
		// 转换单位兆
		double to_mega = length / 1024 / 1024;
		if (to_mega > cacheSize / 1024 / 1024) {
			aCache.deleteFolderFile(path, true);
		}
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		// The popup is built before initView, because the title's click handler shows it.
		titlePopup = new TitlePopup(getCurrentActivity(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		initView(view);

		// Dismissing the title popup puts back the down arrow that up_popup replaced.
		titlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				down_popup();
			}
		});
	}

	private void initView(View view) {
		no_dynamic_layout = (LinearLayout) view.findViewById(R.id.no_dynamic_layout);
		no_friend_dynamic_layout = (LinearLayout) view.findViewById(R.id.no_friend_dynamic_layout);
		case_share = (ImageView) view.findViewById(R.id.case_share);
		case_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), DiseaseCaseShareActivity.class);
				startActivityForResult(intent, PUBLISH_DYNAMIC);
			}
		});
		famous_doctor_class = (ImageView) view.findViewById(R.id.famous_doctor_class);
		famous_doctor_class.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent famousDoctorClassIntent = new Intent(getCurrentActivity(), SimpleWebView.class);
				famousDoctorClassIntent.putExtra("url", info.getDoctor_live_rooms_url());
				famousDoctorClassIntent.putExtra("show_title", true);
				startActivity(famousDoctorClassIntent);
			}
		});

		friend_dynamic_layout = (LinearLayout) view.findViewById(R.id.friend_dynamic_layout);
		all_dynamic_layout = (LinearLayout) view.findViewById(R.id.all_dynamic_layout);

		listview_friend_dynamic = (XListView) view.findViewById(R.id.listview_friend_dynamic);
		author_image = (CircularImage) view.findViewById(R.id.author_image);
		news_num = (TextView) view.findViewById(R.id.news_num);
		// 头部提示
		head_newnum = (RelativeLayout) view.findViewById(R.id.head_newnum);
		head_newnum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), DynamicMessageActivity.class);
				// 清除消息提示
				getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
						.putInt("tweet_notification_num_" + getCurrentActivity().getUser_id(), 0).commit();

				intent.putExtra("tweet_notification_num", tweet_notification_num);
				intent.putExtra("DynamicMessageActivity", "DoctorGroupFragment");
				startActivity(intent);
			}
		});

		// 头部标题
		title_text = (TextView) view.findViewById(R.id.title_text);
		title_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titlePopup.show(v);
				up_popup();

			}
		});

		// 全部动态列表
		listview_group = (XListView) view.findViewById(R.id.listview_group);
		// Both pulls stay off until the first response. onEnd turns refresh on, and the page size
		// decides load-more.
		listview_group.setPullLoadEnable(false);
		listview_group.setPullRefreshEnable(false);
		listview_group.setXListViewListener(this);
		adapter = new CaseShareListAdapter(getCurrentActivity(), getCurrentActivity().getUser_id(), CaseShareListAdapter.TYPE_ORIGINAL_CASE);
		listview_group.setAdapter(adapter);
		listview_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 of the list is the pull-to-refresh header, so the adapter index is
				// position - 1. The raw position goes into the intent, and onActivityResult
				// subtracts one again before touching the adapter.
				GroupDynamicInfo dynamic = adapter.getPositionItem(position - 1);
				Intent detailIntent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
				detailIntent.putExtra("COMMUNITY_ARTICLE", dynamic);
				detailIntent.putExtra("POSITION", position);
				startActivityForResult(detailIntent, DETAIL_DYNAMIC);
			}

		});
		publish_dynamic = (TextView) view.findViewById(R.id.publish_dynamic);
		publish_dynamic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the "authenticated" state may publish. Every other state gets the
				// verification dialog.
				if ("authenticated".equals(info.getState())) {
					// The sheet slides in from the bottom. Each button later clears the animation
					// so the next show starts fresh.
					ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.activity_translate_in));
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				} else {
					showConfirmDialogAuthed();
				}

			}
		});

		// 好友动态列表
		listview_friend_dynamic.setPullLoadEnable(false);
		listview_friend_dynamic.setPullRefreshEnable(true);
		listview_friend_dynamic.setXListViewListener(this);
		friendAdapter = new CaseShareListAdapter(getCurrentActivity(), getCurrentActivity().getUser_id(), CaseShareListAdapter.TYPE_ORIGINAL_CASE);
		listview_friend_dynamic.setAdapter(friendAdapter);
		listview_friend_dynamic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupDynamicInfo dynamic = friendAdapter.getPositionItem(position - 1);
				Intent detailIntent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
				detailIntent.putExtra("COMMUNITY_ARTICLE", dynamic);
				detailIntent.putExtra("POSITION", position);
				startActivityForResult(detailIntent, DETAIL_DYNAMIC);
			}

		});

		if (flag == 0) {
			title_text.setText("全部动态");
			all_dynamic_layout.setVisibility(View.VISIBLE);
			friend_dynamic_layout.setVisibility(View.GONE);

			if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
				// The empty-array text "[]" is skipped, so an offline start keeps the empty-state
				// layout instead of binding an empty cached list.
				if (!StringUtils.isEmpty(dynamicData) && !dynamicData.equals("[]")) {
					loadDynamicLocalData();
				}
			} else {
				loadDynamicData(true);
			}
		} else {
			title_text.setText("好友动态");
			friend_dynamic_layout.setVisibility(View.VISIBLE);
			all_dynamic_layout.setVisibility(View.GONE);

			if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
				if (!StringUtils.isEmpty(friendDynamicData) && !friendDynamicData.equals("[]")) {
					loadFriendLoaclData();
				}
			} else {
				loadFriendDynamicData(true);
			}
		}

		// pop stays null until this runs. The publish button's handler shows it.
		initPop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not call onResume, so the message header is refreshed
		// here as well.
		if (!hidden) {
			setHeadMsgDisplay();
		}
	}

	public void up_popup() {
		Drawable drawable = getResources().getDrawable(R.drawable.up_popup);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		title_text.setCompoundDrawables(null, null, drawable, null);
	}

	public void down_popup() {
		Drawable drawable = getResources().getDrawable(R.drawable.down_popup);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		title_text.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * 头部消息提示
	 * 
	 */
	public void setHeadMsgDisplay() {
		// 获取全部消息数量
		tweet_notification_num = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("tweet_notification_num_" + getCurrentActivity().getUser_id(), 0);
		getCurrentActivity().setStateController(3, tweet_notification_num);

		// A count of 0 or less hides the header and clears its text.
		if (tweet_notification_num > 0) {
			news_num.setText(tweet_notification_num + "条新消息");
			head_newnum.setVisibility(View.VISIBLE);
			// 头部显示圆图标
			ImageLoader loader = new ImageLoader(getCurrentActivity());
			String tweet_notification_avatar_url = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("tweet_notification_avatar_url_" + getCurrentActivity().getUser_id(), "");
			loader.displayImage(author_image, tweet_notification_avatar_url, null, R.drawable.img_avatar_default);
		} else {

			news_num.setText("");
			head_newnum.setVisibility(View.GONE);
		}

	}

	public void initPop() {
		pop = new PopupWindow(getCurrentActivity());
		View view = getCurrentActivity().getLayoutInflater().inflate(R.layout.item_popupwindows, null);
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a non-null background before outside touches and the back key dismiss
		// it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button publish_case = (Button) view.findViewById(R.id.item_popupwindows_publish_case);
		Button publish_dynamic = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
		Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		publish_case.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), PublishDiseaseCaseActivity.class);
				startActivity(intent);
				// The sheet is closed after the screen is launched and does not stay open behind
				// it.
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		publish_dynamic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), DynamicPublishActivity.class);
				intent.putExtra("title", "发动态");
				// Started for a result, so a successful publish refreshes the feed through
				// PUBLISH_DYNAMIC.
				startActivityForResult(intent, PUBLISH_DYNAMIC);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});

		// A tap on the area around the buttons dismisses the sheet, like cancel.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}

	public void showConfirmDialogAuthed() {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		final Window window = dlg.getWindow();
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
			public void onClick(View v) {
				// "waiting_auth" and "auth_rejected" open the progress screen. "init" and
				// "base_info_updated" open the form. Any other state only closes the dialog.
				if (!("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState()))) {
					// 提供认证的操作
					if ("init".equals(info.getState()) || "base_info_updated".equals(info.getState())) {
						// 填写资料
						Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
						startActivity(intent);
					}
				} else {
					// 等待认证，或者认证失败
					Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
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
		// AlertDialog marks itself not focusable for input when it has no text field. Clearing
		// these flags lets views in the custom layout take focus and the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Drop-down under the title that switches between the all and friend feeds. flag records the
	 * choice, and each branch sets the title, swaps the visible layout and loads offline cache or
	 * network data.
	 */
	public class TitlePopup extends PopupWindow {
		private Context mContext;
		private RadioGroup radioGroup;

		// 显示的View
		private View popupView;
		private RadioButton allDynmaic;
		private RadioButton friendDynamic;
		// 屏幕的宽度和高度
		private int mScreenWidth;
		private int mScreenHeight;

		protected final int LIST_PADDING = 10;

		// 屏幕弹窗的区域
		private Rect mRect = new Rect();

		// 定位坐标
		private final int[] mLocation = new int[2];

		// 设置弹窗位置
		private int popupGravity = Gravity.NO_GRAVITY;

		/**
		 * 构造实例 width：为显示的View的宽度 height：为显示的View的高度
		 * 
		 * @param context
		 */
		public TitlePopup(Context context, int width, int height) {
			this.mContext = context;

			setFocusable(true);
			setTouchable(true);
			setOutsideTouchable(true);

			// 实例化各种资源
			mScreenWidth = Util.getScreenWidth(mContext);
			mScreenHeight = Util.getScreenHeight(mContext);

			// 设置WIDTH,HEIGHT
			setWidth(width);
			setHeight(height);

			setBackgroundDrawable(new BitmapDrawable());
			popupView = LayoutInflater.from(mContext).inflate(R.layout.title_popup, null);
			setContentView(popupView);
			radioGroup = (RadioGroup) popupView.findViewById(R.id.radioGroup_layout);
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.all_dynamic:
						flag = 0;
						title_text.setText("全部动态");
						all_dynamic_layout.setVisibility(View.VISIBLE);
						friend_dynamic_layout.setVisibility(View.GONE);
						if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
							if (!StringUtils.isEmpty(dynamicData) && !dynamicData.equals("[]")) {
								loadDynamicLocalData();
							}
						} else {
							// title_text was set just above, so onRefresh reloads the "all" feed
							// and not the friend feed.
							onRefresh();
						}
						titlePopup.dismiss();
						break;

					case R.id.friend_dynamic:
						flag = 1;
						title_text.setText("好友动态");
						friend_dynamic_layout.setVisibility(View.VISIBLE);
						all_dynamic_layout.setVisibility(View.GONE);
						if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
							if (!StringUtils.isEmpty(friendDynamicData) && !friendDynamicData.equals("[]")) {
								loadFriendLoaclData();
							}
						} else {
							// The first switch to the friend feed loads with the progress bar
							// shown. Later switches go through onRefresh, which resets to page 1
							// without the bar and scrolls to the top.
							if (isFirst) {
								loadFriendDynamicData(true);
								isFirst = false;
							} else {
								onRefresh();
							}
						}

						titlePopup.dismiss();

						break;
					// An unknown id falls back to the "all" layout but leaves the title text
					// unchanged.
					default:
						flag = 0;
						all_dynamic_layout.setVisibility(View.VISIBLE);
						friend_dynamic_layout.setVisibility(View.GONE);
						titlePopup.dismiss();
						break;
					}

				}
			});

		}

		/**
		 * 构造实例
		 * 
		 * @param context
		 */
		public TitlePopup(Context context) {
			this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * 显示弹出框
		 * 
		 * @param v
		 */
		public void show(View v) {
			// 在给定视图的偏移位置显示弹窗
			v.getLocationOnScreen(mLocation);

			// 设置矩形边界
			mRect.set(mLocation[0], mLocation[1], mLocation[0] + v.getWidth(), mLocation[1] - v.getHeight());

			// 弹窗显示
			showAtLocation(v, this.popupGravity, mLocation[0], mLocation[1] - v.getHeight());
		}
	}

	/**
	 * 刷新监听
	 */
	public void onRefresh() {
		// The feed is chosen by the title text, not by flag, so callers must set title_text before
		// calling this. onCheckedChanged does so before it calls onRefresh.
		if (title_text.getText().equals("好友动态")) {
			// Resetting to page 1 makes onEnd replace the rows with setData instead of appending
			// them.
			currentPageFriend = 1;
			loadFriendDynamicData(false);
			// The list scrolls to the top only when it has rows.
			if (friendAdapter.getCount() > 0) {
				listview_friend_dynamic.setSelection(0);
			}
		} else {
			currentPage = 1;
			loadDynamicData(false);
			if (adapter.getCount() > 0) {
				listview_group.setSelection(0);
			}
		}
	}

	/**
	 * 加载更多回调方法
	 */
	public void onLoadMore() {
		if (title_text.getText().equals("好友动态")) {
			currentPageFriend++;
			loadFriendDynamicData(false);
		} else {
			// The page is advanced before the request. Because it is no longer 1, onEnd appends
			// the new rows.
			currentPage++;
			loadDynamicData(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setHeadMsgDisplay();
		// The "refresh" extra lives on the activity's intent. It is removed after use so that
		// later resumes do not refresh again.
		isRefresh = getCurrentActivity().getIntent().getBooleanExtra("refresh", false);
		if (isRefresh) {
			onRefresh();
			getCurrentActivity().getIntent().removeExtra("refresh");
		}
	}

	/**
	 * 加载数据
	 */
	public void loadDynamicData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			String data;

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Spinners are stopped and the refresh time is stamped before the null check, so
				// the list never stays in its loading state when the result is empty.
				listview_group.stopLoadMore();
				listview_group.stopRefresh();
				// The refresh time is shown as full date and time, for example 2000年01月02日
				// 03:04:05.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				listview_group.setRefreshTime(date);
				if (httpResult == null || httpResult.getJsonObject() == null) {
					return;
				}
				JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
				int success = jsonObjectProxy.getIntOrNull("success");
				String message = jsonObjectProxy.getStringOrNull("message");
				if (success == 0) {
					Object dataArray = jsonObjectProxy.getJSONArrayOrNull("data");
					data = dataArray == null ? null : dataArray.toString();
					if (data != null && !data.isEmpty()) {
						if (currentPage == 1) {
							// Only page 1 is cached. An offline start can therefore show at most
							// the first page.
							aCache.put("json", data);
						}

						Gson gson = new Gson();
						infos = gson.fromJson(data, new TypeToken<List<GroupDynamicInfo>>() {
						}.getType());
						if (infos != null && infos.size() > 0) {
							no_dynamic_layout.setVisibility(View.GONE);

							if (currentPage == 1) {
								adapter.setData(infos);
							} else {
								adapter.addData(infos);
							}
							// A full page of limitSize (10) rows means more may exist, so
							// load-more stays on. For example, 10 rows enables it and 7 rows
							// disables it.
							if (infos.size() >= limitSize) {
								listview_group.setPullLoadEnable(true);
							} else {
								listview_group.setPullLoadEnable(false);
							}

						} else {
							// An empty first page clears the list and shows the empty-state
							// layout. An empty later page only turns load-more off and keeps the
							// rows already shown.
							if (currentPage == 1) {
								adapter.setData(null);
								no_dynamic_layout.setVisibility(View.VISIBLE);
								listview_group.setPullLoadEnable(false);
							}
							listview_group.setPullLoadEnable(false);
						}

					} else {
						listview_group.setPullLoadEnable(false);
						Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
					}
					listview_group.setPullRefreshEnable(true);
				} else {
					Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int currentByte, int totalByte) {
			}

			@Override
			public void onError(HttpError httpError) {
				listview_group.stopLoadMore();
				listview_group.stopRefresh();
				// Only error code 101 shows a toast. Other errors just stop the spinners.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("tweets/?page=" + currentPage);
		httpSetting.setUrl("https://doctor-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code needs RESULT_OK. Only then is data read below.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case PUBLISH_DYNAMIC:
			onRefresh();
			break;
		case PERSON_DETAIL:
			// -1 means no position was returned, and nothing is changed.
			int position = data.getIntExtra("POSITION", -1);
			// A missing FOLLOWSTATE is read as true.
			boolean followState = data.getBooleanExtra("FOLLOWSTATE", true);
			if (position != -1) {
				// The adapter is chosen by the title text, as in onRefresh.
				if ("全部动态".equals(title_text.getText())) {
					adapter.toggleFollowAdapter(position, followState);
				} else {
					friendAdapter.toggleFollowAdapter(position, followState);
				}
			}
			break;

		case DETAIL_DYNAMIC:
			position = data.getIntExtra("POSITION", -1);
			GroupDynamicInfo groupDynamicInfo = data.getParcelableExtra("DYNAMIC_ITEM");
			String delete = data.getStringExtra("STATE");
			if (position != -1) {
				if ("全部动态".equals(title_text.getText())) {
					// STATE "delete" removes the row. Any other value replaces the row with the
					// returned item.
					if (delete.equals("delete")) {
						adapter.deleteItem(position - 1);
					} else {
						adapter.updateItem(position - 1, groupDynamicInfo);
					}

				} else {
					if (delete.equals("delete")) {
						friendAdapter.deleteItem(position - 1);
					} else {
						friendAdapter.updateItem(position - 1, groupDynamicInfo);
					}

				}
			}
			break;
		}
	}

	public void loadFriendDynamicData(boolean show) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			public void onStart() {
			}

			public void onEnd(HttpResult httpResult) {
				listview_friend_dynamic.stopLoadMore();
				listview_friend_dynamic.stopRefresh();
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				String date = sDateFormat.format(new java.util.Date());
				listview_friend_dynamic.setRefreshTime(date);
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");

					if (success == 0) {
						Object dataArray = jsonObjectProxy.getJSONArrayOrNull("data");
						String data = dataArray == null ? null : dataArray.toString();
						if (data != null) {
							if (currentPageFriend == 1) {
								aCache.put("friendData", data);
							}

							Gson gson = new Gson();
							friendInfos = gson.fromJson(data, new TypeToken<List<GroupDynamicInfo>>() {
							}.getType());
							if (friendInfos != null && friendInfos.size() > 0) {
								no_friend_dynamic_layout.setVisibility(View.GONE);

								if (currentPageFriend == 1) {
									friendAdapter.setData(friendInfos);
								} else {
									friendAdapter.addData(friendInfos);
								}
								if (friendInfos.size() >= limitSize) {

									listview_friend_dynamic.setPullLoadEnable(true);
								} else {

									listview_friend_dynamic.setPullLoadEnable(false);
								}
							} else {
								if (currentPageFriend == 1) {
									friendAdapter.setData(null);
									no_friend_dynamic_layout.setVisibility(View.VISIBLE);
									listview_friend_dynamic.setPullLoadEnable(false);
								}

								listview_friend_dynamic.setPullLoadEnable(false);
							}

						} else {
							no_friend_dynamic_layout.setVisibility(View.VISIBLE);
							listview_friend_dynamic.setPullLoadEnable(false);
						}
						listview_friend_dynamic.setPullRefreshEnable(true);
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}

			};

			public void onProgress(int currentByte, int totalByte) {

			};

			public void onError(HttpError httpError) {
				listview_friend_dynamic.stopLoadMore();
				listview_friend_dynamic.stopRefresh();
				if (httpError != null && httpError.getErrorCode() == 101) {

					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			};

		};
		httpTask.setShow_progressbar(show);
		HttpSetting httpSetting = new HttpSetting();
		// The limit is limitSize, which the page-full check below uses to decide
		// whether another page may exist.
		httpSetting.setFunctionId("tweets?circle=following&page=" + currentPageFriend + "&limit=" + limitSize);
		httpSetting.setUrl("https://doctor-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	public void loadDynamicLocalData() {
		Gson gson = new Gson();
		infos = gson.fromJson(dynamicData, new TypeToken<List<GroupDynamicInfo>>() {
		}.getType());
		// Cached rows only fill an empty adapter, so offline data never duplicates or overwrites
		// rows that are already shown.
		if (adapter.getCount() <= 0) {
			adapter.addData(infos);
			if (infos != null && infos.size() >= limitSize) {
				// Page 0 makes the next load-more fetch page 1. That request then replaces the
				// cached rows through setData and rewrites the "json" cache entry.
				currentPage = 0;
				listview_group.setPullLoadEnable(true);
			} else {
				listview_group.setPullLoadEnable(false);
			}
		}

		listview_group.setPullRefreshEnable(true);
	}

	public void loadFriendLoaclData() {
		Gson gson = new Gson();
		friendInfos = gson.fromJson(friendDynamicData, new TypeToken<List<GroupDynamicInfo>>() {
		}.getType());
		if (friendAdapter.getCount() <= 0) {
			friendAdapter.addData(friendInfos);
			if (friendInfos != null && friendInfos.size() >= limitSize) {
				// Same as the "all" feed: page 0 lets the next load-more fetch page 1 and replace
				// the cached rows.
				currentPageFriend = 0;
				listview_friend_dynamic.setPullLoadEnable(true);
			} else {
				listview_friend_dynamic.setPullLoadEnable(false);
			}
		}

		listview_friend_dynamic.setPullRefreshEnable(true);
	}

}
