/*
 * Collects a doctor's basic profile (name, hospital, department, title and avatar) and submits it
 * to the server. Fields are prefilled from the locally stored user record in `info`. Each row
 * either opens an input screen or first fetches a pick list from the server, and every result
 * comes back through onActivityResult, routed by its request code. The avatar path runs picker,
 * then system crop, then temp file, then sendFile, which stores the returned avatar URL in `info`
 * and the local database. save runs only after checkInput passes, including that avatar URL, and
 * on success hands off to RealNameAuthenticationActivity.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.PicklistsActivity;
import com.garlalin.doctor.bean.PickInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 填写基本资料
 * 
 */
public class BasicInformationActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request codes must stay distinct, because onActivityResult tells the returning screen apart
	 * by these values alone.
	 */
	private final int pic_requestCode = 9;
	private final int nameRequestCode = 10;
	private final int hospitalRequestCode = 11;
	private final int departmentRequestCode = 12;
	private final int positionRequestCode = 13;
	private final int photo_request_cut = 14;

	private CircularImage doctor_avatar;
	private TextView name, hospital, department, position;
	/**
	 * Local record for the current user, which may be null. sendFile creates it if missing and
	 * fills in the avatar URL, and checkInput reads that URL.
	 */
	private UserProfileInfo info;
	/**
	 * Each holds a display name plus a value. The position value is what save sends as "level";
	 * the department value is kept but save sends only the department's text.
	 */
	private PickInfo position_value, department_value;
	/**
	 * File extension, dot included, of the last picked photo; it is reused as the suffix of the
	 * cropped temp file. If a later path has no dot, it keeps the previous pick's extension.
	 */
	private String end_name;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.basic_information_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Looks the user up by the stored user name; a null result is allowed and handled by
		// initView and sendFile.
		info = UserDBHelper.getUser(getUser_name(), getCurrentActivity());
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BasicInformationActivity.this.finish();
			}
		});

		initView();
	}

	/**
	 * 
	 * <p>
	 * Title: initView
	 * </p>
	 * <p>
	 * Description: TODO(初始化视图)
	 * </p>
	 * 
	 */
	private void initView() {
		doctor_avatar = (CircularImage) findViewById(R.id.doctor_avatar);
		doctor_avatar.setImageResource(R.drawable.upload_avatar);
		name = (TextView) findViewById(R.id.name);
		hospital = (TextView) findViewById(R.id.hospital);
		department = (TextView) findViewById(R.id.department);
		position = (TextView) findViewById(R.id.position);
		// Only name, hospital and title are prefilled; the department text starts empty, so the
		// user must pick it before checkInput will pass.
		if (info != null) {
			if (info.getAvatar_url() != null) {
			}
			if (info.getName() != null) {
				name.setText(info.getName());
			}

			if (info.getHospital() != null) {
				hospital.setText(info.getHospital());
			}

			// Rebuilds the title's PickInfo so save has a level without reopening the picker. An
			// unrecognised title gives an empty value through getPostionValue.
			if (info.getTitle() != null) {
				position_value = new PickInfo();
				position_value.setName(info.getTitle());
				position_value.setValue(getPostionValue(info.getTitle()));
				position.setText(info.getTitle());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Name and hospital open input screens seeded with the current text. Department and title
		// fetch their option lists first and open the picker only once the list arrives.
		int id = v.getId();
		switch (id) {
		case R.id.doctor_avatar:
			Intent intent = new Intent(getCurrentActivity(),
					SelectPicActivity.class);
			startActivityForResult(intent, pic_requestCode);
			break;
		case R.id.name_layout:
			Intent intent1 = new Intent(getCurrentActivity(),
					NameInputActivity.class);
			intent1.putExtra("name", name.getText().toString());
			startActivityForResult(intent1, nameRequestCode);
			break;
		case R.id.hospital_layout:
			Intent intent2 = new Intent(getCurrentActivity(),
					HospitalInputActivity.class);
			// The current hospital text is passed as "name" so the input screen can start from it.
			intent2.putExtra(
					"name",
					hospital.getText().toString() != null ? hospital.getText()
							.toString() : "");
			startActivityForResult(intent2, hospitalRequestCode);
			break;
		case R.id.department_layout:
			loadDepartment();
			break;
		case R.id.position_layout:
			loadPostionData();
			break;
		case R.id.immediate_experience:
			save();
			break;
		}
	}

	/**
	 * Maps the displayed Chinese title to the level code the server expects, e.g. "主治医师" gives
	 * "attending_doctor"; any text not listed gives "".
	 */
	private String getPostionValue(String title) {
		String value = "";
		if ("主任医师".equals(title)) {
			value = "professor";
		} else if ("副主任医师".equals(title)) {
			value = "associate_professor";
		} else if ("主治医师".equals(title)) {
			value = "attending_doctor";
		} else if ("护士".equals(title)) {
			value = "nurse";
		} else if ("健康管理师".equals(title)) {
			value = "health_admin";
		}
		return value;
	}

	/**
	 * 
	 * <p>
	 * Title: loadPostionData
	 * </p>
	 * <p>
	 * Description: TODO(加载职称数据)
	 * </p>
	 * 
	 */
	private void loadPostionData() {
		// Requests doctors/levels. A response with success 0 and a non-empty "data" array is
		// parsed into PickInfo items and opens PicklistsActivity with that list; any other success
		// value shows the server's message.
		HttpSetting httpSetting;
		HttpTask httpTask;
		httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@SuppressWarnings("unchecked")
			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult
							.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					// A success field of 0 is treated as success throughout this class; any other
					// value carries an error message.
					if (success == 0) {
						JSONArrayPoxy new_data = jsonObjectProxy
								.getJSONArrayOrNull("data");
						if (new_data != null) {
							Gson gson = new Gson();
							List<PickInfo> includes = gson.fromJson(new_data
									.toString(),
									new TypeToken<ArrayList<PickInfo>>() {
									}.getType());
							// An empty or missing list opens nothing and shows no message, so the
							// tap appears to do nothing.
							if (includes != null && includes.size() > 0) {
								Intent intent = new Intent(
										BasicInformationActivity.this.getCurrentActivity(),
										PicklistsActivity.class);
								intent.putExtra("name", "填写职称");
								// Gson builds an ArrayList for this TypeToken, which is how the
								// list can be passed as a Serializable extra.
								intent.putExtra("data", (Serializable) includes);
								startActivityForResult(intent,
										positionRequestCode);
							}
						}
					} else {
						Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 produces a toast; every other failure is silent.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int total, int progress) {

			}

		};
		httpTask.setShow_progressbar(true);
		httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/levels");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * 
	 * <p>
	 * Title: loadDepartment
	 * </p>
	 * <p>
	 * Description: TODO(加载科室)
	 * </p>
	 * 
	 */
	private void loadDepartment() {
		// Same flow as loadPostionData, but for doctors/departments; the picker's answer returns
		// under departmentRequestCode.
		HttpSetting httpSetting;
		HttpTask httpTask;
		httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@SuppressWarnings("unchecked")
			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObjectProxy = httpResult
							.getJsonObject();
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy new_data = jsonObjectProxy
								.getJSONArrayOrNull("data");
						if (new_data != null) {
							Gson gson = new Gson();
							List<PickInfo> includes = gson.fromJson(new_data
									.toString(),
									new TypeToken<ArrayList<PickInfo>>() {
									}.getType());
							if (includes != null && includes.size() > 0) {
								Intent intent = new Intent(
										BasicInformationActivity.this.getCurrentActivity(),
										PicklistsActivity.class);
								intent.putExtra("name", "填写科室");
								intent.putExtra("data", (Serializable) includes);
								startActivityForResult(intent,
										departmentRequestCode);
							}
						}
					} else {
						Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int total, int progress) {

			}

		};
		httpTask.setShow_progressbar(true);
		httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/departments");
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, input screen or crop returns another code,
		// is ignored here, and leaves the fields unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == pic_requestCode) {
				String pic_path = data.getStringExtra("photo_path");
				if (pic_path != null) {
					// Keeps the extension from the last dot, e.g. "/sdcard/a.png" gives ".png".
					// Index 0, a path starting with its only dot, is rejected, as is a path with
					// no dot (-1).
					int index = pic_path.lastIndexOf(".");
					if (index > 0 && index < pic_path.length()) {
						end_name = pic_path.substring(index);
					}
					crop(Uri.fromFile(new File(pic_path)));
				}
			} else if (requestCode == nameRequestCode) {
				String name_input = data.getStringExtra("name");
				name.setText(name_input);
			} else if (requestCode == hospitalRequestCode) {
				String hospital_name = data.getStringExtra("hospital_name");
				hospital.setText(hospital_name);
			} else if (requestCode == departmentRequestCode) {
				// The picker returns the chosen PickInfo as a Parcelable under "info"; its name is
				// shown and the object is kept for save.
				department_value = data.getParcelableExtra("info");
				department.setText(department_value.getName());
			} else if (requestCode == positionRequestCode) {
				position_value = data.getParcelableExtra("info");
				position.setText(position_value.getName());
			} else if (requestCode == photo_request_cut) {
				// The crop was asked for return-data, so the cropped bitmap arrives inline under
				// "data" rather than as a file.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				String file_path = FileService.getTempPath() + "/temp"
						+ end_name;
				file_path = FileService.saveBitmap(bitmap, file_path);
				// An empty path from saveBitmap means saving failed; the method returns before
				// uploading and also skips the super call below.
				if (StringUtils.isEmpty(file_path)) {
					Toast.makeText(getCurrentActivity(), "图片格式异常，请重新上传",
							Toast.LENGTH_SHORT).show();
					return;
				}
				sendFile(file_path);
				doctor_avatar.setImageBitmap(bitmap);
			}
		}
		// Reached for every result except a failed crop save, including cancelled and unknown
		// request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 
	 * <p>
	 * Title: crop
	 * </p>
	 * <p>
	 * Description: TODO(裁剪)
	 * </p>
	 * 
	 * @param uri
	 */
	private void crop(Uri uri) {
		// Launches the system crop action on the picked file: a square 1:1 region scaled to 250 by
		// 250 JPEG, with the bitmap returned in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, photo_request_cut);
	}

	/**
	 * 
	 * <p>
	 * Title: checkInput
	 * </p>
	 * <p>
	 * Description: TODO(检查输入的值)
	 * </p>
	 * 
	 * @return
	 */
	private boolean checkInput() {
		// Checks name, hospital, department, title, then avatar, in that order. Only the first
		// failing field gets a toast, and the method returns false. The avatar passes only once
		// `info` holds a non-empty avatar URL, either from the stored record or from a finished
		// sendFile.
		boolean isOK = false;
		if (name.getText() == null || "".equals(name.getText().toString().trim())) {
			Toast.makeText(
					BasicInformationActivity.this,
					"姓名不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (hospital.getText() == null
				|| "".equals(hospital.getText().toString().trim())) {
			Toast.makeText(
					BasicInformationActivity.this,
					"医院不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (department.getText() == null
				|| "".equals(department.getText().toString().trim())) {
			Toast.makeText(
					BasicInformationActivity.this,
					"科室不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (position.getText() == null
				|| "".equals(position.getText().toString().trim())) {
			Toast.makeText(
					BasicInformationActivity.this,
					"职称不能为空",
					Toast.LENGTH_SHORT).show();
		} else if (info == null || StringUtils.isEmpty(info.getAvatar_url())) {
			Toast.makeText(
					BasicInformationActivity.this,
					"请上传图像",
					Toast.LENGTH_SHORT).show();
		} else {
			isOK = true;
		}
		return isOK;
	}

	private void save() {
		// Field text is sent as shown. The level comes from position_value, which this class sets
		// only together with the title text, so a non-empty title means it is set.
		if (checkInput()) {
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("name", name.getText().toString());
				jsonobject.put("hospital", hospital.getText().toString());
				jsonobject.put("department", department.getText().toString());
				jsonobject.put("level", position_value.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpSetting httpSetting;
			HttpTask httpTask;
			httpTask = new HttpTask(BasicInformationActivity.this) {
				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null
							&& httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObjectProxy = httpResult
								.getJsonObject();
						int success = jsonObjectProxy.getIntOrNull("success");
						String message = jsonObjectProxy
								.getStringOrNull("message");
						JSONObjectProxy new_data = jsonObjectProxy
								.getJSONObjectOrNull("data");
						// Success needs both success 0 and a "data" object; the returned profile,
						// not the local fields, is what gets stored.
						if (success == 0 && new_data != null) {
							Gson gson = new Gson();
							UserProfileInfo info = gson.fromJson(
									new_data.toString(),
									new TypeToken<UserProfileInfo>() {
									}.getType());
							initUser(info);
						} else {
							Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(BasicInformationActivity.this.getCurrentActivity(), "", Toast.LENGTH_SHORT)
								.show();
					}
				}

				@Override
				public void onError(HttpError httpError) {
					if (httpError != null && httpError.getErrorCode() == 101) {
						Toast.makeText(BasicInformationActivity.this, "网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public void onProgress(int total, int progress) {

				}
			};
			httpSetting = new HttpSetting();
			httpSetting.setJsonParams(jsonobject.toString());
			httpSetting.setFunctionId("doctors/base_info");
			httpSetting.setUrl("https://api.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}
	}

	/**
	 * Saves the server's profile locally, then opens RealNameAuthenticationActivity with "skip"
	 * set and closes this screen. A null profile leaves the user here with no message.
	 */
	private void initUser(UserProfileInfo info) {
		if (info != null) {
			UserDBHelper.insertUser(info, getCurrentActivity());
			Intent intent = new Intent(getCurrentActivity(),
					RealNameAuthenticationActivity.class);
			intent.putExtra("skip", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 
	 * <p>
	 * Title: sendFile
	 * </p>
	 * <p>
	 * Description: TODO(上传头像)
	 * </p>
	 * 
	 */
	private void sendFile(String path) {
		// Uploads the one file under the "avatar_file" part. On success the returned "avatar" URL
		// is written into `info`, created if it is absent, and into the database; this is what
		// lets checkInput pass. Error callbacks do nothing.
		HttpMultiUploadFileTask httpMultiUploadFileTask;
		HashMap<String, List<File>> map = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();
		file_list.add(new File(path));
		map.put("avatar_file", file_list);
		httpMultiUploadFileTask = new HttpMultiUploadFileTask(BasicInformationActivity.this,
				null, map, true) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(JSONObjectProxy jsonObjectProxy) {
				if (jsonObjectProxy != null) {
					int success = jsonObjectProxy.getIntOrNull("success");
					String message = jsonObjectProxy.getStringOrNull("message");
					if (success == 0) {
						JSONObjectProxy new_data = jsonObjectProxy.getJSONObjectOrNull("data");
						if (new_data != null) {
							String avatar = new_data.getStringOrNull("avatar");
							if (info == null) {
								info = new UserProfileInfo();
							}
							info.setAvatar_url(avatar);
							UserDBHelper.updateUser(info, BasicInformationActivity.this);
						} else {
							Toast.makeText(BasicInformationActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(BasicInformationActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public boolean isStop() {
				// Always false, so the task is never asked to stop early.
				return false;
			}

			@Override
			public void onProgress(int total, int progress) {

			}

			@Override
			public void stop() {

			}

			@Override
			public void onError() {

			}
		};
		httpMultiUploadFileTask.executes("https://api.example/dapi/v3/doctors/avatar");
	}

}
