/*
 * Shows a grid of content-type cards for creating patient education material, built from the
 * action types the server returns. On start it requests the actions list. A successful reply has
 * its "actions" array parsed with Gson into EducationTypeInfo entries, and setPatientCard turns
 * each recognised type into a card with a title, icon, colour and target activity. Tapping a card
 * opens that card's activity through setIntent, unrecognised types produce no card, and a failed
 * reply shows the server message.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.EducationCardAdapter;
import com.garlalin.doctor.bean.EducationCardInfo;
import com.garlalin.doctor.bean.EducationTypeInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.ExpandGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EducationContentTypeActivity extends BaseActivity {
    private ExpandGridView education_card;
    /**
     * Holds the cards and stays empty until the server reply has been mapped by setPatientCard.
     */
    private EducationCardAdapter adapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.education_content_type_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("选择类型");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        education_card = (ExpandGridView) findViewById(R.id.education_card);
        adapter = new EducationCardAdapter(getCurrentActivity());
        education_card.setAdapter(adapter);
        education_card.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EducationCardInfo info = (EducationCardInfo) adapter.getItem(position);
                // A null item is ignored instead of opening anything.
                if (info != null) {
                    setIntent(info.getCls(), null);
                }
            }

        });

        // The request is sent only after the adapter is attached, so setPatientCard always has an
        // adapter to fill.
        getEducationActions();
    }

    /**
     * 从服务器端获得活动列表
     */
    private void getEducationActions() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    JSONObjectProxy data = jsonObjectProxy.getJSONObjectOrNull("data");
                    if (success == 0 && data != null) {
                        try {

                            // getJSONArrayOrNull is called twice: once to test for a missing
                            // array, and once to copy it into a plain JSONArray whose text Gson
                            // then parses.
                            JSONArray jsonArry = data.getJSONArrayOrNull("actions") == null ? null
                                    : new JSONArray(data.getJSONArrayOrNull("actions").toString());
                            if (jsonArry != null) {
                                Gson gson = new Gson();

                                // Gson maps each array element to an EducationTypeInfo by field
                                // name. An empty array gives an empty list, which empties the
                                // grid.
                                List<EducationTypeInfo> education_list = gson.fromJson(jsonArry.toString(),
                                        new TypeToken<List<EducationTypeInfo>>() {
                                        }.getType());
                                setPatientCard(education_list);
                            }

                        } catch (JSONException e) {
                            // A malformed actions array is only logged, and the grid keeps
                            // whatever it showed before.
                            e.printStackTrace();
                        }


                    } else {
                        // A nonzero success value or a missing data object shows the server
                        // message. A null result or null JSON in onEnd does nothing at all.
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 shows a toast; other errors leave the grid empty with no
                // message.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("communities/actions_list");
        httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(1);
        httpTask.executes(httpSetting);
    }

    private void setPatientCard(List<EducationTypeInfo> education_list) {
        // Always builds a new list and hands it to the adapter, so a null or empty input clears
        // the grid.
        List<EducationCardInfo> mData = new ArrayList<>();
        if (education_list != null && education_list.size() > 0) {
            // Cards follow the server's order, and a repeated type yields repeated cards. For
            // example, [writing, pfizer, writing] gives share, PPT, share.
            for (int i = 0; i < education_list.size(); i++) {
                EducationTypeInfo info = education_list.get(i);
                // Each of the three known type strings maps to one card and target activity. Any
                // other type matches none of the checks and is skipped.
                if ("original_writing".equals(info.getType())) {
                    EducationCardInfo edu_info = new EducationCardInfo();
                    edu_info.setTitle(R.string.self_create_article);
                    edu_info.setImgId(R.drawable.article);
                    edu_info.setBackground_color(R.color.btn_lavender_color);
                    edu_info.setCls(AddOriginalArticleActivity.class);
                    mData.add(edu_info);
                }
                if ("writing".equals(info.getType())) {
                    EducationCardInfo edu_info = new EducationCardInfo();
                    edu_info.setTitle(R.string.share_article);
                    edu_info.setImgId(R.drawable.share);
                    edu_info.setBackground_color(R.color.content_green_color);
                    edu_info.setCls(AddArticleActivity.class);
                    mData.add(edu_info);
                }
                if ("pfizer".equals(info.getType())) {
                    EducationCardInfo edu_info = new EducationCardInfo();
                    edu_info.setTitle(R.string.ppt_video);
                    edu_info.setImgId(R.drawable.ppt);
                    edu_info.setCls(PowerpointTemplateTypeActivity.class);
                    edu_info.setBackground_color(R.color.btn_pale_orange_color);
                    mData.add(edu_info);
                }
            }
        }
        adapter.setData(mData);
    }

}
