/*
 * Shows a doctor's schedule as two linked lists, with two modes chosen by radio buttons. In phone
 * mode the left list holds one summary row counting active phone orders; in outpatient mode it
 * holds time slots fetched from the schedule service. Tapping a left row fills the right list with
 * patients (names and avatars taken from the local patient database, canceled entries dropped) and
 * slides it in through AnimationSildingLayout. Tapping a right row opens a details screen, and the
 * state it returns repaints just that visible row. The fields phoneAppointment, radioChecked,
 * leftPosition and rightPosition are shared by all listeners and callbacks, and pushed order
 * events arrive through refresh(OrderType) while the activity is registered between init and
 * onDestroy.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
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
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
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
import com.garlalin.doctor.listener.OnlineRefreshLinstener;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.AnimationSildingLayout;
import com.garlalin.doctor.view.MyPopupMenu;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The XListView callbacks are implemented with empty bodies; the OnlineRefreshLinstener side
 * routes pushed order events into refresh(OrderType).
 */
public class ScheduleActivity extends BaseActivity implements XListView.IXListViewListener, OnlineRefreshLinstener {

    private final String TAG = "ScheduleFragment.class";
    /**
     * Public request codes for the two details screens; together with the private codes 1 and 2
     * they give onActivityResult four distinct values to tell the launched screens apart.
     */
    public static final int callDetailsRequestCode = 3;
    public static final int outpatientRequestCode = 4;

    /**
     * leftListInformation keeps the parsed outpatient time slots; leftListInformationAddTop keeps
     * the single synthetic phone summary row. leftAdapter is fed one or the other depending on the
     * mode.
     */
    private List<AppointmentTimeSlotInfo> leftListInformation, leftListInformationAddTop;
    /**
     * In phone mode this is the raw parsed order list, filtered again each time it is used; after
     * loadRightPatient it is the already filtered outpatient list, or null when a patient is
     * missing locally.
     */
    private List<PatientListInfo> rightListInformation;

    private ListView firstListView, secondListView;
    private ScheduleLeftViewAdapter leftAdapter;
    private ScheduleRightListAdapter rightAdapter;
    private AnimationSildingLayout animLayout;
    private boolean phoneAppointment;
    /**
     * leftPosition is the last tapped left row, read by loadRightPatient and the outpatient
     * details intent; rightPosition is the last tapped right row, used to repaint that row after a
     * details screen returns.
     */
    private int leftPosition, rightPosition;
    private RadioButton radio_phone, radio_outpatient;
    private MyPopupMenu myPopupMenu;
    /**
     * Last non-zero count of active phone orders; updateLeftPhone falls back to it whenever a
     * reload yields zero.
     */
    private int times;
    private final int addCallRequestCode = 1;
    private final int addOutpatientRequestCode = 2;
    /**
     * 0 selects phone mode and 1 outpatient mode. initView reads it to pick the first load, and
     * since it starts at 0 the screen always opens in phone mode.
     */
    private int radioChecked = 0;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.schedule_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleText(R.string.schedule);

        setTitleBtnRight(R.string.add_outpatient_appointment, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), AddAppointmentActivity.class);
                startActivityForResult(intent, addOutpatientRequestCode);
            }
        });
        initView();
        initReceiver();
        // Clears the "schedule_item" flag in the "androidClient" preferences twice, once under the
        // plain key and once under the key suffixed with the user id; commit writes each change
        // synchronously.
        getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putBoolean("schedule_item", false).commit();
        getSharedPreferences("androidClient", MODE_PRIVATE).edit()
                .putBoolean("schedule_item" + getUser_id(), false).commit();
    }

    /**
     * The schedule service is looked up as a singleton on every call rather than being held in a
     * field.
     */
    private ScheduleFragmentServerImpl getScheduleInstance() {
        return ScheduleFragmentServerImpl.getInstance(getCurrentActivity());
    }

    private void initView() {
        firstListView = (ListView) findViewById(R.id.schedule_list_left);
        secondListView = (ListView) findViewById(R.id.schedule_list_right);

        leftAdapter = new ScheduleLeftViewAdapter(getCurrentActivity());
        rightAdapter = new ScheduleRightListAdapter(getCurrentActivity());
        firstListView.setAdapter(leftAdapter);
        secondListView.setAdapter(rightAdapter);
        radio_phone = (RadioButton) findViewById(R.id.btn_phone_consultation);
        radio_outpatient = (RadioButton) findViewById(R.id.btn_outpatient_consultation);
        setRadioGroupClick();

        animLayout = (AnimationSildingLayout) findViewById(R.id.main_slayout);
        // Both lists are handed to the sliding layout before any slide animation is started on it.
        animLayout.initLayout(firstListView, secondListView);
        animLayout.setOnSildingFinishListener(new AnimationSildingLayout.OnSildingFinishListener() {

            @Override
            public void onSildingFinish() {
            }
        });
        setListViewClick();
        // Brings the checked button, phoneAppointment and the title button in line with
        // radioChecked before the first load, because the load callbacks read phoneAppointment.
        if (radioChecked == 0) {
            radio_phone.setChecked(true);
            radio_outpatient.setChecked(false);
            phoneAppointment = true;
            setGoneRightTitle();
            loadLeftPhoneTop(RefreshType.passThrough);
        } else {
            if (1 == radioChecked) {
                radio_phone.setChecked(false);
                radio_outpatient.setChecked(true);
                phoneAppointment = false;
                loadLeftPatient(RefreshType.passThrough);
            }
        }
    }

    private void setListViewClick() {
        firstListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored first so both branches and any later right-list tap refer to the slot
                // just tapped.
                leftPosition = position;
                if (phoneAppointment) {
                    // In phone mode only the summary row at position 0 reacts. It reuses the
                    // orders already fetched by loadLeftPhoneTop, so no request is made; a null or
                    // empty filtered list slides the panel back and shows a toast instead.
                    if (position == 0) {
                        if (rightListInformation != null && getPatientInfoList(rightListInformation) != null && getPatientInfoList(rightListInformation).size() != 0) {
                            updateRightPhone();
                        } else {
                            backMenuAnimation();
                            showLongToast("当前时间段无电话咨询");
                        }
                    }
                } else {
                    // In outpatient mode every tap fetches the patients of the tapped slot from
                    // the service.
                    loadRightPatient();
                }
            }
        });
        firstListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Deletion by long press exists only in outpatient mode. A slot with booked
                // greater than 0 only gets an information dialog; an unbooked slot gets a
                // confirmation dialog that leads to delete_time_slots.
                if (!phoneAppointment) {
                    AppointmentTimeSlotInfo info = leftAdapter.getItem(position);
                    if (info.getBooked() > 0) {
                        showDialog();
                    } else {
                        if (info != null) {
                            showConfirmDialog(position, info);
                        }
                    }
                }

                return false;
            }
        });
        secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rightPosition = position;
                if (phoneAppointment) {
                    Intent intent = new Intent(getCurrentActivity(), TelephoneBookingDetailsActivity.class);
                    // Each extra recomputes the filtered list, which repeats one database lookup
                    // per patient. position indexes the filtered list, matching what
                    // updateRightPhone gave the right adapter.
                    intent.putExtra("patient_id", getPatientInfoList(rightListInformation).get(position).getPatient_id());
                    intent.putExtra("id", getPatientInfoList(rightListInformation).get(position).getId());
                    intent.putExtra("patient_avatarUrl", getPatientInfoList(rightListInformation).get(position).getAvatar_url());
                    intent.putExtra("patient_name", getPatientInfoList(rightListInformation).get(position).getName());
                    intent.putExtra("workflow_state", getPatientInfoList(rightListInformation).get(position).getWorkflow_state());
                    startActivityForResult(intent, callDetailsRequestCode);
                } else {
                    Intent intent = new Intent(getCurrentActivity(), OutpatientDetailsActivity.class);
                    // The slot id comes from the left list at leftPosition, so leftPosition must
                    // still point at the slot whose patients are on the right.
                    intent.putExtra("time_slot_id", leftListInformation.get(leftPosition).getId());
                    intent.putExtra("order_id", getPatientInfoList(rightListInformation).get(position).getOrder_id());
                    intent.putExtra("patient_id", getPatientInfoList(rightListInformation).get(position).getPatient_id());
                    intent.putExtra("patient_avatarUrl", getPatientInfoList(rightListInformation).get(position).getAvatar_url());
                    intent.putExtra("patient_name", getPatientInfoList(rightListInformation).get(position).getName());
                    intent.putExtra("order_state", getPatientInfoList(rightListInformation).get(position).getOrder_state());
                    intent.putExtra("description", getPatientInfoList(rightListInformation).get(position).getDescription());
                    startActivityForResult(intent, outpatientRequestCode);
                }
            }
        });
    }

    private void showDialog() {
        // The dialog is shown first so its window exists, then the window content is replaced by
        // the one-button layout.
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
        // Clearing these flags lets the custom dialog window take focus and input, and the soft
        // input mode asks for the keyboard to be visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void showConfirmDialog(final int position, final AppointmentTimeSlotInfo info) {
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
                // The server delete uses the slot id, while the local removal uses the list
                // position captured at the long press.
                delete_time_slots(position, info.getId());
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void delete_time_slots(final int position, int time_slot_id) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    // A success value of 0 removes the row from leftAdapter locally without
                    // reloading; any other value shows the server's message as a toast.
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
                // Only error code 101 produces a toast; every other failure passes silently.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int count, int progress) {

            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // The slot id goes into the function path; for example, slot 57 gives "time_slots/57".
        httpSetting.setFunctionId("time_slots/" + time_slot_id);
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity so pushed order events no longer reach it after destruction.
        removeRefreshListener(this);
    }

    private void setGoneRightTitle() {
        setTitleBtnRightVisibility(View.GONE);
    }

    private void setVisibleRightTitle() {
        setTitleBtnRightVisibility(View.VISIBLE);
    }

    private void setRadioGroupClick() {
        radio_phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tab slides the panel back, records radioChecked, and shows the title button
                // only in outpatient mode. It sets phoneAppointment before loading, because the
                // callbacks pass it to the adapters and getPatientInfoList filters on it.
                backMenuAnimation();
                radioChecked = 0;
                setGoneRightTitle();
                phoneAppointment = true;
                loadLeftPhoneTop(RefreshType.redioButton);
            }
        });
        radio_outpatient.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backMenuAnimation();
                radioChecked = 1;
                setVisibleRightTitle();
                phoneAppointment = false;
                loadLeftPatient(RefreshType.redioButton);
            }
        });
    }

    private void backMenuAnimation() {
        if (animLayout != null) {
            // Calls scrollRight and then extendLeftView on the sliding layout; this runs before
            // every mode switch and whenever a tap finds no patients.
            animLayout.scrollRight();
            animLayout.extendLeftView();
        }
    }

    /**
     * Pull-to-refresh and load-more do nothing on this screen.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * For each entry, looks up the patient in the local database by the current user name and
     * patient id and copies the name and avatar onto the entry, changing the caller's objects. An
     * entry is kept unless its state is "canceled": workflow_state is checked in phone mode and
     * order_state in outpatient mode. Example: three entries with the second canceled yield two;
     * if the third has no local record the result is null. Empty input yields an empty list.
     */
    private List<PatientListInfo> getPatientInfoList(List<PatientListInfo> list) {
        List<PatientListInfo> infoList = new ArrayList<PatientListInfo>();
        for (PatientListInfo patientInfo : list) {
            PatientInfo info = PatientDBHelper.getPatient(getCurrentActivity()
                    .getUser_name(), patientInfo.getPatient_id(), getCurrentActivity());
            if (info == null) {
                // One missing patient discards the whole result rather than returning a partial
                // list; callers treat null the same as empty.
                infoList = null;
                break;
            }
            patientInfo.setName(info.getName());
            patientInfo.setAvatar_url(info.getAvatar_url());
            if (phoneAppointment) {
                if (!"canceled".equals(patientInfo.getWorkflow_state())) {
                    infoList.add(patientInfo);
                }
            } else {
                if (!"canceled".equals(patientInfo.getOrder_state())) {
                    infoList.add(patientInfo);
                }
            }
        }
        return infoList;
    }

    private void loadLeftPatient(RefreshType type) {
        try {
            // Exceptions while issuing the request are swallowed and the error callback does
            // nothing, so a failed load leaves the previous left list on screen.
            getScheduleInstance().loadLeftPatient(type, new BaseCall<String>() {
                public void success(String resp) {
                    Gson gson = new Gson();
                    // Gson turns the JSON array into time slot objects, which replace the left
                    // list together with the current mode.
                    leftListInformation = gson.fromJson(
                            resp.toString(),
                            new TypeToken<List<AppointmentTimeSlotInfo>>() {
                            }.getType());
                    leftAdapter.setData(leftListInformation, phoneAppointment);
                }

                public void error(String resp) {

                }
            });
        } catch (Exception e) {
        }
    }

    private void loadLeftPhoneTop(RefreshType type) {
        // Fetches the phone orders and keeps them unfiltered in rightListInformation for a later
        // tap on row 0; the left side shows only a count row.
        getScheduleInstance().loadLeftPhoneTop(type, new BaseCall<String>() {
            public void success(String resp) {
                Gson gson = new Gson();
                rightListInformation = new ArrayList<PatientListInfo>();
                rightListInformation = gson.fromJson(
                        resp.toString(),
                        new TypeToken<List<PatientListInfo>>() {
                        }.getType());
                // The count is the size of the filtered list. Example: five orders with one
                // canceled give updateLeftPhone(4); an empty or null result gives
                // updateLeftPhone(0).
                if (rightListInformation != null && rightListInformation.size() > 0) {
                    List<PatientListInfo> filteredList = getPatientInfoList(rightListInformation);
                    if (filteredList != null && filteredList.size() > 0) {
                        updateLeftPhone(filteredList.size());
                    } else {
                        updateLeftPhone(0);
                    }
                } else {
                    updateLeftPhone(0);
                }
            }

            public void error(String resp) {

            }
        });
    }

    private void updateRightPhone() {
        // Feeds the right list the filtered phone orders, hides its dividers and starts the
        // slide-in from the tapped row, which is always 0 in this mode.
        rightAdapter.setData(getPatientInfoList(rightListInformation), phoneAppointment);
        secondListView.setDivider(null);
        animLayout.startSildingInAnimation(leftPosition);
    }

    /**
     * Builds a one-row left list whose synthetic slot has starttime 0 and carries the count in its
     * booked field. Example: updateLeftPhone(3) stores 3 in this.times and shows 3; a following
     * updateLeftPhone(0) keeps showing 3.
     */
    private void updateLeftPhone(int times) {
        leftListInformationAddTop = new ArrayList<AppointmentTimeSlotInfo>();
        AppointmentTimeSlotInfo titleInfo = new AppointmentTimeSlotInfo();
        titleInfo.setStarttime(0L);
        if (times == 0) {
            titleInfo.setBooked(this.times);
        } else {
            this.times = times;
            titleInfo.setBooked(times);
        }
        leftListInformationAddTop.add(titleInfo);
        leftAdapter.setData(leftListInformationAddTop, phoneAppointment);
    }

    private void loadRightPatient() {
        // The service receives the whole slot list plus the tapped index.
        ScheduleFragmentServerImpl.reqPrasms req = new ScheduleFragmentServerImpl.reqPrasms();
        req.setLeftListInformation(leftListInformation);
        req.setPosition(leftPosition);
        getScheduleInstance().loadRightPatient(req, new BaseCall<String>() {
            public void success(String resp) {
                Gson gson = new Gson();
                rightListInformation = gson.fromJson(resp.toString(),
                        new TypeToken<List<PatientListInfo>>() {
                        }.getType());
                // The filtered list replaces rightListInformation, so the right-list click handler
                // later indexes the same list the adapter shows. A null or empty result slides the
                // panel back and shows a toast instead.
                rightListInformation = getPatientInfoList(rightListInformation);
                if (rightListInformation != null && rightListInformation.size() != 0) {
                    leftAdapter.notifyDataSetInvalidated();
                    rightAdapter.setData(rightListInformation, phoneAppointment);
                    secondListView.setDivider(null);
                    animLayout.startSildingInAnimation(leftPosition);
                } else {
                    backMenuAnimation();
                    showLongToast("当前时间段无患者预约");
                }
            }

            public void error(String resp) {

            }
        });
    }

    /**
     * The popup is built once, with the two add options and the screen width. Later calls only
     * toggle it, showing it below the title's right button or dismissing it if it is already open.
     */
    public void showAnotherPopupMenu() {
        if (myPopupMenu == null) {
            WindowManager wm = (WindowManager) getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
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
                            // Entries are matched by their label text, each launching its add
                            // screen with the private request code that onActivityResult checks.
                            if (titleAdapter.getItem(position).equals(getString(R.string.telephone_counseling))) {
                                Intent intent = new Intent(getCurrentActivity(),
                                        AddCallAppointmentActivity.class);
                                startActivityForResult(intent, addCallRequestCode);
                            } else if (titleAdapter.getItem(position).equals(getString(R.string.outpatient_appointment))) {
                                Intent intent = new Intent(getCurrentActivity(),
                                        AddAppointmentActivity.class);
                                startActivityForResult(intent, addOutpatientRequestCode);
                            }
                        }
                    }, titleAdapter, screenWidth);
            // Focusable plus outside-touchable lets a touch outside the popup close it; update
            // applies these settings to the popup.
            myPopupMenu
                    .setFocusable(true);
            myPopupMenu.setOutsideTouchable(true);
            myPopupMenu.update();
        }
        if (myPopupMenu.isShowing()) {
            myPopupMenu.dismiss();
        } else {
            myPopupMenu.showAsDropDown(getBtnRight());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; super.onActivityResult is called in every case.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == addCallRequestCode) {
                // setChecked does not fire the OnClickListener set in setRadioGroupClick. When the
                // other tab was active, this branch switches the checked button, radioChecked,
                // mode, title button and left list itself.
                if (radio_phone.isChecked()) {
                    loadLeftPhoneTop(RefreshType.passThrough);
                } else {
                    radio_phone.setChecked(true);
                    radioChecked = 0;
                    backMenuAnimation();
                    setGoneRightTitle();
                    phoneAppointment = true;
                    loadLeftPhoneTop(RefreshType.passThrough);
                }
            } else if (requestCode == addOutpatientRequestCode) {
                // Mirrors the call branch for the outpatient tab: reload if it is already active,
                // otherwise switch every piece of mode state by hand before loading.
                if (radio_outpatient.isChecked()) {
                    loadLeftPatient(RefreshType.passThrough);
                } else {
                    radio_outpatient.setChecked(true);
                    radioChecked = 1;
                    backMenuAnimation();
                    setVisibleRightTitle();
                    phoneAppointment = false;
                    loadLeftPatient(RefreshType.passThrough);
                }
            } else if (requestCode == outpatientRequestCode) {
                // The outpatient details screen returns the new order state, and only the
                // on-screen row is repainted; rightListInformation itself is not updated here.
                String state = data.getStringExtra("return_order_state");
                updateOutpatientRightItem(state);
            } else if (requestCode == callDetailsRequestCode) {
                // The call details screen returns the new workflow state; the phone orders are
                // fetched again before that row is repainted.
                String state = data.getStringExtra("return_workflow_state");
                updateCallRightItem(state);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateCallRightItem(String state) {
        updateLeftPhoneTop(RefreshType.passThrough, state);
    }

    /**
     * Reloads the phone orders into rightListInformation so later taps read fresh data, but leaves
     * the left count and the right adapter's data unchanged. Only the tapped row is repainted,
     * through its ViewHolder tag.
     */
    private void updateLeftPhoneTop(RefreshType type, final String state) {
        getScheduleInstance().loadLeftPhoneTop(type, new BaseCall<String>() {
            public void success(String resp) {
                Gson gson = new Gson();
                rightListInformation = new ArrayList<PatientListInfo>();
                rightListInformation = gson.fromJson(
                        resp.toString(),
                        new TypeToken<List<PatientListInfo>>() {
                        }.getType());
                int first = secondListView.getFirstVisiblePosition();
                int last = secondListView.getLastVisiblePosition();
                // A row is repainted only if it is currently visible. Example: with the first
                // visible row at 4 and rightPosition 6, child index 2 is repainted; rows scrolled
                // out of view are left alone.
                if (rightPosition >= first && rightPosition <= last) {
                    View view = secondListView.getChildAt(rightPosition - first);
                    if (view.getTag() instanceof ScheduleRightListAdapter.ViewHolder) {
                        ScheduleRightListAdapter.ViewHolder viewHolder = (ScheduleRightListAdapter.ViewHolder) view.getTag();
                        ScheduleRightListAdapter.setPhoneState(viewHolder, state);
                    }
                }
            }

            public void error(String resp) {

            }
        });
    }

    private void updateOutpatientRightItem(String state) {
        int first = secondListView.getFirstVisiblePosition();
        int last = secondListView.getLastVisiblePosition();
        // Same visibility check as for phone rows: getChildAt takes an index relative to the first
        // visible row, so rightPosition minus first maps the tapped row to its child view.
        if (rightPosition >= first && rightPosition <= last) {
            View view = secondListView.getChildAt(rightPosition - first);
            if (view.getTag() instanceof ScheduleRightListAdapter.ViewHolder) {
                ScheduleRightListAdapter.ViewHolder viewHolder = (ScheduleRightListAdapter.ViewHolder) view.getTag();
                ScheduleRightListAdapter.setOutpatientState(viewHolder, state);
            }
        }
    }

    @Override
    public void onRefresh(boolean is_refresh) {

    }

    /**
     * New and canceled call orders force the phone tab, and new and canceled bookings force the
     * outpatient tab; each then reloads the left list. Mode state is changed only when the other
     * tab was checked, and unlike a tab click the panel is not slid back. A type matching none of
     * the four checks does nothing.
     */
    public void refresh(OrderType type) {
        if (OrderType.NEW_CALL_ORDER == type) {
            if (!radio_phone.isChecked()) {
                radio_phone.setChecked(true);
                radioChecked = 0;
                phoneAppointment = true;
                setGoneRightTitle();
            }
            loadLeftPhoneTop(RefreshType.passThrough);
        }
        if (OrderType.CANCEL_CALL_ORDER == type) {
            if (!radio_phone.isChecked()) {
                radio_phone.setChecked(true);
                radioChecked = 0;
                phoneAppointment = true;
                setGoneRightTitle();
            }
            loadLeftPhoneTop(RefreshType.passThrough);
        }

        if (OrderType.NEW_BOOKING == type) {
            if (!radio_outpatient.isChecked()) {
                radio_outpatient.setChecked(true);
                radioChecked = 1;
                phoneAppointment = false;
                setVisibleRightTitle();
            }
            loadLeftPatient(RefreshType.passThrough);
        }
        if (OrderType.CANCEL_BOOKING == type) {
            if (!radio_outpatient.isChecked()) {
                radio_outpatient.setChecked(true);
                radioChecked = 1;
                phoneAppointment = false;
                setVisibleRightTitle();
            }
            loadLeftPatient(RefreshType.passThrough);
        }
    }

    private void initReceiver() {
        // Registers for pushed order events; onDestroy removes the registration.
        addRefreshListener(this);
    }

    @Override
    public void onRefresh(OrderType orderType) {
        refresh(orderType);
    }

    @Override
    public void addRefreshListener(OnlineRefreshLinstener l) {
        // A listener already in msgListeners is not added again, so each registered object
        // receives each event once.
        if (!msgListeners.contains(l)) {
            msgListeners.add(l);
        }
    }

    @Override
    public void removeRefreshListener(OnlineRefreshLinstener l) {
        // Removing a listener that is not present changes nothing.
        msgListeners.remove(l);
    }
}
