/*
 * Shows the doctors the current user follows as a paged list. init sets the title and back button,
 * then initView connects the list view to this activity as its pull listener and starts the first
 * load. loadMyFollowData sends a request for currentPage, and its callbacks fill or extend the
 * adapter. onRefresh and onLoadMore change currentPage before calling it again, and the callbacks
 * roll the page back on failure so the next pull retries the same page.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.FriendListAdapter;
import com.garlalin.doctor.bean.FollowAndFansInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.MyXListView;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends BaseActivity implements MyXListView.IXListViewListener{

    private View parentView;
    private TextView friend_num;
    private MyXListView listview_fiend_list;

    private FriendListAdapter friendListAdapter;
    /**
     * 1-based page index shared by the request URL and the callbacks; page 1 replaces the adapter
     * contents and later pages append to them.
     */
    private int currentPage = 1;
    /**
     * Not sent to the server; it is only compared with the size of each returned page to decide
     * whether another page may exist.
     */
    private int pageSize = 10;

    @Override
    protected void setCurrentContentView(){
        parentView = getLayoutInflater().inflate(R.layout.activity_friend, null);
        setContentView(parentView);
    }
    @Override
    protected void init(Bundle savedInstanceState){
        setTitleText("好友");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });
        initView();
    }
    private void initView(){
        listview_fiend_list= (MyXListView) findViewById(R.id.listview_fiend_list);
        friend_num= (TextView) findViewById(R.id.friend_num);

        // Both pulls start off. Pull-to-refresh is switched on only after the first response with
        // success 0, and load-more only after a full page arrives.
        listview_fiend_list.setPullRefreshEnable(false);
        listview_fiend_list.setPullLoadEnable(false);
        listview_fiend_list.setXListViewListener(this);
        friendListAdapter = new FriendListAdapter(getCurrentActivity());
        listview_fiend_list.setAdapter(friendListAdapter);
        loadMyFollowData(true);
    }
    /**
     * is_show is passed to the task's progress bar setting. The first load passes true, and pulls
     * pass false because the list shows its own indicator.
     */
    private void loadMyFollowData(boolean is_show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()){
            @Override
            public void onStart(){
            }
            @Override
            public void onEnd(HttpResult result){
                // Both list indicators are stopped on every response, including a null result,
                // which otherwise changes nothing.
                listview_fiend_list.stopLoadMore();
                listview_fiend_list.stopRefresh();
                if (result != null && result.getJsonObject() != null){
                    JSONObjectProxy jsonObjectProxy = result.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // A success value of 0 marks a good response. Any other value shows the server
                    // message and undoes a load-more increment.
                    if (success == 0){
                        JSONArrayPoxy followArray = jsonObjectProxy.getJSONArrayOrNull("data");
                        if (followArray != null){
                            Gson gson = new Gson();
                            // 解析最主要的data内容
                            List<FollowAndFansInfo> followList = gson.fromJson(followArray.toString(), new TypeToken<List<FollowAndFansInfo>>() {

                            }.getType());
                            if (followList != null && followList.size() > 0) {
                                friend_num.setVisibility(View.GONE);
                                if (currentPage == 1){
                                    friendListAdapter.setData(followList);
                                } else {
                                    friendListAdapter.addData(followList);
                                }
                                // A full page means more may follow: with pageSize 10, a page of
                                // 10 items keeps load-more on, and a page of 7 turns it off.
                                if (followList.size() >= pageSize) {
                                    listview_fiend_list.setPullLoadEnable(true);
                                } else {
                                    listview_fiend_list.setPullLoadEnable(false);
                                }
                            }else {
                                // An empty first page clears the list; an empty later page leaves
                                // the items already shown as they are.
                                if (currentPage == 1){
                                    friendListAdapter.setData(new ArrayList<FollowAndFansInfo>());
                                }
                                listview_fiend_list.setPullLoadEnable(false);
                            }
                        }else {
                            listview_fiend_list.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
                        }
                        listview_fiend_list.setPullRefreshEnable(true);
                    }else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                        if (currentPage > 1) {
                            currentPage--;
                        }

                    }
                }
            }
            @Override
            public void onError(HttpError error){
                listview_fiend_list.stopLoadMore();
                listview_fiend_list.stopRefresh();
                // Undoes the increment made by onLoadMore so currentPage again names the last page
                // loaded; page 1 never drops below 1.
                if (currentPage > 1) {
                    currentPage--;
                }
                // Only error code 101 shows a message; any other error shows nothing.
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onProgress(int bytesWritten, int totalSize){
            }
        };
        httpTask.setShow_progressbar(is_show);
        HttpSetting setting = new HttpSetting();
        final  String FRIEND_LIST= "tweets/doctors/following";
        // The page number is appended to the function id as a query string, so page 2 gives
        // "tweets/doctors/following?page=2".
        setting.setFunctionId(FRIEND_LIST + "?page=" + currentPage);
        setting.setUrl("https://api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        setting.setCacheMode(ConstHttpProp.CACHE_MODE_ONLY_CACHE);
        httpTask.executes(setting);
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        loadMyFollowData(false);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request so the callbacks see the page being fetched.
        currentPage ++;
        loadMyFollowData(false);
    }
}
