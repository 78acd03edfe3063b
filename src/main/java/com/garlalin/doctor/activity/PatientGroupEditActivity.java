/*
 * Lets the user pick which groups one patient belongs to, create new groups, and submit the
 * changes to the server. On start, groups from the local GroupDBHelper store are listed, and a
 * group is ticked when it already holds the patient. Creating a group posts its name; updateGroups
 * then pulls the groups changed since the last local time, writes them to the store, and refresh
 * redraws the list while keeping the ticks the user has set. Saving compares the ticked groups
 * with the patient's groups in GroupPatientDBHelper and sends only the additions and removals.
 * After the server accepts, the same changes are written locally and the activity finishes with
 * RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DeleteGroupListAdapter;
import com.garlalin.doctor.bean.GroupEditInfo;
import com.garlalin.doctor.bean.GroupEditListInfo;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.GroupPatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 编辑病人分组的 Activity
 *
 */
public class PatientGroupEditActivity extends BaseActivity {
	
	/**
	 * Layout shown in place of group_list whenever the store returns no groups; the two views are
	 * switched together by disableErrorView and setEmptyView.
	 */
	private RelativeLayout no_group_ly;
	private Button new_group;
	private ListView group_list;
	private DeleteGroupListAdapter adapter;
	private int patient_id;
	
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_grouping_edit_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Defaults to 0 when the caller passes no "patient_id" extra, so no stored membership will
		// match and every group starts unticked.
		patient_id = getIntent().getIntExtra("patient_id",0);
			
		setTitleText(R.string.edit_patient_grouping);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		initView();
		
	}
	
	private void initView(){
		no_group_ly = (RelativeLayout)findViewById(R.id.no_group_ly);
		new_group = (Button)findViewById(R.id.new_group);
		new_group.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInputDialog();
			}
		});
		group_list = (ListView)findViewById(R.id.group_list);
		adapter = new DeleteGroupListAdapter(getCurrentActivity());
		group_list.setAdapter(adapter);
		// Ticks each group whose patient_ids include the edited patient; for example patient_id 7
		// and ids [3, 7] gives checked, while null or empty ids leave the group unticked.
		ArrayList<GroupingInfo> groups = GroupDBHelper.getEditGroups(getUser_name(),GroupDBHelper.group_type_group, getCurrentActivity());
		if(groups != null && groups.size()>0){
			disableErrorView();
			for(GroupingInfo group : groups){
				List<Integer> patient_ids = group.getPatient_ids();
				if(patient_ids != null && patient_ids.size()>0){
					for(int id : patient_ids){
						if(patient_id==id){
							group.setChecked(true);
							break;
						}
					}
				}
			}
			adapter.setData(groups);
		}else{
			setEmptyView();
		}
	}
	
	private void disableErrorView() {
		group_list.setVisibility(View.VISIBLE);
		no_group_ly.setVisibility(View.GONE);
	}

	private void setEmptyView() {
		group_list.setVisibility(View.GONE);
		no_group_ly.setVisibility(View.VISIBLE);
	}
	
	private void showInputDialog(){
		// The dialog is shown before its window content is replaced, because the custom layout
		// must be set after show() or AlertDialog installs its own content over it.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();  
        dlg.show();  
        Window window = dlg.getWindow(); 
        window.setContentView(R.layout.dialog_input_layout); 
        TextView title = (TextView)window.findViewById(R.id.title);
        title.setText(R.string.new_grouping);
        final EditText content_edit = (EditText)window.findViewById(R.id.content_edit);
        Button ok = (Button)window.findViewById(R.id.ok);
        Button cancle = (Button)window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The trim test rejects blank names such as "   ", but the untrimmed text is what
				// gets sent. The dialog closes in both branches, so after the toast the user has
				// to open it again.
				if(content_edit.getText().toString()!=null&&!"".equals(content_edit.getText().toString().trim())){
					addGroup(content_edit.getText().toString());
				}else{
					Toast.makeText(getCurrentActivity(), "请输入分组名称", Toast.LENGTH_SHORT).show();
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
	    // AlertDialog blocks focus and the input method when it has no built-in text field;
	    // clearing these flags lets content_edit take focus, and the soft input mode opens the
	    // keyboard at once.
	    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	private void addGroup(String group_name){
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onProgress(int progress, int max) {
				
			}
			
			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 gets a toast; any other failure ends with no message and no
				// change.
				if(httpError!=null&&httpError.getErrorCode()==101){
	    			Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onEnd(HttpResult httpResult) {
				if(httpResult!=null&&httpResult.getJsonObject()!=null){
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
					// A success code of 0 with a data object means the group was created. The list
					// is then rebuilt from a fresh server sync rather than from this response; in
					// every other case the server's message is shown.
					if(success==0&&data!=null){
						//添加成功
						updateGroups();
					}else{
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		// The group name goes into the query string encoded, so the server gets it as typed.
		httpSetting.setFunctionId("groups"+"?name="+Uri.encode(group_name));
		httpSetting.setUrl("https://api.service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	

    /**
     * Requests only the groups changed after last_time, the stored sync time for this user. The
     * result is written to the local store and then read back by refresh. No progress bar is
     * shown, since this runs after another request has already finished.
     */
    public void updateGroups() {
    	long last_time = GroupDBHelper.getLastTime(getUser_name(), getCurrentActivity());
        @SuppressWarnings("deprecation")
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
            	if(httpResult!=null&&httpResult.getJsonObject()!=null){
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if(success==0){
						JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
						if(data!=null){
							Gson gson = new Gson();
							List<GroupingInfo> list = gson.fromJson(data.toString(), new TypeToken<List<GroupingInfo>>() {}.getType());
							// The parsed list replaces the stored groups first, so refresh reads
							// the updated data back from the database.
							GroupDBHelper.replaceGroups(getUser_name(),list,getCurrentActivity());
							refresh();
						}
					}else{
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
            }

            @Override
            public void onError(HttpError httpError) {
            	if(httpError!=null&&httpError.getErrorCode()==101){
	    			Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("groups/list_with_doctors?since="+last_time);
        httpSetting.setUrl("https://api.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }
    
    /**
     * Ticks are saved by group id before the reload so that unsaved choices survive a sync. Only a
     * group that was not listed before falls back to its stored membership. Example: old ticks {1:
     * true, 2: false}, and reloaded groups 1, 2 and a new group 3 that contains the patient; the
     * result is 1 ticked, 2 unticked even if the patient is in it, and 3 ticked.
     */
    private void refresh() {
    	Map<Integer, Boolean> old_checked = new HashMap<Integer, Boolean>();
    	List<GroupingInfo> old_data = adapter.getData();
    	if(old_data != null){
    		for(GroupingInfo old : old_data){
    			old_checked.put(old.getId(), old.isChecked());
    		}
    	}
    	ArrayList<GroupingInfo> groups = GroupDBHelper.getEditGroups(getUser_name(),GroupDBHelper.group_type_group, getCurrentActivity());
		if(groups != null && groups.size()>0){
			disableErrorView();
			for(GroupingInfo group : groups){
				Boolean checked = old_checked.get(group.getId());
				group.setChecked(checked != null ? checked : (group.getPatient_ids() != null && group.getPatient_ids().contains(patient_id)));
			}
			adapter.setData(groups);
		}else{
			setEmptyView();
		}
	}
    
   /**
    * Kept as a field because the save request's onEnd reads it after the response arrives; each
    * call to save replaces it.
    */
   private List<GroupEditInfo> edit_data;
    
   private void save(){
	   // 批量提交 数据     注意：（1）先对比数据库数据后，得出的选中状态；与之前的选中状态的情况。（2）根据需要提交给后台的数据参数进行组装，批量提交。
	   edit_data = new ArrayList<GroupEditInfo>();
	   List<GroupingInfo> data = adapter.getData();
	   List<GroupingInfo> new_data = new ArrayList<GroupingInfo>();
	   if(data!=null&&data.size()>0){
		   //新选中状态的数据
		   for(GroupingInfo info : data){
			   if(info.isChecked()){
				   new_data.add(info);
			   }
		   }
	   }
	   
	   // Membership as the local database records it, which is the baseline the ticks are compared
	   // against.
	   ArrayList<GroupingInfo> groups = GroupPatientDBHelper.getPatientGroups(getUser_name(), patient_id,getCurrentActivity());
		if(groups!=null&&groups.size()>0){
			//判断改变了的数据，存在本地数据库，表示进行删除，不存在表示添加，在服务器上存在，表示删除，不存在表示添加
			Map<Integer, GroupingInfo> temp = new HashMap<Integer, GroupingInfo>();
			for (GroupingInfo info : groups) {
				temp.put(info.getId(), info);
			}
			for (GroupingInfo info : new_data) {
				if(temp.get(info.getId())!=null){
					temp.remove(info.getId());
					continue;
				}else{
					GroupEditInfo edit_info = new GroupEditInfo();
					edit_info.setId(info.getId());
					edit_info.setName(info.getName());
					edit_info.setIs_added(true);
					edit_data.add(edit_info);                        
				}
			}
			//剩下temp中有的是要移除的分组
			if(temp!=null&&temp.size()>0){
                // HashMap iteration has no set order, so removals are added to edit_data in no
                // particular order, after all additions.
                Iterator<Integer> iterator = temp.keySet().iterator();
                while(iterator.hasNext()){
                	GroupEditInfo edit_info = new GroupEditInfo();
                    int id = iterator.next();
                    GroupingInfo info = temp.get(id);
                    edit_info.setId(info.getId());
					edit_info.setName(info.getName());
					edit_info.setIs_added(false);
					edit_data.add(edit_info); 
                }
			}
		}else{
			// 说明病人没有分组
			if(new_data!=null && new_data.size()>0){
				for(GroupingInfo info:new_data){
					GroupEditInfo edit_info = new GroupEditInfo();
					edit_info.setId(info.getId());
					edit_info.setName(info.getName());
					edit_info.setIs_added(true);
					edit_data.add(edit_info);    
				}
			}
		}
		// When the ticks equal the stored membership, edit_data is empty; no request is sent and
		// the user is asked to change something first.
		if(edit_data!=null&&edit_data.size()>0){
			GroupEditListInfo groupEditListInfo = new GroupEditListInfo();
			groupEditListInfo.setData(edit_data);
			GsonBuilder gb = new GsonBuilder();
			gb.disableHtmlEscaping();
			Gson gson = gb.create(); 
			String json = gson.toJson(groupEditListInfo);
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onProgress(int progress, int max) {
					
				}
				
				@Override
				public void onError(HttpError httpError) {
					if(httpError!=null&&httpError.getErrorCode()==101){
		    			Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onEnd(HttpResult httpResult) {
					if(httpResult!=null&&httpResult.getJsonObject()!=null){
						JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						String message = jSONObjectProxy.getStringOrNull("message");
						if(success==0){
							//添加成功
							// 本地数据进行添加或删除操作
							for (GroupEditInfo info : edit_data) {
								// Local relationships change only after the server reports
								// success, so a failed save leaves the database as it was and the
								// user can retry.
								if(info.isIs_added()){
									//添加进病人分组表
									GroupPatientDBHelper.addRelationship(getUser_name(), info.getId(), "group", patient_id, getCurrentActivity());
								}else{
									//删除病人分组表中的关系
									GroupPatientDBHelper.deleteRelationship(getUser_name(), info.getId(), "group",patient_id, getCurrentActivity());
								}
							}
							// 本地数据操作完成后进行界面跳转
							Intent intent = new Intent();
							// RESULT_OK signals the calling screen that the patient's groups were
							// changed.
							PatientGroupEditActivity.this.setResult(RESULT_OK,
									intent);
							finish();
						}else{
							Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(json);
            httpSetting.setFunctionId("patients/"+patient_id+"/update_groups");
            httpSetting.setUrl("https://api.service.example/dapi/v3/");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            httpTask.executes(httpSetting);
		}else{
			Toast.makeText(getCurrentActivity(), "请您修改分组信息后保存！", Toast.LENGTH_SHORT).show();
		}
	}

}
