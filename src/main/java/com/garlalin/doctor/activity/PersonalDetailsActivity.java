/*
 * Shows the signed-in doctor's profile screen. Each time the screen resumes, it fills the views
 * from the local user and advert databases and fetches the bank card or follow-up notes from the
 * server only when no local copy exists. Taps start editor or status screens, and results come
 * back through onActivityResult, keyed by the request-code fields. The avatar change runs in
 * order: pick picture (code 1), system crop (code 3), save the bitmap to a temp file, then
 * multipart upload. The shared field info is assigned only by setView and is read by the click
 * handlers, the bank-card loader and the upload callback.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.BankCardInfo;
import com.garlalin.doctor.bean.CiMemo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.CiMemoDBHelper;
import com.garlalin.doctor.database.PatientHotchpotchDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its onClick picks the action from the id of the tapped view, so each handled layout id appears
 * as one case.
 */
public class PersonalDetailsActivity extends BaseActivity implements
		OnClickListener {

	private TextView name;
	private TextView hospital;
	private TextView position;
	private TextView department;
	private TextView personal_profile;// 个人简介
	private TextView authentication_status;// 认证状态
	private TextView authentication_result;
	private TextView specialty;
	private ImageView cloud_clinic_ad;
	private TextView bank_card_status;
	private TextView bank_card_num;
	/**
	 * Stays null until setView finds a stored user, and is replaced on every setView call.
	 */
	private UserProfileInfo info;
	private CircularImage personal_img;
	/**
	 * These five codes are final fields with constant initializers, which lets them serve as case
	 * labels in onActivityResult; they must stay distinct.
	 */
	private final int pic_requestCode = 1;// 获取本地图片请求
	private final int realNameAuthenticationRequestCode = 2;// 实名认证返回请求
	private final int photo_request_cut = 3;// 截图请求
	private final int personal_profile_request = 4;// 编辑个人简介请求；
	private final int bank_edit_request = 5; // 编辑银行卡请求
	private TextView call_information;
	private TextView doctor_account;
	/**
	 * Extension of the picked file, dot included: "/x/y.jpg" gives ".jpg". If a picked path has no
	 * dot after index 0, the field keeps its earlier value, which is null at first.
	 */
	private String end_name;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.personal_detail_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.personal_information);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume lets edits written to the local database by screens started
		// without a result appear when this screen returns.
		setView();
		showInfo();

	}

	private void initView() {
		name = (TextView) findViewById(R.id.name);
		hospital = (TextView) findViewById(R.id.hospital);
		position = (TextView) findViewById(R.id.position);
		department = (TextView) findViewById(R.id.department);
		personal_profile = (TextView) findViewById(R.id.personal_profile);
		authentication_status = (TextView) findViewById(R.id.authentication_status);
		authentication_result = (TextView) findViewById(R.id.authentication_result);
		bank_card_status = (TextView) findViewById(R.id.bank_card_status);
		bank_card_num = (TextView) findViewById(R.id.bank_card_num);
		personal_img = (CircularImage) findViewById(R.id.personal_img);
		call_information = (TextView) findViewById(R.id.call_information);
		specialty = (TextView) findViewById(R.id.specialty);
		cloud_clinic_ad = (ImageView) findViewById(R.id.cloud_clinic_ad);
		doctor_account = (TextView) findViewById(R.id.doctor_account);
	}

	private void setView() {

		// If no stored user matches, every profile view keeps its current content, but the advert
		// block below still runs.
		info = UserDBHelper.getUser(getUser_name(), PersonalDetailsActivity.this);
		if (info != null) {
			name.setText(info.getName());
			doctor_account.setText(info.getMobile_num());
			hospital.setText(info.getHospital());
			position.setText(info.getTitle());
			department.setText(info.getDepartment());

			// Trimming makes a blank URL such as "  " fall back to the default photo.
			if (info.getAvatar_url() != null && !info.getAvatar_url().trim().equals("")) {
				ImageLoader imageLoader = new ImageLoader(
						getCurrentActivity());
				imageLoader.displayImage(personal_img,
						info.getAvatar_url(), null,
						R.drawable.default_user_photo);
			} else {
				personal_img
						.setImageResource(R.drawable.default_user_photo);
			}
			if (info.getDescription() != null) {
				personal_profile.setText(info.getDescription());
			} else {
				personal_profile.setText("");
			}

			if (!StringUtils.isEmpty(info.getSpeciality())) {
				specialty.setText(info.getSpeciality());
			} else {
				specialty.setText("尚未填写");
			}

			// Maps the account state to the two status views. Only "authenticated" shows the
			// result view; the other known states show the status view with a message. Any
			// unlisted state leaves both views as they were.
			if ("waiting_auth".equals(info.getState())) {

				authentication_status.setText("正在审核");
				authentication_status.setVisibility(View.VISIBLE);
				authentication_result.setVisibility(View.GONE);
			} else if ("authenticated".equals(info.getState())) {
				authentication_status.setVisibility(View.GONE);
				authentication_result.setVisibility(View.VISIBLE);

			} else if ("init".equals(info.getState())
					|| "base_info_updated".equals(info.getState())) {
				authentication_status.setText("尚未实名认证");
				authentication_status.setVisibility(View.VISIBLE);
				authentication_result.setVisibility(View.GONE);

			} else if ("auth_rejected".equals(info.getState())) {
				authentication_status.setText("审核失败");
				authentication_status.setVisibility(View.VISIBLE);
				authentication_result.setVisibility(View.GONE);
			}

			// Without a card number stored locally, the network load runs, and its callbacks call
			// setBankCardView; otherwise the card is drawn right away.
			if (info.getBank_card() == null
					|| StringUtils.isEmpty(info.getBank_card().getCard_number())) {
				loadBankCard();
			} else {
				setBankCardView();
			}

		}
		
		AdvertInfo advertInfo = new AdvertInfo();
		advertInfo.setType("clinic_ad");
		// Looks up the stored advert whose type is "clinic_ad". INVISIBLE hides it but keeps its
		// layout space, unlike the GONE used elsewhere.
		AdvertInfo clinicAdInfos = AdvertDBHelper.queryInfo(getCurrentActivity(), advertInfo);
        if (clinicAdInfos != null && !StringUtils.isEmpty(clinicAdInfos.getImage_url())) {
            cloud_clinic_ad.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(cloud_clinic_ad, clinicAdInfos.getImage_url(), null, R.drawable.no_img);
        } else {
        	cloud_clinic_ad.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Shows either the "no card" status or the stored card number as-is, never both.
	 */
	private void setBankCardView() {
		if (info.getBank_card() == null
				|| StringUtils.isEmpty(info.getBank_card().getCard_number())) {
			bank_card_status.setVisibility(View.VISIBLE);
			bank_card_num.setVisibility(View.GONE);

		} else {
			bank_card_status.setVisibility(View.GONE);
			String num = info.getBank_card().getCard_number();
			bank_card_num.setText(num);
			bank_card_num.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, but super is still called for every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case pic_requestCode:// 本地查看图片
				// The picker returns its path in the "photo_path" extra. Cropping starts only when
				// a path came back.
				String picPath = data.getStringExtra("photo_path");
				if (picPath != null) {
					int point = picPath.lastIndexOf(".");
					if (point > 0 && point < picPath.length()) 
						end_name =  picPath.substring(point);
					crop(Uri.fromFile(new File(picPath)));
				}
				break;
			case realNameAuthenticationRequestCode:// 实名认证;
				setView();
				break;
			case photo_request_cut:// 截图;
				// Because crop asked for return-data, the cropped bitmap arrives inline in the
				// "data" extra.
				Bitmap bitmap = data.getParcelableExtra("data");
				//获取路径;
				String fils_path = FileService.getTempPath()+"/temp"+end_name;
				fils_path  = FileService.saveBitmap(bitmap, fils_path);//存入了本地;
				sendFile(fils_path);// 发送文件;
				break;
			case personal_profile_request:// 编辑个人简介;
				setView();
				setView();
				break;
			case bank_edit_request:// 编辑银行卡
				setView();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 截图 */
	private void crop(Uri uri) {
		// Asks the system crop action for a square 1:1 image scaled to 256 x 256 JPEG, returned in
		// the result intent. The result arrives as photo_request_cut.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, photo_request_cut);
	}

	private void sendFile(String filepath) {// 传输头像文件;

		// Multipart body with one part, "avatar_file", holding the single saved file.
		HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();

		file_list.add(new File(filepath));
		fileMap.put("avatar_file", file_list);
		// Only onEnd reacts to the outcome; the other callbacks are empty.
		HttpMultiUploadFileTask task = new HttpMultiUploadFileTask(this, null, fileMap, false) {

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}

			@Override
			public void onError() {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(JSONObjectProxy results) {

				if (results != null) {
					int success = results.getIntOrNull("success");
					String message = results.getStringOrNull("message");
					// The server marks success with 0. Any other value shows its message.
					if (success == 0) {
						JSONObjectProxy data_decoded = results
								.getJSONObjectOrNull("data");
						if (data_decoded != null) {
							String avatar = data_decoded.getStringOrNull("avatar");
							// Stores the new URL both in memory and in the user database, so later
							// setView calls show the uploaded avatar without another request.
							info.setAvatar_url(avatar);
							UserDBHelper.updateUser(info,
									PersonalDetailsActivity.this);
							ImageLoader imageLoader = new ImageLoader(
									getCurrentActivity());
							imageLoader.displayImage(personal_img,
									info.getAvatar_url(), null,
									R.drawable.default_user_photo);

						} else {
							Toast.makeText(PersonalDetailsActivity.this,
									message, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(PersonalDetailsActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int totalSize, int currentSize) {
			}

		};
		task.executes("https://api.example/dapi/v3/" + "doctors/avatar");
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Several branches read info without a null check; only the authentication case guards it.
		switch (v.getId()) {
		case R.id.personal_img_layout:
			// 个人头像;
			intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
			startActivityForResult(intent, pic_requestCode);
			break;

		case R.id.real_name_authentication_layout:
			// 实名认证;
			if (info == null) {
				break;
			}

			// Unverified accounts go to the verification form, with a result that triggers
			// setView. Verified accounts that may update go to the supplementary form. Every other
			// state, null included, opens the process screen.
			if ("init".equals(info.getState())
					|| "base_info_updated".equals(info.getState())) {
				
				intent = new Intent(getCurrentActivity(), RealNameAuthenticationActivity.class);
				startActivityForResult(intent, realNameAuthenticationRequestCode);
			} else if ("authenticated".equals(info.getState())
					&& info.getAuth_info().isCan_update() == true) {
				intent = new Intent(getCurrentActivity(), ReplenishAuthenticationActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
				startActivity(intent);

			}

			break;
		case R.id.personal_profile_layout:
			// 个人简介;
			intent = new Intent(getCurrentActivity(), PersonalProfileActivity.class);
			intent.putExtra("personal_profile", info.getDescription());
			startActivityForResult(intent, personal_profile_request);
			break;

		case R.id.call_information_layout:
			// 随诊须知
			intent = new Intent(getCurrentActivity(), CallInformationActivity.class);
			startActivity(intent);
			break;
			
		case R.id.specialty_layout:
			intent = new Intent(getCurrentActivity(),SpecialActivity.class);
			intent.putExtra("specialty", info.getSpeciality());
			startActivity(intent);
			break;
		
		
		case R.id.bank_card_layout:// 编辑银行卡;
			// With no card, the editable bank screen opens for a result, which reloads the
			// profile. With a card, the read-only screen receives the BankCardInfo object itself,
			// which putExtra accepts only if that type is Serializable or Parcelable.
			if (info.getBank_card() == null
					|| StringUtils.isEmpty(info.getBank_card().getCard_number())) {

				intent = new Intent(getCurrentActivity(), MyBankActivity.class);
				intent.putExtra("doctor_name", info.getName());
				startActivityForResult(intent, bank_edit_request);
			} else {
				intent = new Intent(getCurrentActivity(), MyBankUneditableActivity.class);
				intent.putExtra("bank_card", info.getBank_card());
				startActivity(intent);
				

			}

			break;
			
		case R.id.my_cloud_clinic:// 我的云诊所;
			// 如果没有实名认证,就让其先完成实名认证;
			if ("waiting_auth".equals(info.getState())
					|| "auth_rejected".equals(info.getState())) {

				intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
				intent.putExtra("in", "clinic");
				startActivity(intent);
			} else if ("authenticated".equals(info.getState())) {

                intent = new Intent(getCurrentActivity(), MyCloudClinicActivity.class);
				startActivity(intent);
			} else if ("init".equals(info.getState())
					|| "base_info_updated".equals(info.getState())) {

				intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
				intent.putExtra("in", "clinic");
				startActivity(intent);
			}
			
			break;

		default:
			break;
		}

	}

	/*** 随诊须知 ***/
	private void showInfo() {
		// The notes are cached per user id, so the network is hit only when no local copy exists.
		CiMemo cimemo = CiMemoDBHelper.getCiMemo(getUser_id(),
				getCurrentActivity());
		if (cimemo == null) {
			getCimemo();
		} else {
			setCimemoText(cimemo);
		}

	}

	private void getCimemo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy obejct = httpResult.getJsonObject();
					int success = obejct.getIntOrNull("success");
					String message = obejct.getStringOrNull("message");

					JSONObjectProxy data = obejct.getJSONObjectOrNull("data");
					// On success the notes are shown and then cached, so the next resume skips the
					// request.
					if (success == 0 && data != null) {

						Gson gson = new Gson();
						CiMemo ciMemo = gson.fromJson(data.toString(),
								new TypeToken<CiMemo>() {
								}.getType());
						setCimemoText(ciMemo);
						CiMemoDBHelper.insertCiMemo(ciMemo,
								getCurrentActivity(), getUser_id());
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					// Only error code 101 produces a message; other errors are silent.
					if (httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int totalSize, int currentSize) {
			}
		};

		HttpSetting httpSetting = new HttpSetting();
		// With user id 42, this requests "clinic/doctors/42/ci_memo" under the base URL.
		httpSetting.setFunctionId("clinic/doctors/" + getUser_id()
				+ "/ci_memo");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.executes(httpSetting);

	}

	private void setCimemoText(CiMemo ciMemo) {
		// Null notes leave the current text unchanged.
		if (ciMemo != null) {
			call_information.setText(ciMemo.getCi_memo());
		}
	}

	// 加载银行卡;
	private void loadBankCard() {

		// On success, the card is stored in info and saved as JSON under "user_bank_card_type" for
		// this user name. A success reply without data leaves the views untouched.
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy object = httpResult.getJsonObject();
					int success = object.getIntOrNull("success");
					String message = object.getStringOrNull("message");

					if (success == 0) {
						JSONObjectProxy data = object.getJSONObjectOrNull("data");
						if (data != null) {
							Gson gson = new Gson();
							BankCardInfo bank_card_info = gson.fromJson(
									data.toString(), BankCardInfo.class);
							if (bank_card_info != null) {
								info.setBank_card(bank_card_info);
								String bank_card = new Gson()
										.toJson(bank_card_info);
								PatientHotchpotchDBHelper.insertContent(
										getUser_name(), 0,
										"user_bank_card_type", bank_card,
										getCurrentActivity());
								setBankCardView();
							}
						}
					} else {
						// Failure and error paths still call setBankCardView so the "no card"
						// prompt appears.
						setBankCardView();
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				setBankCardView();
				if (httpError != null) {
					if (httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int totalSize, int currentSize) {

			}
		};

		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("bank_cards");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.executes(httpSetting);

	}
}
