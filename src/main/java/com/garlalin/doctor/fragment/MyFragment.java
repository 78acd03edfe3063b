/*
 * Builds the doctor's "My" profile tab: it shows profile details, verification status, counters
 * and an optional promo image, and routes taps to other screens. setCurrentContentView inflates
 * the layout and init wires the views and click handlers once. onResume then reloads the cached
 * profile from UserDBHelper into info on every return to the page and refreshes the UI from it.
 * Several handlers branch on info's state string, and features that need a verified account open
 * an explanation dialog instead. Tapping the QR card fetches the doctor's QR code over HTTP and
 * shows it in a dialog.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ArticleListActivity;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.InvitationActivity;
import com.garlalin.doctor.activity.MyDynamicActivity;
import com.garlalin.doctor.activity.MyFansActivity;
import com.garlalin.doctor.activity.MyFollowActivity;
import com.garlalin.doctor.activity.PersonalDetailsActivity;
import com.garlalin.doctor.activity.ProjectActivity;
import com.garlalin.doctor.activity.ServiceProjectActivity;
import com.garlalin.doctor.activity.SettingActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

/**
 * Relies on the base fragment calling setCurrentContentView before init, and on the host activity
 * being a FrameActivity.
 */
public class MyFragment extends BaseFragment {

	private CircularImage user_avatar;
	private LinearLayout userinfo_layout;
	private LinearLayout invitation_layout;
	private TextView patient_num;
	private TextView patient_edu_num;
	private TextView dynamic_num;
	private TextView fans_num;
	private TextView follow_num;
	private TextView name;
	private TextView hospital;
	private TextView deparment;
	private TextView postion;
	private TextView authentication_status;
	private ImageView fans_red_circle;
	private ImageView qr_code_card;
	/**
	 * Profile snapshot reloaded in each onResume; every click handler reads its state, so they act
	 * on the state from the most recent resume.
	 */
	private UserProfileInfo info;
	private RelativeLayout my_income;
	private RelativeLayout my_fans;
	private LinearLayout myDynamic;
	private LinearLayout my_project_ly;
	private LinearLayout service_price;
    private LinearLayout my_followers;
	/**
	 * Guards against duplicate QR requests: set when a fetch starts and cleared on error, on a
	 * non-zero success code, when data is absent, or once the dialog has been shown.
	 */
	private boolean show_qrcode;
	private ImageView image_setting;
	/**
	 * One request code shared by the follow, fans and dynamic launches, so onActivityResult
	 * handles all three the same way.
	 */
	private final int DYNAMIC_DELETE = 60;
	private LinearLayout my_income_view;
	private LinearLayout patient_layout;
	private LinearLayout patient_edu_layout;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.my_layout, container, false);
		// The cast fails with ClassCastException if the host is not a FrameActivity.
		setCurrentActivity((FrameActivity) getActivity());
		return view;
	}

	@Override
	protected void init(View view, Bundle savedInstanceState) {
		setPageTitle(R.string.my);
		// Both this title button and the gear icon set up in initView open SettingActivity.
		setTitleBtnRight(R.string.setting, new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		initView(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the user by the host's current user name so edits made on other screens are
		// reflected.
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());

		setUserInfo();
		// Only verified accounts get the income entry; every other state hides it.
		if ("authenticated".equals(info.getState())) {
			my_income_view.setVisibility(View.VISIBLE);
		} else {
			my_income_view.setVisibility(View.GONE);
		}

		SharedPreferences prefs = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE);
		// The per-user preference flag marks unseen new followers; clicking the fans row clears
		// it, so the red dot disappears on the next resume.
		if (prefs.getBoolean("doctor_follow_" + getCurrentActivity().getUser_id(), false)) {
			getCurrentActivity().setStateController(4, 10000);
			fans_num.setText("" + info.getCount_doctor_followers());
			setRedCircle();
		} else {
			getCurrentActivity().setStateController(4, 0);
			destroyRedCircle();
		}
		setPatientView();
	}

	private void setPatientView() {
		// Concatenating with "" yields a String; passing an int straight to setText would be read
		// as a string resource id.
		patient_num.setText("" + info.getPatients_count());
		patient_edu_num.setText("" + info.getWritings_count());
		dynamic_num.setText("" + info.getTweets_count());
		fans_num.setText("" + info.getCount_doctor_followers());
		follow_num.setText("" + info.getFollowing_doctors_count());
	}

	private void initView(View view) {
		image_setting = (ImageView) view.findViewById(R.id.search_btn);
		image_setting.setImageResource(R.drawable.new_setting);
		image_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
		patient_num = (TextView) view.findViewById(R.id.patient_num);
		patient_edu_num = (TextView) view.findViewById(R.id.patient_edu_num);
		dynamic_num = (TextView) view.findViewById(R.id.dynamic_num);
		fans_num = (TextView) view.findViewById(R.id.fans_num);
		fans_red_circle = (ImageView) view.findViewById(R.id.fans_red_circle);
		// Starts cleared so the first tap on the QR card can trigger a fetch.
		show_qrcode = false;
		user_avatar = (CircularImage) view.findViewById(R.id.user_avatar);
		name = (TextView) view.findViewById(R.id.name);
		hospital = (TextView) view.findViewById(R.id.hospital);
		deparment = (TextView) view.findViewById(R.id.department);
		postion = (TextView) view.findViewById(R.id.position);
		authentication_status = (TextView) view.findViewById(R.id.authentication_status);
		qr_code_card = (ImageView) view.findViewById(R.id.qr_code_card);
        my_followers = (LinearLayout) view.findViewById(R.id.my_follower);
        my_followers.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myFollowerIntent = new Intent(getCurrentActivity(), MyFollowActivity.class);
                // Launched through the host activity rather than this fragment, with the shared
                // request code.
                getCurrentActivity().startActivityForResult(myFollowerIntent, DYNAMIC_DELETE);
            }
        });

		my_fans = (RelativeLayout) view.findViewById(R.id.my_fans);
		my_fans.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences prefs = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE);
				// commit writes synchronously, so the flag is already false when MyFansActivity
				// starts and when this page resumes.
				prefs.edit().putBoolean("doctor_follow_" + getCurrentActivity().getUser_id(), false).commit();
				Intent myFansIntent = new Intent(getCurrentActivity(), MyFansActivity.class);
				getCurrentActivity().startActivityForResult(myFansIntent, DYNAMIC_DELETE);

			}
		});
		follow_num = (TextView) view.findViewById(R.id.follow_num);
		patient_layout = (LinearLayout) view.findViewById(R.id.patient_layout);
		patient_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stays inside the host activity, switching it to its patients page instead of
				// starting a new activity.
				getCurrentActivity().backToPatientsPage();
			}
		});

		userinfo_layout = (LinearLayout) view.findViewById(R.id.userinfo_layout);
		my_income_view = (LinearLayout) view.findViewById(R.id.my_income_view);
		my_project_ly = (LinearLayout) view.findViewById(R.id.my_project_ly);

		my_income = (RelativeLayout) view.findViewById(R.id.my_income);
		myDynamic = (LinearLayout) view.findViewById(R.id.dynamic);
		myDynamic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent myDynamicIntent = new Intent(getCurrentActivity(), MyDynamicActivity.class);
				getCurrentActivity().startActivityForResult(myDynamicIntent, DYNAMIC_DELETE);
			}
		});

		patient_edu_layout = (LinearLayout) view.findViewById(R.id.patient_edu_layout);
		patient_edu_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getCurrentActivity(), ArticleListActivity.class);
				startActivity(intent);
			}
		});

		service_price = (LinearLayout) view.findViewById(R.id.service_price);
		service_price.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes by verification state: pending or rejected goes to the
                // certification-progress screen, verified goes to service pricing, init or
                // base_info_updated goes to the start of verification, and any other state does
                // nothing.
                if ("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState())){
                    Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
                    //在认证失败跳转认证过程中
                    intent.putExtra("in", "clinic");
                    startActivity(intent);
                }else{
                    if ("authenticated".equals(info.getState())) {
                        Intent intent = new Intent(getCurrentActivity(), ServiceProjectActivity.class);
                        startActivity(intent);
                    } else {
                        if("init".equals(info.getState()) || "base_info_updated"
                                .equals(info.getState())){
                            Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
                            intent.putExtra("in", "clinic");
                            startActivity(intent);
                        }
                    }
                }
            }
        });

		my_project_ly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Projects require a verified account; any other state, including unknown ones,
				// shows the verification prompt.
				if ("authenticated".equals(info.getState())) {
					Intent intent = new Intent(getCurrentActivity(), ProjectActivity.class);
					startActivity(intent);
				} else {
					showConfirmDialogAuthed();
				}

			}
		});

		my_income.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                // Opens the income page in the in-app web view; need_verify is passed through to
                // SimpleWebView, which decides what it means.
                intent.putExtra("url", "https://app.example/pages/service_logs");
                intent.putExtra("title", "我的收入");
                intent.putExtra("need_verify", true);
                startActivity(intent);
			}
		});

		userinfo_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getCurrentActivity(), PersonalDetailsActivity.class);
				startActivity(intent);
			}
		});

		// Builds a lookup key of type "my_ad" plus the current user id to find a cached promo
		// image for the QR card.
		AdvertInfo advertInfo = new AdvertInfo();
		advertInfo.setType("my_ad");
		advertInfo.setUser_id(getCurrentActivity().getUser_id());
		AdvertInfo myAdInfos = AdvertDBHelper.queryInfo(getCurrentActivity(), advertInfo);
		// With no cached entry or an empty image URL the card keeps the image from the layout;
		// otherwise the URL is loaded with new_erweima passed as the default image.
		if (myAdInfos != null && !StringUtils.isEmpty(myAdInfos.getImage_url())) {
			ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
			imageLoader.displayImage(qr_code_card, myAdInfos.getImage_url(), null, R.drawable.new_erweima);

		}
		qr_code_card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if ("authenticated".equals(info.getState())) {
					// While a fetch is in flight, further taps are ignored until show_qrcode is
					// cleared.
					if (!show_qrcode) {
						show_qrcode = true;
						loadQrCode();
					}
				} else {
					showConfirmDialogAuthed();
				}
			}
		});

		invitation_layout = (LinearLayout) view.findViewById(R.id.invitation_layout);
		invitation_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getCurrentActivity(), InvitationActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Explains that the feature needs a verified account, and lets the user jump to the right
	 * verification screen for their current state.
	 */
	public void showConfirmDialogAuthed() {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		// The layout is set after show() because AlertDialog installs its own content when first
		// shown, which would replace a layout set earlier.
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
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same state routing as the service-price handler, but without the "in" extra; a
				// verified or unknown state just closes the dialog.
				if ("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState())) {
					Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
					startActivity(intent);
				} else if ("init".equals(info.getState()) || "base_info_updated".equals(info.getState())) {
					Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
					startActivity(intent);
				}

				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// Clearing these flags lets the dialog window take focus and the input method, and the
		// next line asks for the soft keyboard to be shown.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	private void setUserInfo() {
		// Skips all updates when the database returned no user.
		if (info != null) {
			// Only the "leader" role sees the invitation entry.
			if ("leader".equals(info.getRole())) {
				invitation_layout.setVisibility(View.VISIBLE);
			} else {
				invitation_layout.setVisibility(View.GONE);
			}
			ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
			imageLoader.displayImage(user_avatar, info.getAvatar_url(), null, R.drawable.default_user_photo);
			// Null profile fields are mapped to empty strings before display.
			name.setText(info.getName() == null ? "" : info.getName());
			hospital.setText(info.getHospital() == null ? "" : info.getHospital());
			postion.setText(info.getTitle() == null ? "" : info.getTitle());
			deparment.setText(info.getDepartment() == null ? "" : info.getDepartment());
			// Maps each known state to its status label; an unrecognised state leaves the label's
			// previous text and visibility unchanged.
			if ("waiting_auth".equals(info.getState())) {
				authentication_status.setText("正在审核");
				authentication_status.setVisibility(View.VISIBLE);
			} else if ("authenticated".equals(info.getState())) {
				authentication_status.setVisibility(View.VISIBLE);
				authentication_status.setText("已经认证");
			} else if ("init".equals(info.getState()) || "base_info_updated".equals(info.getState())) {
				authentication_status.setText("尚未实名认证");
				authentication_status.setVisibility(View.VISIBLE);
			} else if ("auth_rejected".equals(info.getState())) {
				authentication_status.setText("审核失败");
				authentication_status.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills a dialog with the doctor's name, title, hospital, department and avatar, plus the
	 * decoded QR bitmap; tapping outside dismisses it.
	 */
	private void showQRcodeDialog(Bitmap bitmap) {
		AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.qr_code_dialog_layout);
		TextView doctor_name = (TextView) window.findViewById(R.id.doctor_name);
		TextView doctor_title = (TextView) window.findViewById(R.id.doctor_title);
		doctor_name.setText(info.getName());
		TextView doctor_hospital = (TextView) window.findViewById(R.id.doctor_hospital);
		doctor_hospital.setText(info.getHospital());
		TextView doctor_department = (TextView) window.findViewById(R.id.doctor_postion);
		doctor_department.setText(info.getDepartment());
		doctor_title.setText(info.getTitle());

		CircularImage user_avatar = (CircularImage) window.findViewById(R.id.user_avatar);
		ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
		imageLoader.displayImage(user_avatar, info.getAvatar_url(), null, R.drawable.default_user_photo);

		ImageView doctor_qr_code = (ImageView) window.findViewById(R.id.doctor_qr_code);
		doctor_qr_code.setImageBitmap(bitmap);

		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Cleared only after the dialog is up, so the card cannot start a second fetch while this
		// one is being displayed.
		show_qrcode = false;

	}

	/**
	 * Requests the QR image for the code id stored in info; the JSON reply carries the picture as
	 * a Base64 string under data.qrcode.
	 */
	private void loadQrCode() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progCnt, int progMax) {

			}

			@Override
			public void onError(HttpError httpError) {
				show_qrcode = false;
				// Only error code 101 gets a toast; other errors just re-enable the card silently.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// If the result or its JSON is null, nothing here resets show_qrcode.
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					// A success value of 0 means the request succeeded; any other value shows the
					// server's message as a toast.
					if (success == 0) {
						JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
						if (data != null) {
							String qrcode = data.getStringOrNull("qrcode");
							// The Base64 text is decoded into raw image bytes and turned into a
							// Bitmap by ImageUtil before showing the dialog.
							byte[] qrcode_data = Base64.decode(qrcode);
							showQRcodeDialog(ImageUtil.getPicFromBytes(qrcode_data));
						} else {
							show_qrcode = false;
						}

					} else {
						show_qrcode = false;
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}

				}

			}
		};
		// No progress bar, so the only feedback is the dialog or a toast.
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		// The QR code's md5 value from the profile forms the last part of the request path, so
		// each code version gets its own cache entry.
		httpSetting.setFunctionId("doctors/qrcode/" + info.getQrcode_md5());
		httpSetting.setUrl("https://app.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// Together with the local file cache time below, repeat taps can be served from the cached
		// response.
		httpSetting.setCacheMode(ConstHttpProp.CACHE_MODE_AUTO);
		// cache the QR code image locally for one year
		httpSetting.setLocalFileCacheTime(1000L * 3600 * 24 * 365);

		httpTask.executes(httpSetting);
	}

	/**
	 * Shows the new-follower dot; onResume calls this when the preference flag is set.
	 */
	public void setRedCircle() {
		fans_red_circle.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the new-follower dot; onResume calls this when the flag is absent or cleared.
	 */
	public void destroyRedCircle() {
		fans_red_circle.setVisibility(View.GONE);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the counters untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DYNAMIC_DELETE:
                    //删除动态通知 MyFragment界面变化
                    dynamic_num.setText("" + info.getTweets_count());
                    follow_num.setText("" + info.getFollowing_doctors_count());
                    break;
                default:
                    break;
            }
        }
    }
}
