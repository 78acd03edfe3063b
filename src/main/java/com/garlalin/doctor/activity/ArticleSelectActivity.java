/*
 * Lets the user pick articles to send to a patient and returns the checked ones to the calling
 * activity. Articles are loaded ten at a time into a pull-to-refresh list. The shared field
 * currentPage drives the paging. It is set before each request by initView, onRefresh and
 * onLoadMore, read when loadArticleList builds the URL, and read again in onEnd to choose between
 * replacing the rows and appending to them. onError rolls it back when a later page fails. The
 * Send button returns the checked items under "articles" with RESULT_OK, and tapping a row opens
 * SimpleWebView for that article.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleSelectAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleSelectActivity extends BaseActivity  implements XListView.IXListViewListener  {

    private XListView article_list;
    private ArticleSelectAdapter adapter;
    private Button send;
    /**
     * 1-based page number. It goes into the request URL and is checked again when the reply
     * arrives, so it must not change while a request is in flight.
     */
    private int currentPage;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.article_select_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.my_article);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        send = (Button)findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers every row whose checked flag is set. select_data stays null when the
                // adapter holds no rows, and both null and empty lead to the toast below.
                ArrayList<ArticleInfo> data = adapter.getData();
                ArrayList<ArticleInfo> select_data = null;
                if (data != null && data.size() > 0) {
                    select_data = new ArrayList<ArticleInfo>();
                    for (ArticleInfo info : data) {
                        if (info.isIs_chcked()) {
                            select_data.add(info);
                        }
                    }
                }

                if (select_data != null && select_data.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("articles", select_data);
                    // The result is only set when at least one article is checked. Otherwise the
                    // activity stays open and shows a toast.
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                } else {
                    Toast.makeText(getCurrentActivity(),"请至少选中一篇文章发送给患者", Toast.LENGTH_SHORT).show();
                }
            }
        });
        article_list = (XListView) findViewById(R.id.article_list);
        // Pull-to-refresh is always on. Load-more stays off until a reply delivers a full page of
        // 10.
        article_list.setPullRefreshEnable(true);
        article_list.setPullLoadEnable(false);
        article_list.setXListViewListener(this);
        article_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // the list's header row takes position 0
                ArticleInfo item = adapter.getItem(position-1);
                // Only rows that carry a red_url open the web view. Other rows show the
                // read_article_error toast.
                if (item.getRed_url() != null) {
                    Intent intent = new Intent(getCurrentActivity(),SimpleWebView.class);
                    SharedPreferences mPrefs = getSharedPreferences("education_doamin",
                            MODE_PRIVATE);
                    // Writes article_edit = false to the "education_doamin" preferences. commit()
                    // writes synchronously, so the value is stored before SimpleWebView starts.
                    mPrefs.edit()
                            .putBoolean("article_edit", false)
                            .commit();
                    intent.putExtra("article_info", item);
                    startActivity(intent);
                } else {
                    Toast.makeText(getCurrentActivity(),R.string.read_article_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter = new ArticleSelectAdapter(getCurrentActivity());
        article_list.setAdapter(adapter);
        // Starting at page 1 makes the first reply replace the adapter contents rather than append
        // to them.
        currentPage = 1;
        loadArticleList(true);
    }

    /**
     * show only toggles the HttpTask progress bar. The first load passes true, while refresh and
     * load-more pass false.
     */
    private void loadArticleList(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Both list indicators are stopped and the refresh time is stamped on every
                // completed reply, including replies that report failure.
                article_list.stopRefresh();
                article_list.stopLoadMore();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new java.util.Date());
                article_list.setRefreshTime(date);
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    // A success value of 0 is the only case that touches the rows. Any other value
                    // shows the server message and turns load-more off.
                    if (success == 0) {
                        JSONArrayPoxy data = jsonObject.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            List<ArticleInfo> list = gson.fromJson(data.toString(), new TypeToken<List<ArticleInfo>>() {}.getType());

                            // a full page of 10 means there may be more to load
                            if (list != null && list.size()>=10) {
                                // For example, a page with 10 rows enables load-more, while a page
                                // with 7 rows disables it.
                                article_list.setPullLoadEnable(true);
                            } else {
                                article_list.setPullLoadEnable(false);
                            }

                            if (list != null && (list.size() > 0 || currentPage == 1)) {
                                // Page 1 replaces the adapter contents and later pages append to
                                // them. An empty page 1 clears the old rows; an empty later page or
                                // a null list changes nothing.
                                if (currentPage == 1) {
                                    adapter.setData(list);
                                } else {
                                    adapter.addData(list);
                                }
                            }
                        } else {
                            // A reply with no data array keeps the current rows but stops further
                            // paging.
                            article_list.setPullLoadEnable(false);
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                        article_list.setPullLoadEnable(false);
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                article_list.stopRefresh();
                article_list.stopLoadMore();
                // Undoes the increment made in onLoadMore. For example, if loading page 3 fails,
                // currentPage drops back to 2 and the next load-more asks for page 3 again. A
                // failed page 1 stays at 1.
                if (currentPage > 1) {
                    currentPage--;
                }
                // Only error code 101 produces a toast. Other errors just stop the indicators.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int total, int progress) {
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // limit=10 matches the threshold of 10 that onEnd uses to decide whether load-more stays
        // enabled.
        httpSetting.setFunctionId("communities/can_recommand_list?direction=to_patient&page="+currentPage + "&limit=10");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the reply replace all rows and re-evaluate load-more from
        // scratch.
        currentPage = 1;
        loadArticleList(false);
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the request and is rolled back in onError if the
        // request fails. Only onRefresh sets it back to 1.
        currentPage++;
        loadArticleList(false);
    }
}
