/*
 * Shows the doctor's patient contact list from the local database in pages and refreshes it from
 * the server. Pull-to-refresh downloads groups and patients changed since the last stored time,
 * writes them to the database and then reloads the list from page one. Paging state in
 * current_page, load_data_finish and the adapter outlives view recreation, so init either reuses
 * it or starts over. The header buttons open grouping, sorting, tag and mass-message screens, and
 * the empty-state layout can fetch and show the doctor's QR code.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.GroupingActivity;
import com.garlalin.doctor.activity.MassSelectPatientActivity;
import com.garlalin.doctor.activity.PatientDetailActivity;
import com.garlalin.doctor.activity.SortActivity;
import com.garlalin.doctor.activity.TagsActivity;
import com.garlalin.doctor.adapter.ContactAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.DBtools;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 通讯录
 *
 */
public class ContactFragment extends BaseFragment implements XListView.IXListViewListener {
	/**
	 * Intent extra key for the patient uid sent to the detail screen; onActivityResult reads the
	 * reply under the same literal string.
	 */
	public static final String PATIENT_ID = "patient_id";
	public static final String POSITION="position";
	private XListView contacts_list;
	private ContactAdapter adapter;
	/**
	 * Set once a page comes back shorter than page_size or empty; init uses it to decide whether
	 * load-more stays enabled after the view is rebuilt.
	 */
	private boolean load_data_finish;
	/**
	 * Guards refresh() so it never touches list views before init has found them.
	 */
	private boolean init_finish;
	private int page_size = 200;
	/**
	 * Number of the last page loaded; 0 means nothing loaded yet, and loadPatients increments it
	 * before querying, so the first query asks for page 1.
	 */
	private int current_page = 0;
	public static final int requestSortCode = 11;
	public static final int requestDetailCode = 12;
	private UserProfileInfo info; //医生个人信息
	private Button qr_code;
	private TextView patient_grouping,patient_sort,patient_label,patient_groupsend;
	private RelativeLayout error_layout;
	private LinearLayout normal_layout;
	/**
	 * Sort mode passed to the database query and to SortActivity; reset to 0 each time the view is
	 * created, and replaced only by a RESULT_OK reply to requestSortCode.
	 */
	private int sort;
	private TextView contacts_num;

	@Override
	protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
		sort = 0;
		View view = inflater.inflate(R.layout.contact_layout, container, false);
		setCurrentActivity((FrameActivity) getActivity());
		// The profile is read once per view creation; the mass-message button tests its state
		// field.
		info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		return view;
	}

	@Override
	protected void init(View view,Bundle b) {
		initErrorView(view);
		normal_layout = (LinearLayout) view.findViewById(R.id.normal_layout);
		
		
		contacts_num = (TextView) view.findViewById(R.id.contacts_num);
		
		patient_grouping = (TextView) view.findViewById(R.id.patient_grouping);
		patient_grouping.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getCurrentActivity(),GroupingActivity.class);
				startActivity(intent);
			}
			
		});

		patient_sort = (TextView) view.findViewById(R.id.patient_sort);
		patient_sort.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getCurrentActivity(),SortActivity.class);
				intent.putExtra("sort", sort);
				getCurrentActivity().startActivityForResult(intent, requestSortCode);
			}
		
		});
		patient_label = (TextView) view.findViewById(R.id.patient_label);
		patient_label.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getCurrentActivity(),TagsActivity.class);
				startActivity(intent);
			}
		});
		patient_groupsend = (TextView) view.findViewById(R.id.patient_groupsend);
		patient_groupsend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Routes by verification state: pending or rejected goes to the certification
				// progress screen, verified goes to patient selection, and unstarted states go to
				// the verification start screen. Any other state makes the click do nothing.
				if("waiting_auth".equals(info.getState())||"auth_rejected".equals(info.getState())){
					Intent intent=new Intent(getCurrentActivity(),CertificationProcessActivity.class);
					startActivity(intent);
				}else if("authenticated".equals(info.getState())){
					Intent intent=new Intent(getCurrentActivity(),MassSelectPatientActivity.class);
					startActivity(intent);
				}else if("init".equals(info.getState())||"base_info_updated".equals(info.getState())){
					Intent intent=new Intent(getCurrentActivity(),GoAuthenticationActivity.class);
					startActivity(intent);
				}
			}
		});

		contacts_list = (XListView) view.findViewById(R.id.contacts_list);
		contacts_list.setPullRefreshEnable(true);
		contacts_list.setPullLoadEnable(false);
		contacts_list.setXListViewListener(this);
		
		contacts_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(getCurrentActivity(),PatientDetailActivity.class);
				// List positions run one ahead of adapter indexes, as this -1 and setSelection(1)
				// in loadPatients both assume, so position 1 is adapter item 0. The raw position
				// is sent along and comes back in the result to update that row.
				intent.putExtra(PATIENT_ID, adapter.getItem(position-1).getUid());
				intent.putExtra(POSITION, position);
				getCurrentActivity().startActivityForResult(intent, requestDetailCode);
			}
		});
		setRefreshTime();
		setPatientsNum();//设置患者数量
		// The adapter is created only once per fragment instance; when the view is rebuilt, the
		// existing adapter and its loaded rows are reused.
		if(adapter==null){
			adapter = new ContactAdapter(getCurrentActivity());
			initLoadData();
		}
		if(load_data_finish){
			contacts_list.setPullLoadEnable(false);
		}else{
			contacts_list.setPullLoadEnable(true);
		}
		contacts_list.setAdapter(adapter);
		init_finish=true;
		// Reloading from page one is skipped only when pages were already loaded and no other
		// screen has set patient_refresh_flag. Otherwise the list restarts at page 1.
		if(current_page!=0&&!getBooleanFromPreference("patient_refresh_flag",false)){
			if(adapter.getCount()<=0){
				setEmptyView();
			}else{
				disableErrorView();
			}
		}else{
			current_page=0;
			loadPatients();
		}
	}

	private void initErrorView(View view) {
		error_layout = (RelativeLayout) view.findViewById(R.id.error_layout);
		qr_code = (Button) view.findViewById(R.id.qr_code);
		qr_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadQrCode();
			}
		});
	}

	private void disableErrorView() {
		normal_layout.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	private void setEmptyView() {
		normal_layout.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
	}




	/**
	 * Loads the next page of sorted patients from the database. Page 1 replaces the adapter data,
	 * clears the refresh flag and scrolls to the first row; later pages are appended.
	 */
	private void loadPatients() {
		current_page++;
		List<PatientInfo> patients=PatientDBHelper.getSortPatientsNew(getCurrentActivity().getUser_name(),sort,getCurrentActivity(), current_page, page_size);
		contacts_list.stopLoadMore();
		if(patients!=null&&patients.size()>0){
			// A short page marks the end. With 450 patients, pages 1 and 2 return 200 each and
			// page 3 returns 50, which ends paging. With exactly 400, page 3 comes back empty and
			// the else branch ends it instead.
			if(patients.size()<page_size){
				finishLoadData();
			}
			if(current_page==1){
				putBooleanToPreference("patient_refresh_flag", false);
				setRefreshTime();
				adapter.setData(patients);
				contacts_list.setSelection(1);
			}else{
				adapter.addData(patients);
			}
		}else{
			finishLoadData();
		}
		// The empty layout with the QR code button replaces the list whenever the adapter holds no
		// rows, including after a first page that returned nothing.
		if(adapter.getCount()<=0){
			setEmptyView();
		}else{
			disableErrorView();
		}
	}

	@Override
	public void onRefresh() {
		updateGroups();//更新群组
		updatePatients();
	}

	@Override
	public void onLoadMore() {
		loadPatients();
	}

	/**
	 * Resets paging so the next loadPatients call fetches page 1 and load-more is enabled again.
	 */
	private void initLoadData() {
		current_page = 0;
		contacts_list.setPullLoadEnable(true);
		load_data_finish = false;
	}

	private void finishLoadData() {
		contacts_list.setPullLoadEnable(false);
		load_data_finish = true;
	}

	/**
	 * Re-reads the count and page 1 from the local database only; no server request is made here.
	 */
	public void refresh() {
		if(init_finish){//如果界面初始化已经完成了，才刷新
			initLoadData();//初始化加载数据
			setPatientsNum(); //设置患者数量
			loadPatients();//加载患者
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			if(requestCode == requestSortCode){
				// A new sort order makes the loaded pages stale, so the list is rebuilt from page
				// one.
				sort=data.getIntExtra("sort",0);
				refresh();
			}else if(requestCode == requestDetailCode){
				int position=data.getIntExtra("position",-1);
				int patient_id=data.getIntExtra("patient_id",0);
				// If the detail screen returned a valid row and patient id, only that row is
				// updated, using the same one-step offset as the click handler. Otherwise the
				// whole list reloads.
				if(position!=-1&&patient_id>0){
					adapter.updateItem(position-1, patient_id);
				}else{
					refresh();
				}
			}
		}
	}
	//更新最新的患者列表
	private void updatePatients(){
		// The newest stored patient time is sent as "since". A value of 0 or less is treated below
		// as an empty local table, and rows are inserted rather than replaced.
		final long last_time=PatientDBHelper.getLastTime(getCurrentActivity().getUser_name(), getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Stops the pull-to-refresh spinner whatever the response holds.
				contacts_list.stopRefresh();
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy data = httpResult.getJsonObject();
					if (null != data) {
						int status = data.getIntOrNull("success");
						// A success value of 0 means the "data" array holds the changed patients,
						// decoded by Gson into PatientInfo objects.
						if (status == 0) {
							/// 如果获取数据成功，
							JSONArrayPoxy data_array = data.getJSONArrayOrNull("data");
							if (data_array != null) {
								Gson gson = new Gson();
								List<PatientInfo> patients = gson.fromJson(data_array.toString(),
										new TypeToken<List<PatientInfo>>() {
										}.getType());
								if(patients!=null&&patients.size()>0){
									// With a prior sync time, rows are written with replace so
									// existing patients are overwritten; on a first sync they are
									// inserted. Either way the names stored in the recent-patients
									// table are refreshed from the same list.
									if(last_time>0){
										if(patients.size()>100){
											PatientDBHelper.replacePatients(getCurrentActivity().getUser_name(),patients,GarlalinDoctorApplication.getInstance());
											PatientLastDBHelper.refreshName(patients,GarlalinDoctorApplication.getInstance());
										}else{
											PatientDBHelper.replacePatients(getCurrentActivity().getUser_name(),patients,GarlalinDoctorApplication.getInstance());
											PatientLastDBHelper.refreshName(patients,GarlalinDoctorApplication.getInstance());
										}
									}else{
										if(patients.size()>100){
											PatientDBHelper.insertPatients(getCurrentActivity().getUser_name(),patients,GarlalinDoctorApplication.getInstance());
											PatientLastDBHelper.refreshName(patients,GarlalinDoctorApplication.getInstance());
										}else{
											PatientDBHelper.insertPatients(getCurrentActivity().getUser_name(),patients,GarlalinDoctorApplication.getInstance());
											PatientLastDBHelper.refreshName(patients,GarlalinDoctorApplication.getInstance());
										}
									}
								}
							}
						}
					}
					// Runs for any parsed JSON body, even a failure status, so the list re-reads
					// the database; it is skipped only when no JSON came back.
					refresh();
				}

			}

			@Override
			public void onError(HttpError error) {
				contacts_list.stopRefresh();
				// Only error code 101 shows the toast; other errors just stop the spinner.
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int partsTotal, int taskFinishedParts) {

			}

		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("patients?since="+last_time);
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	private void updateGroups(){
		// Group sync mirrors updatePatients: "since" is taken from the stored group time, and the
		// same replace-or-insert choice is made on that time.
		final long last_time=GroupDBHelper.getLastTime(getCurrentActivity().getUser_name(), getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy data = httpResult.getJsonObject();
					if (null != data) {
						int status = data.getIntOrNull("success");
						if (status == 0) { 
							JSONArrayPoxy data_array = data.getJSONArrayOrNull("data");
							if (data_array != null) {
								Gson gson = new Gson();
								List<GroupingInfo> groups = gson.fromJson(data_array.toString(),
										new TypeToken<List<GroupingInfo>>() {
										}.getType());
								if(groups!=null&&groups.size()>0){
									if(last_time>0){
										if(groups.size()>100){
											GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
										}else{
											GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
										}
									}else{
										if(groups.size()>100){
											GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
										}else{
											GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
										}
									}
								}
							}
						}
					}
				}
			}
			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int partsTotal, int taskFinishedParts) {
			}

			// Repeats the onEnd parsing and storing for a response object passed in directly; it
			// is not marked as an override here.
			public void onDataBase(JSONObjectProxy data) {
				if (null != data) {
					int status = data.getIntOrNull("success");
					if (status == 0) { 
						JSONArrayPoxy data_array = data.getJSONArrayOrNull("data");
						if (data_array != null) {
							Gson gson = new Gson();
							List<GroupingInfo> groups = gson.fromJson(data_array.toString(),
									new TypeToken<List<GroupingInfo>>() {
									}.getType());
							if(groups!=null&&groups.size()>0){
								if(last_time>0){
									if(groups.size()>100){
										GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
									}else{
										GroupDBHelper.replaceGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
									}
								}else{
									if(groups.size()>100){
										GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
									}else{
										GroupDBHelper.insertGroups(getCurrentActivity().getUser_name(),groups,GarlalinDoctorApplication.getInstance());
									}
								}
							}
						}
					}
				}
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("groups/list_with_doctors?since="+last_time);
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
	private void setRefreshTime() {
		// Formats the current time with a Chinese date pattern to label the pull-to-refresh
		// header.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date date = new Date();
		String time = format.format(date);
		contacts_list.setRefreshTime(time);
	}


	private void setPatientsNum() {
		
		// Accounts where DBtools reports isLeader never show a count; for others the label shows
		// only when the patient count is above zero.
		if (!DBtools.getInstance(getCurrentActivity()).isLeader()) {
			int num = PatientDBHelper.getPatientsNumNew(getCurrentActivity().getUser_name(),getCurrentActivity());
			if (num > 0) {
				contacts_num.setVisibility(View.VISIBLE);
				contacts_num.setText(num + "位患者");
			}else{
				contacts_num.setVisibility(View.GONE);
			}
		} else {
			contacts_num.setVisibility(View.GONE);
		}
	}
	
	
	public void loadQrCode() {
		// Reads the profile again instead of using the field, so the QR hash in the request path
		// comes from the current database row.
		UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy data = httpResult.getJsonObject();
					int status = data.getIntOrNull("success");
					String message = data.getStringOrNull("message");
					if (status == 0) {
						// 如果获取数据成功，
						JSONObjectProxy data_obj = data.getJSONObjectOrNull("data");
						if (data_obj != null) {
							String qrcode = data_obj.getStringOrNull("qrcode");
							// The "qrcode" value is Base64 image data, decoded to bytes and then
							// to a Bitmap for the dialog.
							byte[] qrcode_data = Base64.decode(qrcode);
							showQRcodeDialog(ImageUtil.getPicFromBytes(qrcode_data));
						}
					} else {
						// A non-zero status shows the server's own message text.
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onProgress(int partsTotal, int taskFinishedParts) {

			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/qrcode/" + info.getQrcode_md5());
		httpSetting.setUrl("https://api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// Caches the response on disk for 1000 × 60 × 60 × 24 × 365 ms, which is 365 days, so
		// repeat taps can be served from the cache in auto mode.
		httpSetting.setLocalFileCacheTime(1000L * 60 * 60 * 24 * 365);
		httpSetting.setCacheMode(ConstHttpProp.CACHE_MODE_AUTO);
		httpTask.executes(httpSetting);
	}
	
	@SuppressWarnings("deprecation")
    private void showQRcodeDialog(Bitmap bitmap){
		UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
		AlertDialog dlg =new AlertDialog.Builder(getCurrentActivity()).create();
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own layout when first shown, and that would overwrite an earlier setContentView.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.qr_code_dialog_layout);
		TextView doctor_name=(TextView) window.findViewById(R.id.doctor_name);
		TextView doctor_title=(TextView) window.findViewById(R.id.doctor_title);
		doctor_name.setText(info.getName());

		TextView doctor_hospital=(TextView) window.findViewById(R.id.doctor_hospital);
		doctor_hospital.setText(info.getHospital());	
		TextView doctor_department=(TextView) window.findViewById(R.id.doctor_postion);
		doctor_department.setText(info.getDepartment());
		doctor_title.setText(info.getTitle());
		
		CircularImage user_avatar=(CircularImage) window.findViewById(R.id.user_avatar);
		//显示头像
		ImageLoader mImageLoader = new ImageLoader(getCurrentActivity());
		// Loads the avatar from its URL into the round image, using default_user_photo as the
		// default image.
		mImageLoader.displayImage(user_avatar, info.getAvatar_url(), null, R.drawable.default_user_photo);
		ImageView doctor_qr_code=(ImageView) window.findViewById(R.id.doctor_qr_code);
		doctor_qr_code.setImageBitmap(bitmap);
		
		// Clearing these flags lets the dialog window take focus and input-method interaction, and
		// the soft keyboard is asked to show with it.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
