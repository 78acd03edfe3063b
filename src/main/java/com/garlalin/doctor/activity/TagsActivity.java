/*
 * Lets the user pick patient-filter tags from two places and then opens a patient search with
 * them. Tag groups from the filter endpoint fill a list adapter. A separate frequently used group,
 * taken from the stored user profile, fills a flow layout that is shown only when the profile has
 * favourites. The two views are kept in step by matching tag values: a click in the flow layout is
 * mirrored into the matching group adapters, and updateCommenTagState applies a group tag's state
 * back to the flow layout. The confirm button sends the list adapter's selection, with a summary
 * string, to TagsPatientActivity.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.TagAdapter;
import com.garlalin.doctor.adapter.TagsGroupAdapter;
import com.garlalin.doctor.bean.TagsGroup;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientHotchpotchDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.FlowLayout;
import com.garlalin.doctor.view.MyListView;
import com.garlalin.doctor.view.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * @Des  标签筛选
 */
public class TagsActivity extends BaseActivity{

	/**
	 * Container of the frequently used section; it stays hidden until setFrequentlyView finds at
	 * least one favourite.
	 */
	private LinearLayout frequently_ly;
	private TextView frequently_used;
	private TagFlowLayout frequently_used_flowlayout;
	private MyListView tags_group_list;
	/**
	 * Group built locally rather than fetched; its options are replaced with the profile's
	 * favourite queries.
	 */
	private TagsGroup frequently_used_tags;
	private TagAdapter<TagsInfo> frequently_used_adapter;
	private TagsGroupAdapter adapter;
	/**
	 * Handed to the adapter empty; fetched groups reach the adapter later through addData.
	 */
	private List<TagsGroup> list;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.tags_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.tags);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the list adapter's selection is sent, so a checked tag in the flow layout
				// counts only once it has been mirrored into a group.
				List<TagsInfo> data= adapter.getSelectData();
				// Titles are joined with '+' and the last one ends with ','. For example, titles A
				// and B give 你已选择：A+B, and an empty selection leaves only the prefix.
				StringBuilder tips = new StringBuilder("你已选择：");
				if(data!=null&&data.size()!=0){
					int length = data.size();
					for (int i = 0; i < length; i++) {
						TagsInfo tagsInfo = data.get(i);
						if(i == length -1){
							tips.append(tagsInfo.getTitle()).append(",");
						}else{
							tips.append(tagsInfo.getTitle()).append("+");
						}
					}				
				}
				Intent intent = new Intent(getCurrentActivity(),TagsPatientActivity.class);
				intent.putExtra("query_tips", tips.toString());
				// The cast needs getSelectData to return an ArrayList; a null list is passed on as
				// it is.
				intent.putParcelableArrayListExtra("query_data",(ArrayList<? extends Parcelable>)data);
				startActivity(intent);
			}
		});
		initView();
	}

	private void initView() {
		frequently_ly = (LinearLayout) findViewById(R.id.frequently_ly);
		frequently_ly.setVisibility(View.GONE);
		frequently_used_tags = new TagsGroup();
		frequently_used_tags.setName("Frequently Used");
		frequently_used_tags.setTitle("常用");
		frequently_used_tags.setType("checkbox");
		final LayoutInflater mInflater = LayoutInflater.from(this);
		frequently_used = (TextView) findViewById(R.id.frequently_used);
		frequently_used.setText(frequently_used_tags.getTitle());
		frequently_used_flowlayout = (TagFlowLayout) findViewById(R.id.frequently_used_flowlayout);
		// Each favourite is rendered as an inflated checkbox tag view that shows its title.
		frequently_used_adapter = new TagAdapter<TagsInfo>(
				frequently_used_tags.getOptions()) {
			@Override
			public View getView(FlowLayout parent, int position, TagsInfo s) {
				TextView tv = (TextView) mInflater
						.inflate(R.layout.checkbox_tag_text,
								frequently_used_flowlayout, false);
				tv.setText(s.getTitle());
				return tv;
			}
		};
		// Registering the flow layout as the data-change listener lets a later setData redraw the
		// favourites.
		frequently_used_adapter.setOnDataChangedListener(frequently_used_flowlayout);
		frequently_used_flowlayout.setAdapter(frequently_used_adapter);
		frequently_used_flowlayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener(){
			@Override
			public boolean onTagClick(View view, int position,FlowLayout parent) {
				// Whether the clicked position is in the adapter's pre-checked set is passed on as
				// the tag's selected state.
				HashSet<Integer> checkedPos = frequently_used_adapter.getPreCheckedList();
				TagsInfo item = frequently_used_adapter
						.getItem(position);
				updateListTagState(item,checkedPos.contains(position));
				return true;
			}	
		});
		tags_group_list = (MyListView) findViewById(R.id.tags_group_list);
		list = new ArrayList<TagsGroup>();
		adapter = new TagsGroupAdapter(TagsActivity.this);
		adapter.setData(list);
		tags_group_list.setAdapter(adapter);
		// initData only starts the two requests. setFrequentlyView then shows whatever favourites
		// the stored profile already holds, and it runs again when the favourites request
		// succeeds.
		initData();
		setFrequentlyView();
	}

	/**
	 * Shows the section only when the stored profile has at least one favourite, replacing the
	 * group's options and the adapter's data with them; otherwise the section is hidden.
	 */
	private void setFrequentlyView() {
		UserProfileInfo info = UserDBHelper.getUser(getUser_name(),getCurrentActivity());
		if(info!=null&&info.getFavourite_queries()!=null&&info.getFavourite_queries().size()>0){
			frequently_ly.setVisibility(View.VISIBLE);
			frequently_used_tags.setOptions(info.getFavourite_queries());
			frequently_used_adapter.setData(frequently_used_tags.getOptions());
		}else{
			frequently_ly.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Mirrors a flow-layout tag into every group that has an option with the same value.
	 * Sub-adapter j is paired with group j of the adapter's data, so both lists must keep the same
	 * order and data must be at least as long. With no sub-adapters nothing changes, and no redraw
	 * happens.
	 */
	protected void updateListTagState(TagsInfo item, boolean selected) {
		List<TagAdapter<TagsInfo>> subAdapters = adapter.getSubAdapters();
		List<TagsGroup> data = adapter.getData();
		if(subAdapters!=null&&subAdapters.size()>0){
			for (int j= 0; j< subAdapters.size(); j++) {
				TagAdapter<TagsInfo> subAdapter = subAdapters.get(j);
				TagsGroup group = data.get(j);
				// Selecting a value in a radio group makes it that group's single selection.
				// Deselecting in a radio group, or any change in a non-radio group, checks or
				// unchecks every matching option.
				if(group!=null&&"radio".equals(data.get(j).getType())){
					if(selected&&subAdapter.getCount()>0){
						for (int i = 0; i < subAdapter.getCount(); i++) {						
							if(item.getValue().equals(subAdapter.getItem(i).getValue())){
								subAdapter.setSelectedSingleList(i);
								// Any favourite equal to another option of the same radio group is
								// then unchecked, so at most one of the group's options stays
								// checked in the flow layout. For example, with options X, Y, Z, Y
								// chosen and favourites X and Y: X is unchecked and Y stays
								// checked.
								for (int k = 0; k < frequently_used_adapter.getCount(); k++) {
									for (int m = 0; m < subAdapter.getCount(); m++) {
										if(i!=m&&subAdapter.getItem(m).getValue().equals(frequently_used_adapter.getItem(k).getValue())){
											frequently_used_adapter.removeSelectedList(k);
										}
									}			
								}
								// A radio group uses only its first option that matches.
								break;
							}					
						}
					}else{
						if(subAdapter.getCount()>0){
							for (int i = 0; i < subAdapter.getCount(); i++) {						
								if(item.getValue().equals(subAdapter.getItem(i).getValue())){
									if(selected){
										subAdapter.setSelectedList(i);
									}else{
										subAdapter.removeSelectedList(i);
									}									
								}					
							}
						}			
					}	
				}else{
					if(subAdapter.getCount()>0){
						for (int i = 0; i < subAdapter.getCount(); i++) {						
							if(item.getValue().equals(subAdapter.getItem(i).getValue())){
								if(selected){
									subAdapter.setSelectedList(i);
								}else{
									subAdapter.removeSelectedList(i);
								}									
							}					
						}
					}
				}
			}
			// One redraw after all groups have been updated.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Applies a group tag's state to the favourites flow layout, matching by value. When an item
	 * of a radio group is selected, the favourite equal to the item is checked and any favourite
	 * equal to another of that group's options is unchecked. In every other case, only favourites
	 * equal to the item are checked or unchecked.
	 */
	public void updateCommenTagState(TagsGroup group,TagsInfo item,boolean selected) {
		if(group!=null&&"radio".equals(group.getType())){
			if(selected){
				for (int i = 0; i < frequently_used_adapter.getCount(); i++) {
					// A radio group with no options falls back to plain matching on the item
					// alone.
					if(group.getOptions()!=null&&group.getOptions().size()>0){
						for (TagsInfo options : group.getOptions()) {
							if(item.getValue().equals(frequently_used_adapter.getItem(i).getValue())){											
								if(selected){
									frequently_used_adapter.setSelectedList(i);
								}else{
									frequently_used_adapter.removeSelectedList(i);
								}												
							}else{
								if(options.getValue().equals(frequently_used_adapter.getItem(i).getValue())&& !item.getValue().equals(options.getValue())){
									frequently_used_adapter.removeSelectedList(i);
								}
							}	
						}
					}else{
						if(item.getValue().equals(frequently_used_adapter.getItem(i).getValue())){											
							if(selected){
								frequently_used_adapter.setSelectedList(i);
							}else{
								frequently_used_adapter.removeSelectedList(i);
							}												
						}
					}				
				}
			}else{
				for (int i = 0; i < frequently_used_adapter.getCount(); i++) {						
					if(item.getValue().equals(frequently_used_adapter.getItem(i).getValue())){								
						if(selected){
							frequently_used_adapter.setSelectedList(i);
						}else{
							frequently_used_adapter.removeSelectedList(i);
						}									
					}	
				}
			}		
		}else{
			for (int i = 0; i < frequently_used_adapter.getCount(); i++) {						
				if(item.getValue().equals(frequently_used_adapter.getItem(i).getValue())){								
					if(selected){
						frequently_used_adapter.setSelectedList(i);
					}else{
						frequently_used_adapter.removeSelectedList(i);
					}									
				}	
			}
		}
		
	}
	
	/**
	 * Favourites are requested before the group list; each request updates its own view when it
	 * ends.
	 */
	private void initData() {
		getFrequentlyUsedTags();
		getTags();
	}
         //获取常规标签
	public void getTags() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int precent, int curDataSize) {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null
						&& httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy
							.getIntOrNull("success");
					String message = jSONObjectProxy
							.getStringOrNull("message");
					// A success value of 0 means the data can be read; any other value shows the
					// server's message as a toast.
					if (success == 0) {
						JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
						if(data!=null){
							JSONArrayPoxy items = data.getJSONArrayOrNull("items");
							if(items!=null){							
								// Groups are added through addData, not by replacing the adapter's
								// data.
								adapter.addData(TagsGroup.tolist(items));
							}
						}
					} else {
						Toast.makeText(getCurrentActivity(),
								message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 is shown to the user; other failures end silently.
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("patients/filter");
		httpSetting.setUrl("https://api.medapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
           //获取常用标签
	private void getFrequentlyUsedTags() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int precent, int curDataSize) {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null
						&& httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy
							.getIntOrNull("success");
					String message = jSONObjectProxy
							.getStringOrNull("message");
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
						if(data!=null){
							// The raw favourites array is stored under the user's name with the
							// key user_favourite_queries_type.
							PatientHotchpotchDBHelper.insertContent(getUser_name(),0,"user_favourite_queries_type",data.toString(),getCurrentActivity());
						}
						// This runs even when the response has no data array, so the section shows
						// whatever the stored profile holds.
						setFrequentlyView();
					} else {
						Toast.makeText(getCurrentActivity(),
								message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/favourite_queries");
		httpSetting.setUrl("https://api.medapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}
	
	/**
	 * Passes straight to the base class; this screen handles no request codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
