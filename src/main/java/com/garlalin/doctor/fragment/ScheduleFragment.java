/*
 * Shows a doctor's schedule as two side-by-side lists: time slots on the left and the patients
 * booked in the chosen slot on the right, switched between phone consultation and outpatient mode
 * by two radio buttons. Each load goes through a ScheduleFragmentServerImpl callback that returns
 * a JSON string, which Gson parses into the shared fields leftListInformation and
 * rightListInformation. getPatientInfoList then fills in names and avatars from the local patient
 * database and drops canceled entries. The phoneAppointment flag, kept in step with radioChecked,
 * steers every click handler, loader and adapter call. Tapping a left row slides the right list
 * in, and tapping a right row opens a details screen whose result patches the visible row in
 * place.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.AddAppointmentActivity;
import com.garlalin.doctor.activity.AddCallAppointmentActivity;
import com.garlalin.doctor.activity.OutpatientDetailsActivity;
import com.garlalin.doctor.activity.TelephoneBookingDetailsActivity;
import com.garlalin.doctor.adapter.ScheduleLeftViewAdapter;
import com.garlalin.doctor.adapter.ScheduleRightListAdapter;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;
import com.garlalin.doctor.bean.OrderType;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.PatientListInfo;
import com.garlalin.doctor.bean.RefreshType;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.impl.ScheduleFragmentServerImpl;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.AnimationSildingLayout;
import com.garlalin.doctor.view.MyPopupMenu;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 日程界面
 */
public class ScheduleFragment extends BaseFragment implements XListView.IXListViewListener{

	private final String TAG="ScheduleFragment.class";
	
	/**
	 * Left list of time slots; in phone mode it holds a single summary row built by
	 * updateLeftPhone.
	 */
	private ListView firstListView;
	/**
	 * Right list of the patients for the tapped left row, revealed by the sliding animation.
	 */
	private ListView secondListView;
	private ScheduleLeftViewAdapter leftAdapter;
	private ScheduleRightListAdapter rightAdapter;
	private RadioButton radio_phone;
	private RadioButton radio_outpatient;
	private AnimationSildingLayout animLayout;
	/**
	 * Patients for the current selection. Phone loaders store the raw parsed list here, while
	 * loadRightPatient overwrites it with the filtered list, so its contents depend on which
	 * loader ran last.
	 */
	private List<PatientListInfo> rightListInformation;
	/**
	 * True in phone mode. It picks the branch in each click handler and which state field
	 * getPatientInfoList filters on.
	 */
	private boolean phoneAppointment;
	/**
	 * Slots parsed in outpatient mode; the entry at leftPosition supplies time_slot_id when
	 * outpatient details are opened.
	 */
	private List<AppointmentTimeSlotInfo> leftListInformation;
	private List<AppointmentTimeSlotInfo> leftListInformationAddTop;
	/**
	 * Request codes 1 to 4 are all distinct, so onActivityResult can tell the four launched
	 * screens apart.
	 */
	private final int addCallRequestCode=1;
	private final int addOutpatientRequestCode=2;
	public static final int outpatientRequestCode=4;
	
	/**
	 * Last tapped left row; used both as the slot index and as the anchor of the slide-in
	 * animation.
	 */
	private int leftPosition;
	/**
	 * Last tapped right row; used to find the row view to patch after a details screen returns.
	 */
	private int rightPosition;
	/** 电话预约人数，新结果为0时沿用 */
	private int times;
	/** 跳转到电话预约详情的请求码 */
	public static final int callDetailsRequestCode=3;
	private int radioChecked=0; //用来记录由哪个marker 0:电话 1:预约
	/**
	 * Created on the first showAnotherPopupMenu call and reused afterwards.
	 */
	private MyPopupMenu myPopupMenu;
	
	
	/**
	 * Inflates without attaching to the container and registers the host as a FrameActivity; a
	 * host of any other type makes this cast throw ClassCastException.
	 */
	@Override
	protected View setCurrentContentView(LayoutInflater inflater,
			ViewGroup container) {
		View view = inflater.inflate(R.layout.schedule_layout, container, false);
		setCurrentActivity((FrameActivity)getActivity());
		return view;
	}

	/**
	 * The title's right button opens the add-outpatient screen, and its result arrives in
	 * onActivityResult under addOutpatientRequestCode.
	 */
	@Override
	protected void init(View view, Bundle bundle) {
		setPageTitle(R.string.schedule);
		
		//发送添加门诊预约的跳转
		setTitleBtnRight(R.string.add_outpatient_appointment, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getCurrentActivity(), AddAppointmentActivity.class);
				startActivityForResult(intent, addOutpatientRequestCode);
				
			}
		});
		initView(view);
	}

	/**
	 * Looked up on every call with the current activity rather than cached in a field.
	 */
	private ScheduleFragmentServerImpl getScheduleInstance() {
		return ScheduleFragmentServerImpl.getInstance(getCurrentActivity());
	}

	/**
	 * Wires both lists and the radio buttons, then picks the starting mode from radioChecked; it
	 * is 0 on first creation, so phone mode loads first.
	 */
	private void initView(View view) {
		firstListView = (ListView) view.findViewById(R.id.schedule_list_left);
		secondListView = (ListView) view.findViewById(R.id.schedule_list_right);
		leftAdapter = new ScheduleLeftViewAdapter(getActivity());
		rightAdapter = new ScheduleRightListAdapter(getActivity());
		firstListView.setAdapter(leftAdapter);
		secondListView.setAdapter(rightAdapter);
		
		radio_phone = (RadioButton)view.findViewById(R.id.btn_phone_consultation);
		radio_outpatient = (RadioButton)view.findViewById(R.id.btn_outpatient_consultation);

		setRadioGroupClick();

		animLayout = (AnimationSildingLayout) view.findViewById(R.id.main_slayout);
		animLayout.initLayout(firstListView, secondListView);//初始化动画的两个View
		animLayout.setOnSildingFinishListener(new AnimationSildingLayout.OnSildingFinishListener() {
			
			@Override
			public void onSildingFinish() {
			}
		});
		
		// Listeners are attached before the first load so that rows delivered by the callback are
		// clickable at once.
		setListViewClick();//设置listview的点击监听
		
		if (radioChecked == 0) {
			radio_phone.setChecked(true);
			radio_outpatient.setChecked(false);
			phoneAppointment = true;
			// The add-outpatient title button is only offered in outpatient mode.
			setGoneRightTitle();
			loadLeftPhoneTop(RefreshType.passThrough);
		}else if(1 == radioChecked){
			radio_phone.setChecked(false);
			radio_outpatient.setChecked(true);
			phoneAppointment = false;
			loadLeftPatient(RefreshType.passThrough);
		}
	}

	/**
	 * Attaches the left tap, left long-press and right tap handlers; all of them read
	 * phoneAppointment at the moment of the event.
	 */
	private void setListViewClick() {
		firstListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				leftPosition = position;
				if (phoneAppointment) {
					// Phone mode has only the summary row at index 0. The right list opens only
					// when the filtered list has at least one entry; a null result, caused by a
					// patient missing from the local database, counts as empty.
					if (position == 0) {
						if (rightListInformation == null || getPatientInfoList(rightListInformation) == null
								|| getPatientInfoList(rightListInformation).size() == 0) {
							backMenuAnimation();
							showLongToast("当前时间段无电话咨询");
						}else{
							updateRightPhone();
						}
					}
				}else{
					// leftPosition is stored before this call because loadRightPatient reads it to
					// choose the slot.
					loadRightPatient();
				}
			}
		});
		firstListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Deletion is offered only for outpatient slots. A slot with one or more bookings
				// gets the info-only dialog, and an unbooked slot gets the yes/no confirmation.
				// Returning false leaves the long click unconsumed.
				if (!phoneAppointment) {
					final AppointmentTimeSlotInfo info=leftAdapter.getItem(position);
					if(info.getBooked()>0){
						showDialog();
					}else if(info!=null) {
						showConfirmDialog(position,info);
					}
				}
				return false;
			}
		});
		secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stored so the row can be patched in place when the details screen returns.
				rightPosition=position;
				if (phoneAppointment) {
					// Each extra is read from a freshly filtered list, so position must match the
					// filtered order that the right adapter shows.
					Intent in= new Intent(getCurrentActivity(),TelephoneBookingDetailsActivity.class);
					in.putExtra("patient_id", getPatientInfoList(rightListInformation).get(position).getPatient_id());
					in.putExtra("id", getPatientInfoList(rightListInformation).get(position).getId());
					in.putExtra("patient_avatarUrl", getPatientInfoList(rightListInformation).get(position).getAvatar_url());
					in.putExtra("patient_name", getPatientInfoList(rightListInformation).get(position).getName());
					in.putExtra("workflow_state", getPatientInfoList(rightListInformation).get(position).getWorkflow_state());
					startActivityForResult(in, callDetailsRequestCode);
				}else{
					Intent in= new Intent(getCurrentActivity(),OutpatientDetailsActivity.class);
					// The outpatient detail also carries the slot id of the left row that opened
					// this right list.
					in.putExtra("time_slot_id", leftListInformation.get(leftPosition).getId());
					in.putExtra("order_id", getPatientInfoList(rightListInformation).get(position).getOrder_id());
					in.putExtra("patient_id", getPatientInfoList(rightListInformation).get(position).getPatient_id());
					in.putExtra("patient_avatarUrl", getPatientInfoList(rightListInformation).get(position).getAvatar_url());
					in.putExtra("patient_name", getPatientInfoList(rightListInformation).get(position).getName());
					in.putExtra("order_state", getPatientInfoList(rightListInformation).get(position).getOrder_state());
					in.putExtra("description", getPatientInfoList(rightListInformation).get(position).getDescription());
					startActivityForResult(in, outpatientRequestCode);
				}
			}
		});
	}

	/**
	 * Info-only dialog with a single dismiss button. The custom layout is set after show() so that
	 * it replaces the content AlertDialog installs when it is first shown.
	 */
	private void showDialog(){
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_one_bt_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("删除确认");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("已有患者预约了该日程，删除日程请联系客服。");
		Button ok = (Button) window.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// Clearing these flags lets the dialog window take focus and talk to the input method; the
		// soft input mode then asks for the keyboard to be shown.
		window.clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		);
		//设置Window的软键盘输入模式为可见
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * The OK button passes the long-pressed row position and slot id to delete_time_slots before
	 * dismissing, and Cancel only dismisses.
	 */
	private void showConfirmDialog(final int position, final AppointmentTimeSlotInfo info){
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("删除确认");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("是否删除该日程?");
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delete_time_slots(position,info.getId());
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		window.clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		);
		//设置Window的软键盘输入模式为可见
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Sends a request for "time_slots/<id>" with http type 4; for example, slot 57 gives function
	 * id "time_slots/57". A success value of 0 removes the captured row from the left adapter. Any
	 * other value shows the server's message, and only error code 101 shows a network toast; other
	 * errors stay silent.
	 */
	private void delete_time_slots(final int position, int time_slot_id) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {
						leftAdapter.remove(position);
					} else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}

				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}

        };
		// Shows a progress bar while the request runs.
		httpTask.setShow_progressbar(true);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("time_slots/" + time_slot_id);
		httpSetting.setUrl("https://work.clinic-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(4);
		httpTask.executes(httpSetting);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any toast still showing so it does not outlive the fragment.
		cancelToast();
	}
	
	private void setGoneRightTitle() {
		getRightButtonView().setVisibility(View.GONE);
		
	}
	
	private void setVisibleRightTitle() {
		getRightButtonView().setVisibility(View.VISIBLE);
		
	}

	/**
	 * Each radio click resets the slide animation, records the mode, toggles the title button and
	 * reloads the left list. It passes RefreshType.redioButton, while every other reload passes
	 * passThrough.
	 */
	private void setRadioGroupClick() {
		
		radio_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelToast();
				backMenuAnimation();
				radioChecked=0;
				setGoneRightTitle();
				phoneAppointment = true;
				loadLeftPhoneTop(RefreshType.redioButton);
			}
		});
		
		radio_outpatient.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelToast();
				backMenuAnimation();
				radioChecked=1;
				setVisibleRightTitle();
				phoneAppointment = false;
				loadLeftPatient(RefreshType.redioButton);
			}
		});
		
	}

	private void backMenuAnimation() {
		//滚动动画
		if (animLayout != null) {
			animLayout.scrollRight();
			animLayout.extendLeftView();
		}
	}
	
	
	
	@Override
	public void onRefresh() {
		
		
	}
	
	@Override
	public void onLoadMore() {
		
	}
	
	

	/**
	 * 过滤已经取消的日程，并补全患者姓名和头像
	 * @param list the List<PatientListInfo>
	 * @return 过滤后的列表，本地找不到患者时为null
	 */
	private List<PatientListInfo> getPatientInfoList(List<PatientListInfo> list){
		// For example, three entries with one whose relevant state is "canceled" give a two-entry
		// list. The name and avatar are written into the passed entries themselves, so the source
		// list is enriched too.
		List<PatientListInfo> infoList=new ArrayList<>();
		
		for (PatientListInfo patientInfo : list) {
			PatientInfo info = PatientDBHelper.getPatient(getCurrentActivity().getUser_name(), patientInfo.getPatient_id(), getActivity());
			// One missing patient discards the whole result, not just that entry.
			if(info==null)return null;
			patientInfo.setName(info.getName());
			patientInfo.setAvatar_url(info.getAvatar_url());
			// Phone entries are filtered on workflow_state and outpatient entries on order_state.
			// A null state is not equal to "canceled", so that entry is kept.
			if (phoneAppointment) {
				if(!"canceled".equals(patientInfo.getWorkflow_state())){
					infoList.add(patientInfo);
				}
			}else{
				if(!"canceled".equals(patientInfo.getOrder_state())){
					infoList.add(patientInfo);
				}
			}
		}
		return infoList;
	}
	
	/** 加载预约详情数据(每个时间段预约情况)*/
	private void loadLeftPatient(RefreshType type){
		// Parses the response as a list of slots, stores it and hands it to the left adapter. An
		// exception thrown by the call is swallowed, and an error callback leaves the previous
		// data on screen.
		try {
			getScheduleInstance().loadLeftPatient(type, new BaseCall<String>() {
				@Override
				public void success(String object) {
					Gson gson=new Gson();
					leftListInformation = gson.fromJson(
							object.toString(),
							new TypeToken<List<AppointmentTimeSlotInfo>>() {
							}.getType());
					leftAdapter.setData(leftListInformation, phoneAppointment);
				}
				@Override
				public void error(String object) {
					
				}
			});
		}catch (Exception e){

		}
	}
	
	private void loadLeftPhoneTop(RefreshType type){
		// Stores the raw phone list and puts the count of filtered patients into the summary row.
		// For example, five records with one canceled give 4. An empty list, a null list or a
		// missing local patient gives 0, which updateLeftPhone treats as "keep the last count".
		getScheduleInstance().loadLeftPhoneTop(type, new BaseCall<String>() {
			@Override
			public void success(String object) {
				Gson gson=new Gson();
				rightListInformation = new ArrayList<>();
				rightListInformation = gson.fromJson(
						object.toString(),
						new TypeToken<List<PatientListInfo>>() {}.getType());
				if(rightListInformation!=null && rightListInformation.size()>0){
					List<PatientListInfo> list2=getPatientInfoList(rightListInformation);
					if(list2!=null && list2.size()>0){
						updateLeftPhone(list2.size());
					}else{
						updateLeftPhone(0);
					}
				}else{
					updateLeftPhone(0);
				}
			}
			@Override
			public void error(String object) {

			}
		});
	}

	private void updateRightPhone() {
		
		// The list is filtered again here, so the right adapter gets only non-canceled patients
		// with names filled in.
		rightAdapter.setData(getPatientInfoList(rightListInformation), phoneAppointment);
		secondListView.setDivider(null);
		// In phone mode only row 0 reaches this, so the animation is always anchored at position
		// 0.
		animLayout.startSildingInAnimation(leftPosition);
	}

	/**
	 * Builds a one-row list with start time 0 as the phone summary. For example, a load with 4
	 * stores 4 in the field and shows 4, and a later load with 0 still shows 4. The parameter
	 * shadows the field, which is why this.times is used.
	 */
	private void updateLeftPhone(int times) {

		leftListInformationAddTop = new ArrayList<>();
		AppointmentTimeSlotInfo info = new AppointmentTimeSlotInfo();
		info.setStarttime(0L);
		if(times == 0){
			info.setBooked(this.times);
		}else{
			this.times = times;
			info.setBooked(times);
		}
		leftListInformationAddTop.add(info);
		leftAdapter.setData(leftListInformationAddTop, phoneAppointment);
	}
	
	/**
	 * Requests the patients of the slot at leftPosition and keeps only the filtered result. An
	 * empty or null result slides the list back and shows a toast. Otherwise the left adapter is
	 * invalidated, the right adapter is filled and the right list slides in.
	 */
	private void loadRightPatient() {
		ScheduleFragmentServerImpl.reqPrasms req = new ScheduleFragmentServerImpl.reqPrasms();
		req.setLeftListInformation(leftListInformation);
		req.setPosition(leftPosition);
		getScheduleInstance().loadRightPatient(req, new BaseCall<String>() {
			@Override
			public void success(String object) {
				Gson gson=new Gson();
				rightListInformation = gson.fromJson(
						object.toString(),
						new TypeToken<List<PatientListInfo>>() {}.getType());
				rightListInformation=getPatientInfoList(rightListInformation);
				if(rightListInformation==null||rightListInformation.size()==0){
					backMenuAnimation();
					showLongToast("当前时间段无患者预约");
				} else{
					leftAdapter.notifyDataSetInvalidated();
					rightAdapter.setData(rightListInformation, phoneAppointment);
					secondListView.setDivider(null);
					animLayout.startSildingInAnimation(leftPosition);
				}
			}
			@Override
			public void error(String object) {
				
			}
		});
	}
	
	/**
	 * Builds the two-entry menu on first use, sized to the screen width; later calls toggle it
	 * between shown and dismissed.
	 */
	public void showAnotherPopupMenu() {
		if (myPopupMenu == null) {
			Display display = ((WindowManager) getCurrentActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int screenWidth = display.getWidth();
			final MyPopupMenu.MenuTitleAdapter titleAdapter = new MyPopupMenu.MenuTitleAdapter(getCurrentActivity());
			titleAdapter.addData(getString(R.string.telephone_counseling));
			titleAdapter.addData(getString(R.string.outpatient_appointment));
			myPopupMenu = new MyPopupMenu(getCurrentActivity(),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
							myPopupMenu.dismiss();
							// Items are matched by comparing their title with the resource
							// strings, so the titles added above must be the same strings used
							// here.
							if (titleAdapter.getItem(position).equals(getString(R.string.telephone_counseling))) {
								Intent intent=new Intent(getCurrentActivity(), AddCallAppointmentActivity.class);
								startActivityForResult(intent, addCallRequestCode);
							}else if (titleAdapter.getItem(position).equals(getString(R.string.outpatient_appointment))) {
								Intent intent=new Intent(getCurrentActivity(), AddAppointmentActivity.class);
								startActivityForResult(intent, addOutpatientRequestCode);
							}
						}
					}, titleAdapter, screenWidth);
			myPopupMenu.setFocusable(true);
			myPopupMenu.setOutsideTouchable(true);
			myPopupMenu.update();
		}

		if (myPopupMenu.isShowing()) {
			myPopupMenu.dismiss();
		} else {
			myPopupMenu.showAsDropDown(getRightButtonView());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == addCallRequestCode) {
				//判断是哪个按钮被选中
				if (radio_phone.isChecked()) {
					loadLeftPhoneTop(RefreshType.passThrough);
				}else{
					radio_phone.setChecked(true);
					radioChecked=0;
					backMenuAnimation();
					setGoneRightTitle();
					phoneAppointment = true;
					loadLeftPhoneTop(RefreshType.passThrough);
				}
			}else if(requestCode == addOutpatientRequestCode){
				if (radio_outpatient.isChecked()) {
					loadLeftPatient(RefreshType.passThrough);
				}else{
					radio_outpatient.setChecked(true);
					radioChecked=1;
					backMenuAnimation();
					setVisibleRightTitle();
					phoneAppointment = false;
					loadLeftPatient(RefreshType.passThrough);
				}
			}else if(requestCode==outpatientRequestCode){
				//进入详情界面后修改了订单状态
				String return_order_state = data.getStringExtra("return_order_state");
				updateOutpatientRightItem(return_order_state);
			}else if(requestCode==callDetailsRequestCode){
				//进入详情界面后修改了订单状态
				String return_workflow_state = data.getStringExtra("return_workflow_state");
				updateCallRightItem(return_workflow_state);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//电话预约的做法
	private void updateCallRightItem(String return_workflow_state) {
		// Unlike the outpatient path, the phone list is re-fetched before the row is patched.
		updateLeftPhoneTop(RefreshType.passThrough,return_workflow_state);
	}

	private void updateLeftPhoneTop(RefreshType type,final String return_workflow_state) {
		// Replaces rightListInformation with the raw response but leaves the left count unchanged.
		getScheduleInstance().loadLeftPhoneTop(type, new BaseCall<String>() {
			@Override
			public void success(String object) {
				Gson gson = new Gson();
				rightListInformation = new ArrayList<>();
				rightListInformation = gson.fromJson(
						object.toString(),
						new TypeToken<List<PatientListInfo>>() {}.getType());
				//判断可见界面，是否需要更改状态
				int firstVisiblePosition = secondListView.getFirstVisiblePosition();
				int lastVisiblePosition = secondListView.getLastVisiblePosition();
				// The row's child index is its adapter position minus the first visible one; for
				// example, rightPosition 7 with first visible 5 gives child 2. Rows scrolled off
				// screen are skipped.
				if(rightPosition>=firstVisiblePosition && rightPosition<=lastVisiblePosition){//可见
					View view = secondListView.getChildAt(rightPosition - firstVisiblePosition);
                    // The tag check skips views whose holder does not belong to the right adapter.
                    if(view.getTag() instanceof ScheduleRightListAdapter.ViewHolder){//有可能不是自己的item
						ScheduleRightListAdapter.ViewHolder viewHolder = (ScheduleRightListAdapter.ViewHolder) view.getTag();
						ScheduleRightListAdapter.setPhoneState(viewHolder, return_workflow_state);
					}
				}
			}
			@Override
			public void error(String object) {
				
			}
		});
	}
	
	//门诊预约的做法
	private void updateOutpatientRightItem(String return_order_state) {
		
		//判断可见界面，是否需要更改状态
		int firstVisiblePosition = secondListView.getFirstVisiblePosition();
		// Patches only the on-screen row with the returned order state, without reloading any
		// data.
		int lastVisiblePosition = secondListView.getLastVisiblePosition();
		if(rightPosition>=firstVisiblePosition && rightPosition<=lastVisiblePosition){//可见
			View view = secondListView.getChildAt(rightPosition - firstVisiblePosition);
			if(view.getTag() instanceof ScheduleRightListAdapter.ViewHolder){//有可能不是自己的item
				ScheduleRightListAdapter.ViewHolder viewHolder = (ScheduleRightListAdapter.ViewHolder) view.getTag();
				ScheduleRightListAdapter.setOutpatientState(viewHolder, return_order_state);
			}
		}
		
	}

	/**
	 * Each of the four order types switches to its matching mode if that mode is not selected,
	 * then reloads the left list. Unlike a radio click, it does not reset the slide animation, and
	 * any other type does nothing.
	 */
	public void refresh(OrderType orderType) {
		if(OrderType.NEW_CALL_ORDER == orderType){
			if (!radio_phone.isChecked()) {
				radio_phone.setChecked(true);
				radioChecked = 0;
				phoneAppointment = true;
				setGoneRightTitle();
			}
			loadLeftPhoneTop(RefreshType.passThrough);
		}

		if(OrderType.CANCEL_CALL_ORDER == orderType){
			if (!radio_phone.isChecked()) {
				radio_phone.setChecked(true);
				radioChecked = 0;
				phoneAppointment = true;
				setGoneRightTitle();
			}
			loadLeftPhoneTop(RefreshType.passThrough);
		}

		if(OrderType.NEW_BOOKING == orderType){
			if (!radio_outpatient.isChecked()) {
				radio_outpatient.setChecked(true);
				radioChecked = 1;
				phoneAppointment = false;
				setVisibleRightTitle();
			}
			loadLeftPatient(RefreshType.passThrough);
		}

		if(OrderType.CANCEL_BOOKING == orderType){
			if (!radio_outpatient.isChecked()) {
				radio_outpatient.setChecked(true);
				radioChecked = 1;
				phoneAppointment = false;
				setVisibleRightTitle();
			}
			loadLeftPatient(RefreshType.passThrough);
		}
	}

	@Deprecated
	private void loadLeftPhone(){
		// Only stores the parsed slot list; no adapter is updated.
		getScheduleInstance().loadLeftPhone(null, new BaseCall<String>() {
			@Override
			public void success(String object) {
				Gson gson=new Gson();
				leftListInformation = new ArrayList<>();
				leftListInformation = gson.fromJson(
						object.toString(),
						new TypeToken<List<AppointmentTimeSlotInfo>>() {}.getType());
			}
			@Override
			public void error(String object) {

			}
		});
	}

	@Deprecated
	private void loadRightPhone() {
		ScheduleFragmentServerImpl.reqPrasms req = new ScheduleFragmentServerImpl.reqPrasms();
		req.setLeftListInformation(leftListInformation);
		// Sends leftPosition minus one, as if one extra row sat above the slots; for example, left
		// row 3 maps to slot index 2.
		req.setPosition(leftPosition - 1);
		getScheduleInstance().loadRightPhone(req, new BaseCall<String>() {
			@Override
			public void success(String object) {
				Gson gson=new Gson();
				rightListInformation = gson.fromJson(
						object.toString(),
						new TypeToken<List<PatientListInfo>>() {}.getType());
				if(getPatientInfoList(rightListInformation)==null||getPatientInfoList(rightListInformation).size()==0){
					showLongToast("当前时间段无患者预约");
				} else{
					leftAdapter.notifyDataSetInvalidated();
					// Gives the right adapter the list as parsed, not the filtered copy that was
					// checked just above.
					rightAdapter.setData(rightListInformation, phoneAppointment);
					secondListView.setDivider(null);
					animLayout.startSildingInAnimation(leftPosition);
				}
			}
			@Override
			public void error(String object) {

			}
		});
	}
}
