/*
 * Collects a video course's name, description and visibility, and either creates a new course from
 * a template or updates an existing one. init runs initExtra first, because the isNewCreate flag
 * it reads picks the title button. initView then binds the views, starts the asynchronous
 * visibility request that fills the adapter, and sets up folding of the description. The right
 * button runs checkInput and then either newVieo, which opens the preview screen, or
 * saveVideoInfo, which returns the edited fields to the caller. The fields filled by initExtra
 * (isNewCreate, tempId, name, val, courses_id, description) are read by every later step.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleAuthorityAdapter;
import com.garlalin.doctor.bean.ArticleAuthorityInfo;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.bean.VideoTutorialInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MyListView;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFormActivity extends BaseActivity {
    private EditText edit_ppt_name, edit_instructions;
    private MyListView permission_list;
    private ArticleAuthorityAdapter adapter;
    /**
     * True while the description is clipped to instructions_maxlines and the arrow shows the down
     * image; the arrow click and the post-layout check in initView both flip it.
     */
    private boolean folding;
    private ImageView desc_arrow_down;
    private int instructions_maxlines;
    private boolean isNewCreate;
    /**
     * Stays -1 unless the screen was opened in create mode, where it is sent as template_id.
     */
    private int tempId = -1;
    /**
     * Remains 0 when there are no extras at all; in edit mode a missing key gives -1, and that
     * value still goes into the request path.
     */
    private int courses_id;
    private String description;
    /**
     * name is read in both modes and prefills the name field; val is read only in edit mode and
     * becomes the preselected visibility.
     */
    private String name = null, val = null;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.video_info_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Must run before the title button and initView, since both branch on isNewCreate and read
        // the values loaded here.
        initExtra();
        setTitleText("视频信息");
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isNewCreate) {
            setTitleBtnRight(R.string.next, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkInput()) {
                        newVieo();
                    }

                }
            });

        } else {

            setTitleBtnRight(R.string.save, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkInput()) {
                        saveVideoInfo();
                    }
                }
            });

        }

        initView();
    }

    /**
     * Sends the current name, selected visibility value and description to courses/{courses_id}
     * with http_type 3. A success of 0 hands the fields back to the caller; any other value shows
     * the server message.
     */
    private void saveVideoInfo() {
        JSONObject json = new JSONObject();
        try {

            json.put("name", edit_ppt_name.getText().toString());
            // checkInput has already rejected a null selection, so getChecked is not null here.
            json.put("visibility", adapter.getChecked().getVal());
            json.put("description", edit_instructions.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                // A missing result or body is treated as no network and shows a toast instead of
                // parsing.
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    Toast.makeText(getCurrentActivity(),
                            "当前设备网络连接不可用，请打开网络后再试", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                int success = jSONObjectProxy.getIntOrNull("success");

                String message = jSONObjectProxy.getStringOrNull("message");

                if (success == 0) {

                    setBackResultIntent();

                } else {

                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT)
                            .show();
                }

            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 produces a toast; other errors end silently.
                    if (httpError.getErrorCode() == 101) {

                        Toast.makeText(getCurrentActivity(),
                                "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int cur, int count) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();

        httpSetting.setFunctionId("courses/" + courses_id);
        httpSetting
                .setUrl("https://api.example/dapi/v3/");

        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(json.toString());
        httpSetting.setHttp_type(3);
        httpTask.executes(httpSetting);
    }

    /**
     * Returns the edited name and description under courses_name and courses_describe with
     * RESULT_OK, then closes the screen.
     */
    private void setBackResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("courses_name", edit_ppt_name.getText().toString());
        intent.putExtra("courses_describe", edit_instructions.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With no extras, isNewCreate stays false, so the screen behaves as an edit of course 0 with
     * empty fields.
     */
    private void initExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isNewCreate = bundle.getBoolean("isNewCreate");
            if (isNewCreate) {
                tempId = bundle.getInt("temp_id");
                name = bundle.getString("name");
            } else {
                name = bundle.getString("name");
                val = bundle.getString("val");
                courses_id = bundle.getInt("courses_id", -1);
                description = bundle.getString("description");
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown. Example: an empty name reports the
     * name prompt even when no visibility is picked. The result is true only when the name is
     * non-empty and a visibility is checked; the description may be empty.
     */
    private boolean checkInput() {
        boolean isTrue = false;
        if (StringUtils.isEmpty(edit_ppt_name.getText().toString())) {
            showLongToast("请填写PPT名称");
        } else if (adapter.getChecked() == null) {
            showLongToast("请选择可见性");
        } else {
            isTrue = true;
        }

        return isTrue;
    }

    private void initView() {
        // The collapsed height is six lines, used both at start and whenever the arrow folds the
        // text.
        instructions_maxlines = 6;
        folding = false;
        desc_arrow_down = (ImageView) findViewById(R.id.desc_arrow_down);
        desc_arrow_down.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unfolding sets max lines to the current line count so all text shows; folding
                // clips back to six lines and swaps the arrow image.
                if (folding) {
                    folding = false;
                    edit_instructions.setMaxLines(edit_instructions.getLineCount());
                    desc_arrow_down.setImageResource(R.drawable.gray_arrow_up);
                } else {

                    edit_instructions.setMaxLines(instructions_maxlines);
                    desc_arrow_down.setImageResource(R.drawable.gray_arrow_down);
                    folding = true;
                }
            }
        });

        edit_ppt_name = (EditText) findViewById(R.id.edit_ppt_name);
        edit_instructions = (EditText) findViewById(R.id.edit_instructions);

        // Clips before any text is set; the posted check below decides whether the arrow is
        // needed.
        edit_instructions.setMaxLines(instructions_maxlines);

        permission_list = (MyListView) findViewById(R.id.permission_list);
        adapter = new ArticleAuthorityAdapter(getCurrentActivity());
        permission_list.setAdapter(adapter);

        edit_ppt_name.setText(name);

        // The request is asynchronous, so the list stays empty until its response arrives.
        getVisible();

        if (!isNewCreate) {
            edit_instructions.setText(description);
        }

        // Deferred with post until after layout, because getLineCount may not reflect the set text
        // before the view is laid out.
        edit_instructions.post(new Runnable() {

            @Override
            public void run() {

                // Example: a ten-line description exceeds six, so it is clipped, the arrow shows
                // and folding becomes true. A four-line one hides the arrow and leaves folding
                // false.
                if (edit_instructions.getLineCount() > instructions_maxlines) {
                    edit_instructions.setMaxLines(instructions_maxlines);
                    desc_arrow_down
                            .setImageResource(R.drawable.gray_arrow_down);
                    desc_arrow_down.setVisibility(View.VISIBLE);
                    folding = true;
                } else {
                    desc_arrow_down.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * 视频可见性
     */
    private void getVisible() {

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }

                JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();

                String message = jsonObjectProxy.getStringOrNull("message");
                int success = jsonObjectProxy.getIntOrNull("success");
                JSONArrayPoxy data = jsonObjectProxy.getJSONArrayOrNull("data");

                // Proceeds only when success is 0 and a data array exists; Gson turns that array
                // into the option list.
                if (success == 0 && data != null) {

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ArticleAuthorityInfo>>() {
                    }.getType();
                    List<ArticleAuthorityInfo> list = gson.fromJson(data.toString(), type);

                    // The preselected value must be set before setData so the list is drawn with
                    // the existing visibility already checked. A new video starts with nothing
                    // checked, which checkInput then rejects until the user picks one.
                    if (!isNewCreate) {
                        adapter.setCheck_val(val);
                    }

                    adapter.setData(list);
                } else {
                    showLongToast(message);
                }

            }

            @Override
            public void onProgress(int cur, int count) {

            }

            @Override
            public void onError(HttpError httpError) {
                // Shows the no-network toast when the code is 101 or the error message is empty.
                if (101 == httpError
                        .getErrorCode() || httpError.getMessage().equals("")) {
                    showLongToast("没有网络");
                }
            }

        };

        httpTask.setShow_progressbar(true);
        HttpSetting setting = new HttpSetting();

        // The from query value is read from the education_doamin preferences and falls back to
        // patient_endpoint when it was never stored.
        SharedPreferences sp = getSharedPreferences("education_doamin",
                Context.MODE_PRIVATE);
        String new_ppt_from = sp.getString("new_ppt_from",
                "patient_endpoint");

        setting.setFunctionId("courses/visibilities?from=" + new_ppt_from);
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setUrl("https://api.example/dapi/v3/");
        // This lookup uses http_type 1 and sends no body; a progress bar is shown while it runs.
        setting.setHttp_type(1);

        httpTask.executes(setting);
    }

    /**
     * 新建视频
     */

    private void newVieo() {

        // Unlike saveVideoInfo, the body also carries template_id from tempId, and the request
        // targets courses instead of a course path.
        JSONObject jsonobject = new JSONObject();

        try {
            jsonobject.put("template_id", tempId);
            jsonobject.put("name", edit_ppt_name.getText().toString());
            jsonobject.put("visibility", adapter.getChecked().getVal());
            jsonobject.put("description", edit_instructions.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }

                JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();

                String message = jsonObjectProxy.getStringOrNull("message");
                int success = jsonObjectProxy.getIntOrNull("success");
                JSONObject data = jsonObjectProxy.getJSONObjectOrNull("data");

                // On success, the cached user's writings count is raised by one before the
                // response is used. Example: a stored count of 5 is written back as 6 through
                // UserDBHelper.
                if (success == 0 && data != null) {
                    UserProfileInfo userinfo = UserDBHelper.getUser(
                            getCurrentActivity().getUser_name(), getCurrentActivity());

                    int count = userinfo.getWritings_count();

                    count++;
                    userinfo.setWritings_count(count);
                    UserDBHelper.updateDynamicData(userinfo,
                            getCurrentActivity());

                    Gson gson = new Gson();
                    VideoTutorialInfo info = gson.fromJson(data.toString(),
                            VideoTutorialInfo.class);

                    // The preview receives an ArticleInfo holding only the new id. The form is
                    // then finished, so going back skips it.
                    Intent intent = new Intent(VideoFormActivity.this,
                            PowerpointTemplateEditPreviewActivity.class);
                    ArticleInfo atticleinfo = new ArticleInfo();
                    atticleinfo.setId(info.getId());
                    intent.putExtra("article_info", atticleinfo);
                    startActivity(intent);
                    finish();

                } else {
                    // Also covers success 0 with no data object; the server message is shown as
                    // is.
                    showLongToast(message);
                }

            }

            @Override
            public void onProgress(int cur, int count) {

            }

            @Override
            public void onError(HttpError httpError) {
                if (101 == httpError
                        .getErrorCode() || httpError.getMessage().equals("")) {
                    showLongToast("没有网络");
                }
            }

        };

        httpTask.setShow_progressbar(true);
        HttpSetting setting = new HttpSetting();

        setting.setFunctionId("courses");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setUrl("https://api.example/dapi/v3/");
        setting.setJsonParams(jsonobject.toString());
        // Creation uses http_type 2 with the JSON body and a progress bar.
        setting.setHttp_type(2);

        httpTask.executes(setting);
    }
}
