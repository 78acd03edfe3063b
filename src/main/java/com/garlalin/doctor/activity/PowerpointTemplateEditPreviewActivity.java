/*
 * Shows the edit summary of one slide course and its actions. The course id comes from the
 * "article_info" extra. loadPPTData fetches the course into videoInfo, and setPPTView then merges
 * each sheet with its local voice record to count uploads, total the recording time, and enable or
 * disable the synthesize and publish buttons. Every confirmed action (publish, unpublish, delete,
 * synthesize) goes through showConfirmDialog, whose type constant picks what runs. Every way out
 * of the screen goes through setBackResultIntent. Results from the info form and the per-sheet
 * editor come back through onActivityResult, which either patches fields in memory or reloads from
 * the server.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PowerpointTemplateEditPreviewAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.bean.VideoTutorialInfo;
import com.garlalin.doctor.bean.VoiceInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.VoiceDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.MyListView;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerpointTemplateEditPreviewActivity extends BaseActivity {
    private MyListView template_edit_list;
    private LinearLayout ppt_compose_info;
    private LinearLayout ppt_edit_info;
    private TextView ppt_name;
    private ImageView ppt_cover;
    private TextView ppt_total_num;
    private TextView recording_time;
    private TextView ppt_uploaded_num;
    private TextView ppt_not_uploaded_num;
    private PowerpointTemplateEditPreviewAdapter adapter;
    /**
     * Course parsed from the courses/<id> response. It is null until the first load succeeds, and
     * setPPTView and setProgressView skip all their view updates while it is null.
     */
    private VideoTutorialInfo videoInfo;
    /**
     * Parcelable from the launching intent. Its id is the course id passed to loadPPTData, so
     * without it no course is ever loaded.
     */
    private ArticleInfo article_info;
    private TextView ppt_video_status;
    private TextView ppt_visibility;
    private TextView tex_synthetic;
    private TextView tex_publish;
    private View progress_view;
    private LinearLayout ppt_compose_info_ly;
    private ImageView ppt_compose_cover;
    /**
     * PUBLISH through SYNTHETIC_SUCCESS are dialog types for showConfirmDialog, and EDIT_INFO and
     * RECORD_STATE_INFO are request codes for startActivityForResult. RECORD_STATE_INFO and
     * PUBLISH share the value 1 without clashing, because the two groups are compared in separate
     * places. RECORDING_TIME_LIMITED is the threshold checked against the first field of the
     * formatted total recording time.
     */
    private final int PUBLISH = 1, UNPUBLISH = 2, DELETE = 3, SYNTHETIC = 4, SYNTHETIC_SUCCESS = 5,
            RECORDING_TIME_LIMITED = 20,
    		EDIT_INFO = 0, RECORD_STATE_INFO = 1;
    /**
     * Sum of the recording lengths of all sheets that have a local voice record, as passed to
     * DateUtil.secToTime. setPPTView resets it to 0 at the start of each pass, so repeated redraws
     * do not add up.
     */
    private int secondTotal = 0;
    private ScrollView scrollView;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.powerpoint_template_edit_preview_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Must run before initView, because initView ends in setPPTView, which needs article_info
        // to start the first load.
        initViewData();
        setTitleText(R.string.edit);
        setTitleLeftBtn(R.string.back, new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			setBackResultIntent();
    		}
        });
        // A published course cannot be deleted from here. The dialog asks the user to unpublish it
        // first, and its OK runs unRelease because the type is UNPUBLISH, not DELETE.
        setTitleBtnRight(R.string.delete, new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(videoInfo != null && videoInfo.getWorkflow_state().equals("published"))
	                showConfirmDialog("取消发布", "请先取消发布该视频", UNPUBLISH);
            	else showConfirmDialog("删除确认", "确认删除当前编辑视频？", DELETE);
            }
        });
        initView();
    }

    private void initViewData() {
        article_info = getIntent().getParcelableExtra("article_info");
    }

    @Override
    protected void onResume() {
        // Fills article_info again only if it is still missing, so an id that is already set is
        // not replaced on each resume.
        if(article_info == null) {
            article_info = getIntent().getParcelableExtra("article_info");
        }
        super.onResume();
    }

    private void initView() {
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        ppt_video_status = (TextView)findViewById(R.id.ppt_video_status);
        ppt_total_num = (TextView) findViewById(R.id.ppt_total_num);
        ppt_uploaded_num = (TextView) findViewById(R.id.ppt_uploaded_num);
        ppt_not_uploaded_num = (TextView) findViewById(R.id.ppt_not_uploaded_num);
        progress_view = findViewById(R.id.progress_view);

        tex_synthetic = (TextView)findViewById(R.id.tex_synthetic);
        tex_synthetic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog("视频合成", "确认合成视频？", SYNTHETIC);
			}
        });
        tex_publish = (TextView)findViewById(R.id.tex_publish);
        tex_publish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing, making, ready and unpublish_editing lead to the publish prompt, and
				// every other state leads to the unpublish prompt. setPPTView enables the button
				// only for ready or unpublish_editing (publish) and for published or re_editing
				// (unpublish).
				if(videoInfo != null && (videoInfo.getWorkflow_state().equals("editing") || videoInfo.getWorkflow_state().equals("making") || videoInfo.getWorkflow_state().equals("ready") || videoInfo.getWorkflow_state().equals("unpublish_editing")))
					confirmRelease(true);
				else confirmRelease(false);
			}
        });
        ppt_compose_info = (LinearLayout) findViewById(R.id.ppt_compose_info);
        ppt_compose_info_ly = (LinearLayout)findViewById(R.id.ppt_compose_info_ly);
        // Opens the web view for this article, passing the same parcelable this screen received.
        ppt_compose_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                intent.putExtra("article_info", article_info);
                startActivity(intent);
            }
        });
        ppt_cover = (ImageView) findViewById(R.id.ppt_cover);
        ppt_compose_cover = (ImageView) findViewById(R.id.ppt_compose_cover);
        ppt_name = (TextView) findViewById(R.id.ppt_name);
        ppt_visibility = (TextView) findViewById(R.id.ppt_visibility);
        recording_time = (TextView) findViewById(R.id.recording_time);
        ppt_edit_info = (LinearLayout) findViewById(R.id.ppt_edit_info);
        ppt_edit_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the name as currently shown, which may already hold an edit returned
                // earlier, plus the server visibility, description and id. isNewCreate false marks
                // an edit of an existing course, and the reply arrives as EDIT_INFO.
                if(videoInfo != null) {
                	Bundle bundle = new Bundle();
            		bundle.putString("name", ppt_name.getText().toString());
            		bundle.putString("val", videoInfo.getVisibility());
            		bundle.putString("description", videoInfo.getDescription());
            		bundle.putInt("courses_id", videoInfo.getId());
            		bundle.putBoolean("isNewCreate", false);
            		Intent intent = new Intent(PowerpointTemplateEditPreviewActivity.this, VideoFormActivity.class);
            		intent.putExtras(bundle);
            		startActivityForResult(intent, EDIT_INFO);
                }
            }
        });
        template_edit_list = (MyListView) findViewById(R.id.template_edit_list);
        adapter = new PowerpointTemplateEditPreviewAdapter(getCurrentActivity());
        template_edit_list.setAdapter(adapter);
        template_edit_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the per-sheet editor at the tapped position, passing the whole videoInfo.
                // Its reply arrives as RECORD_STATE_INFO.
                Intent intent = new Intent(PowerpointTemplateEditPreviewActivity.this, PowerpointTemplateEditActivity.class);
                intent.putExtra("sheets", videoInfo);
                intent.putExtra("position", position);
                startActivityForResult(intent, RECORD_STATE_INFO);
            }
        });
        // On first display videoInfo is still null, so this call only starts loadPPTData, and the
        // real drawing happens when the response arrives.
        setPPTView();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// EDIT_INFO comes from VideoFormActivity and RECORD_STATE_INFO from
    	// PowerpointTemplateEditActivity. Results other than RESULT_OK are ignored.
    	if(resultCode == RESULT_OK){
    		if(requestCode == EDIT_INFO){
    			// An info edit only updates the shown name and the in-memory description. Nothing
    			// is reloaded, so visibility and other fields keep their old values until the next
    			// load.
    			String courses_name = data.getStringExtra("courses_name");
    			String courses_describe = data.getStringExtra("courses_describe");
    			if(courses_name != null) {
    				ppt_name.setText(courses_name);
            	}
    			if(videoInfo != null && courses_describe != null) {
            		videoInfo.setDescription(courses_describe);
            	}
    		}else if(requestCode == RECORD_STATE_INFO){
    			// If the sheet editor reports upload_change, the course is fetched again.
    			// Otherwise setPPTView re-reads only the local voice records against the videoInfo
    			// already held.
    			boolean upload_change = data.getBooleanExtra("upload_change", false);
    			if(article_info != null && upload_change) {
        			loadPPTData(article_info.getId());
        		} else setPPTView();
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds a query keyed by the current user and the sheet id. The caller treats a null result
     * as "no local recording" for that sheet.
     */
    private VoiceInfo getCurrentSubTempinfo(int subTempId){
    	VoiceInfo info = new VoiceInfo();
    	info.setUser_id(getUser_id());
    	info.setSub_ppt_id(String.valueOf(subTempId));
    	return VoiceDBHelper.queryInfo(getCurrentActivity(), info);
    }

    /**
     * Has two roles. With no course yet, it starts the load, and loadPPTData calls it again once
     * videoInfo is set. With a course, it redraws the whole screen from videoInfo and the local
     * voice database.
     */
    private void setPPTView() {
        if(videoInfo == null && article_info != null) {
            loadPPTData(article_info.getId());
        } else if(videoInfo != null) {
        	// The compose block shows for re_making, ready, published, re_editing and
        	// unpublish_editing, and is hidden for every other state. Within it, only published
        	// and re_editing count as released.
        	if(videoInfo.getWorkflow_state().equals("re_making") || videoInfo.getWorkflow_state().equals("ready") || videoInfo.getWorkflow_state().equals("published") || 
        			videoInfo.getWorkflow_state().equals("re_editing") || videoInfo.getWorkflow_state().equals("unpublish_editing")){
        		ppt_compose_info_ly.setVisibility(View.VISIBLE);
        		if(videoInfo.getWorkflow_state().equals("published") || videoInfo.getWorkflow_state().equals("re_editing"))
        			ppt_video_status.setText("已发布");
        		else ppt_video_status.setText("未发布");
        	} else ppt_compose_info_ly.setVisibility(View.GONE);
        	
        	// Published or re_editing gives an enabled unpublish button, and ready or
        	// unpublish_editing gives an enabled publish button. Any other state shows the
        	// disabled drawable and leaves the text and visibility as a previous pass set them.
        	if(videoInfo.getWorkflow_state().equals("published") || videoInfo.getWorkflow_state().equals("re_editing")){
        		tex_publish.setVisibility(View.VISIBLE);
        		tex_publish.setEnabled(true);
        		tex_publish.setText("取消发布");
        	} else if(videoInfo.getWorkflow_state().equals("ready") || videoInfo.getWorkflow_state().equals("unpublish_editing")){
        		tex_publish.setVisibility(View.VISIBLE);
        		tex_publish.setEnabled(true);
        		tex_publish.setText("发布");
        	} else {
        		Drawable drawable = getResources().getDrawable(R.drawable.release_dis);
        		// setCompoundDrawables draws a drawable at the bounds it already has, so the
        		// bounds are set to the intrinsic minimum size first. The same pattern repeats for
        		// every button image below.
        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        		tex_publish.setCompoundDrawables(null, drawable, null, null);
        		tex_publish.setEnabled(false);
        	}
        	
            ImageLoader imageLoader = new ImageLoader(this);
            imageLoader.displayImage(ppt_cover, videoInfo.getCover(), null, R.drawable.no_img);
            imageLoader.displayImage(ppt_compose_cover, videoInfo.getCover(), null, R.drawable.no_img);

            ppt_name.setText(videoInfo.getName());
            ppt_visibility.setText(textVisible(videoInfo.getVisibility()));

            secondTotal = 0;
            int not_uploaded_num = 0, uploaded_num = 0;
            // For each sheet, the local record supplies the upload flag and recording length, and
            // both are written back onto the sheet for the adapter. For example, three sheets with
            // is_upload 1, is_upload 0, and no record give 1 uploaded and 2 not uploaded. The
            // total then adds only the first two lengths, and the third sheet is set to 0 and 0.
            for (int i = 0; i < videoInfo.getSheets().size(); i++) {
                PowerpointTemplateInfo item = videoInfo.getSheets().get(i);
                VoiceInfo info = getCurrentSubTempinfo(item.getId());
                if(info != null){
                    if(info.getIs_upload() == 0)
                    	not_uploaded_num++;
                    else uploaded_num++;
                    videoInfo.getSheets().get(i).setAudio_uploaded_completed_at(info.getIs_upload());
                    videoInfo.getSheets().get(i).setAudio_time_lasts(Integer.parseInt(info.getRecording_time_length()));
                    secondTotal += Integer.parseInt(info.getRecording_time_length());
                }else{
                	not_uploaded_num++;
                	videoInfo.getSheets().get(i).setAudio_uploaded_completed_at(0);
                    videoInfo.getSheets().get(i).setAudio_time_lasts(0);
                }
            }

            ppt_total_num.setText("总计：" + videoInfo.getSheets().size() + "个");
            ppt_uploaded_num.setText("已上传：" + uploaded_num + "个");
            ppt_not_uploaded_num.setText("未上传：" + not_uploaded_num + "个");

            String statisticalTime = DateUtil.secToTime(secondTotal);
            recording_time.setText("合计：" + statisticalTime);

            // The total counts as long enough if the formatted string has more than two
            // colon-separated fields, or if its first field is at least RECORDING_TIME_LIMITED.
            // For example, "25:10" splits into 25 and 10, and 25 >= 20 passes, while "12:40"
            // fails.
            String[] statisticals = statisticalTime.split(":");
            boolean timeLengthJudge = false;
            if(statisticals.length > 2){
            	timeLengthJudge = true;
            }else{
            	if(Integer.parseInt(statisticals[0]) >= RECORDING_TIME_LIMITED) timeLengthJudge = true;
            	else timeLengthJudge = false;
            }
            
            // Synthesis is enabled only when all three hold: the state is editing, re_editing or
            // unpublish_editing, every sheet is uploaded, and the time check passed. For example,
            // 5 sheets with 4 uploaded stay disabled whatever the time.
            if(videoInfo.getWorkflow_state().equals("editing") || videoInfo.getWorkflow_state().equals("re_editing") || videoInfo.getWorkflow_state().equals("unpublish_editing")){
	            if(videoInfo.getSheets().size() == uploaded_num && timeLengthJudge){
	            	Drawable drawable = getResources().getDrawable(R.drawable.synthetic);
	            	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	            	tex_synthetic.setCompoundDrawables(null, drawable, null, null);
	            	tex_synthetic.setEnabled(true);
	            }else{
	            	Drawable drawable = getResources().getDrawable(R.drawable.synthetic_dis);
	        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        		tex_synthetic.setCompoundDrawables(null, drawable, null, null);
	        		tex_synthetic.setEnabled(false);
	            }
            }else{
            	Drawable drawable = getResources().getDrawable(R.drawable.synthetic_dis);
        		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        		tex_synthetic.setCompoundDrawables(null, drawable, null, null);
        		tex_synthetic.setEnabled(false);
            }
            // Runs after the loop so the adapter gets sheets already annotated with local upload
            // state and lengths.
            adapter.setData(videoInfo.getSheets());
            scrollView.smoothScrollTo(0, 10);
        }
        // Called on both passes. It does nothing until videoInfo and article_info are both set.
        setProgressView();
    }

    /**
     * Maps clinic_scope and entire_scope to their labels. Any other value, including null, gets
     * the third label, since equals is called on the literal.
     */
    private String textVisible(String val) {
        return "clinic_scope".equals(val) ? "同云诊所患者" : "entire_scope".equals(val) ? "全平台患者" : "我的患者";
    }

    /**
     * Sets the progress bar width as a share of the screen width by workflow state. For a screen
     * 1080 wide: editing and re_editing give 270, making and re_making give 540, ready gives 810,
     * and published gives 1080. Init, unpublish_editing and any unknown state give 0.
     */
    private void setProgressView() {
        if (videoInfo != null && article_info != null) {
            int screen_widht = DPIUtils.getWidth();
            int actual_widht = 0;
            if("ready".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht * 3 / 4;
            }else if("editing".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht / 4;
            }else if("making".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht / 2;
            }else if("re_making".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht / 2;
            }else if("published".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht;
            }else if("re_editing".equals(videoInfo.getWorkflow_state())){
            	actual_widht = screen_widht / 4;
            }else if("init".equals(videoInfo.getWorkflow_state())){
            	actual_widht = 0;
            }else actual_widht = 0;
            ViewGroup.LayoutParams para = progress_view.getLayoutParams();
            para.width = actual_widht;
            progress_view.setLayoutParams(para);
        }
    }

    /**
     * Fetches one course with the progress bar shown. A success value of 0 counts as success, and
     * the "data" object is parsed by Gson into a new videoInfo, replacing the old one. setPPTView
     * is then called again, which takes its redraw branch now that videoInfo is set. A non-zero
     * success shows the server message. Only error code 101 gives a toast; other errors leave the
     * screen unchanged.
     */
    private void loadPPTData(int id) {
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
                        JSONObjectProxy new_data = jSONObjectProxy.getJSONObjectOrNull("data");
                        if (new_data != null) {
                            Gson gson = new Gson();
                            videoInfo = gson.fromJson(new_data.toString(), new TypeToken<VideoTutorialInfo>(){}.getType());
                            setPPTView();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onError(HttpError httpError) {
                if(httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("courses/" + id);
        httpSetting.setUrl("https://api.videocourse.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Submits the course for video synthesis at courses/<id>/videos. On success it shows the
     * SYNTHETIC_SUCCESS dialog, which can only be closed with OK, and that OK leaves the screen.
     */
    private void push() {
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
                    	showConfirmDialog("视频合成", "提交成功，后台正在生成视频，您可稍后查看", SYNTHETIC_SUCCESS);
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onError(HttpError httpError) {
                if(httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        HttpSetting httpSetting = new HttpSetting();
        // Reads videoInfo without a null check. The synthesize button that leads here is enabled
        // only by a setPPTView pass in which videoInfo was set.
        httpSetting.setFunctionId("courses/" + videoInfo.getId() + "/videos");
        httpSetting.setUrl("https://api.videocourse.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
    

    /**
     * Maps the flag to the PUBLISH or UNPUBLISH dialog. Neither calls the server until the user
     * confirms.
     */
    private void confirmRelease(boolean isRelease){// true发布, false取消发布，
    	if(isRelease){
    		showConfirmDialog("发布", "确认发布当前视频？", PUBLISH);
    	}else {
    		showConfirmDialog("取消发布", "确认取消当前视频发布？", UNPUBLISH);
    	}
    }
    
    @Deprecated
    @SuppressWarnings("unused")
	private void release(){

    	JSONObject json = new JSONObject();

    	try	{
    		json.put("state", "publish");
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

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
    					tex_publish.setText("取消发布");
    					ppt_video_status.setText("已发布");
    					if(article_info != null) loadPPTData(article_info.getId());
    				} else {
    					Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
    				}
    			} else Toast.makeText(getCurrentActivity(), "当前设备网络连接不可用，请打开网络后再试", Toast.LENGTH_SHORT).show();
    		}

    		@Override
    		public void onProgress(int current, int total) {
    		}

    		@Override
    		public void onError(HttpError httpError) {
    			if(httpError != null && httpError.getErrorCode() == 101) {
    				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	HttpSetting httpSetting = new HttpSetting();
    	httpSetting.setFunctionId("courses/" + videoInfo.getId() + "/state");
    	httpSetting.setUrl("https://api.videocourse.example/dapi/v3/");
    	httpSetting.setType(ConstHttpProp.TYPE_JSON);
    	httpSetting.setJsonParams(json.toString());
    	httpSetting.setHttp_type(3);
    	httpTask.executes(httpSetting);
    }

    /**
     * Sends {"state":"unpublish"} to courses/<id>/state. On success it switches the button and
     * status text at once, then reloads so setPPTView recomputes buttons, visibility and the
     * progress bar from the state the server returns. A missing response body shows the no-network
     * toast.
     */
    private void unRelease(){

    	JSONObject json = new JSONObject();

    	try	{
    		json.put("state", "unpublish");
    	} catch (JSONException e) {

    	}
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
    					tex_publish.setText("发布");
    					ppt_video_status.setText("未发布");
    					if(article_info != null) loadPPTData(article_info.getId());
    				} else {
    					Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
    				}
    			} else Toast.makeText(getCurrentActivity(), "当前设备网络连接不可用，请打开网络后再试", Toast.LENGTH_SHORT).show();
    		}

    		@Override
    		public void onProgress(int current, int total) {
    		}

    		@Override
    		public void onError(HttpError httpError) {
    			if(httpError != null && httpError.getErrorCode() == 101) {
    				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
    			}
    		}
    	};
    	HttpSetting httpSetting = new HttpSetting();
    	httpSetting.setFunctionId("courses/" + videoInfo.getId() + "/state");
    	httpSetting.setUrl("https://api.videocourse.example/dapi/v3/");
    	httpSetting.setType(ConstHttpProp.TYPE_JSON);
    	httpSetting.setJsonParams(json.toString());
    	httpSetting.setHttp_type(3);
    	httpTask.executes(httpSetting);
    }
    
    /**
     * Deletes the course on the server with the progress bar shown. Local cleanup and the counter
     * update happen only after a success value of 0, so a failed delete leaves local recordings
     * and the count untouched.
     */
    private void delete_course() {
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
                        // After the server delete, each sheet's local voice row and its file under
                        // /garlalin/voice/<sheet id> on external storage are removed.
                        if(videoInfo != null && videoInfo.getSheets().size() > 0) {
                            for (int i = 0; i < videoInfo.getSheets().size(); i++) {
                                VoiceInfo info = new VoiceInfo();
                                info.setId(videoInfo.getSheets().get(i).getId());
                                VoiceDBHelper.delete(info, getCurrentActivity());
                                FileService.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/garlalin/voice/" + videoInfo.getSheets().get(i).getId());
                            }
                        }
                        // 删除成功后更新用户学问数
                        UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
                        // The cached writings count is decremented but never goes below 0, so a
                        // count that is already 0 stays 0.
                        int writints_count = info.getWritings_count();
                        writints_count--;
                        if (writints_count < 0) writints_count = 0;
                        info.setWritings_count(writints_count);
                        UserDBHelper.updateDynamicData(info, getCurrentActivity());
                       
                        // After a delete the screen always leaves through the normal exit path,
                        // which also refreshes the target screen.
                        setBackResultIntent();
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onError(HttpError httpError) {
                if(httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("courses/" + videoInfo.getId());
        httpSetting.setUrl("https://api.videocourse.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }

    /**
     * The dialog is shown first, and its window content is then replaced by dialog_layout. The
     * title, content and both buttons are therefore looked up on that window, not on the activity.
     */
    private void showConfirmDialog(String title_msg, String content_msg, final int type) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置对话框布局
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(title_msg);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText(content_msg);

        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);

        // The success notice has only OK and cannot be dismissed with back or an outside touch, so
        // the user must take OK, which leaves the screen.
        if(type == SYNTHETIC_SUCCESS) {
            cancle.setVisibility(View.GONE);
            dlg.setCancelable(false);
        }

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing does not call the server from here. It opens the web view with the
                // course id. Every branch dismisses the dialog afterwards, including
                // SYNTHETIC_SUCCESS, whose exit also finishes the activity.
                if(type == PUBLISH){
                	Intent intent = new Intent(getCurrentActivity(),SimpleWebView.class);
                    intent.putExtra("video_id",videoInfo.getId());
                	startActivity(intent);
                }else if(type == UNPUBLISH){
                	unRelease();
                }else if(type == DELETE){
                	delete_course();
                }else if(type == SYNTHETIC){
                	push();
                }else if(type == SYNTHETIC_SUCCESS){
                    setBackResultIntent();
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
        // Clears the window flags that block focus and input-method interaction, and asks for the
        // soft keyboard to be visible when the window gets focus.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

	/**
	 * Only the first back-key event is intercepted, so auto-repeat events do not start the exit
	 * more than once. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0){
			setBackResultIntent();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	private void setBackResultIntent(){//跳转回原Activity
		// Reads the origin code stored under "to_ppt_edit_preview_activity". Code 0 and the
		// default, which covers -1 and 2, open ArticleListActivity. Code 1 opens MainActivity with
		// init_tag 2. Only code 3 returns RESULT_OK to the caller and finishes without starting
		// anything.
		int fromHere = getSharedPreferences("education_doamin", Context.MODE_PRIVATE).getInt("to_ppt_edit_preview_activity", -1);
		switch (fromHere) {
		case 0://ArticleListActivity
			Intent intent = new Intent(this, ArticleListActivity.class);
    		intentTo(intent);
			break;
		case 1://MainActivity
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("init_tag", 2);
    		intentTo(intent);
			break;
		case 3:
			setResult(RESULT_OK);
			PowerpointTemplateEditPreviewActivity.this.finish();
			break;
		default:
			intent = new Intent(this, ArticleListActivity.class);
    		intentTo(intent);
			break;
		}	
	}
	
	/**
	 * Adds return_refresh_flag so the target can reload, and uses FLAG_ACTIVITY_CLEAR_TOP so an
	 * existing instance of the target comes forward with the activities above it cleared. This
	 * screen then finishes in every case.
	 */
	private void intentTo(Intent intent){
		intent.putExtra("return_refresh_flag", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
