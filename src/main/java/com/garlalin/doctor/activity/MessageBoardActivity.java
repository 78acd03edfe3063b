/*
 * Shows a doctor's message board as two pull-to-refresh lists, one for all messages and one for
 * unreplied ones, and lets the doctor reply to any message. The `filter` field decides which list
 * is shown, which page counter `loadData` sends, and which adapter the response fills. Each list's
 * refresh and load-more gestures change its own page counter, then call `loadData`. `rollbackPage`
 * undoes a page step when a request fails. Tapping a row opens a reply popup, and `submitReply`
 * posts the text and then updates the matching adapter from the returned message.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.LeaveMessageAdapter;
import com.garlalin.doctor.bean.LeaveMessage;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.MessageBoardDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.TalkPopWindow;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Each filter keeps its own list view, adapter and page counter, so switching filters leaves the
 * other list's loaded rows in memory.
 */
public class MessageBoardActivity extends BaseActivity {

    /**
     * Drop-down filter menu; it stays null until `initPop` runs, so the title button must not be
     * usable before then.
     */
    private PopupWindow pop = null;
    /**
     * Placeholder shown only when a first-page load returns no rows.
     */
    private TextView no_content;
    /**
     * Anchor view under which the filter menu drops down.
     */
    private TextView title_view;//上面的横线
    private XListView message_board_all;
    private XListView message_board_unreplay;
    private LeaveMessageAdapter adapter_all;
    private LeaveMessageAdapter adapter_unreplied;
    private TalkPopWindow talkPopWindow;

    /**
     * Page counters start at 1; page 1 means replace the adapter's rows, while higher pages
     * append.
     */
    private int page_all=1;
    private int	page_unreplied = 1;
    /**
     * Page size sent to the server; a full page of this size is what turns load-more on.
     */
    private int limit=10;
    /**
     * Only "all" and "init" are recognised by `loadData`, `setEmptyView` and `rollbackPage`; any
     * other value sends page 1 and ignores the response.
     */
    private String filter = "all";//init表示未回复，all表示全部

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_message_board);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.message_board);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setImageTitleBtnRight(R.drawable.filter_message, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // `pop` is built in `initPop` during `init`, which is why that call precedes any
                // chance to tap this button.
                pop.showAsDropDown(title_view);
            }
        });
        // Views and adapters must exist before `loadData`, because its callbacks touch both lists.
        initView();
        initPop();
        // The first load shows the progress bar; pull gestures later pass false because the list
        // draws its own indicator.
        loadData(true);
        initController();

    }

    private void initView(){

        no_content = (TextView) findViewById(R.id.no_content);
        title_view = (TextView) findViewById(R.id.title).findViewById(R.id.title_view_line);
        message_board_all = (XListView) findViewById(R.id.message_board_all);
        message_board_unreplay = (XListView) findViewById(R.id.message_board_unread);
        adapter_all = new LeaveMessageAdapter(getCurrentActivity());
        adapter_unreplied = new LeaveMessageAdapter(getCurrentActivity());
        // Load-more starts off and is enabled only after a page comes back full.
        message_board_all.setPullLoadEnable(false);
        message_board_all.setPullRefreshEnable(true);
        message_board_all.setAdapter(adapter_all);
        message_board_all.setRefreshTime(formatDate());
        message_board_all.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh restarts from page 1, so the response replaces the adapter's rows
                // instead of appending.
                page_all = 1;
                loadData(false);
            }

            @Override
            public void onLoadMore() {
                // The counter is raised before the request, and `rollbackPage` lowers it again if
                // the request fails.
                page_all++;
                loadData(false);
            }
        });

        message_board_unreplay.setPullLoadEnable(false);
        message_board_unreplay.setPullRefreshEnable(true);
        message_board_unreplay.setAdapter(adapter_unreplied);
        message_board_unreplay.setRefreshTime(formatDate());
        message_board_unreplay.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                page_unreplied = 1;
                loadData(false);
            }


            @Override
            public void onLoadMore() {
                page_unreplied++;
                loadData(false);
            }
        });


    }
    /**
     * 清除提醒数字
     * */
    private void cancelUnRead(){
        // Clears this user's stored unread message ids and unread count, keyed by user id, and
        // deletes the user's last-message record, so the badge number goes away.
        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putString("unread_board_message_id_" + getCurrentActivity().getUser_id(), "").commit();
        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putInt("board_message_" + getCurrentActivity().getUser_id(), 0).commit();
        MessageBoardDBHelper.deleteLastMessage(getCurrentActivity(), getCurrentActivity().getUser_id());
    }

    /**
     * Both listeners build a new reply popup per tap and keep it in the shared `talkPopWindow`
     * field, so the layout callback always acts on the latest popup.
     */
    private void initController(){

        message_board_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter index is one less than the clicked list position, so the row at
                // position 1 maps to item 0.
                final LeaveMessage item = adapter_all.getItem(position - 1);
                final View v = view;
                talkPopWindow = new TalkPopWindow(
                        getCurrentActivity(), "回复" + item.getNickname() + ":",new TalkPopWindow.OnSendMessage(){

                    @Override
                    public void onPopFinishedDelay(int suggestDuration,
                                                   int window_height) {

                    }

                    @Override
                    public void onSendMessage(String content) {
                        // Status 0 tells `submitReply` to refresh this message in place in the
                        // all-messages list.
                        submitReply(true,item.getId(), content, 0);
                    }

                    @Override
                    public void onRefreshlayout(int suggestDuration) {
                        talkPopWindow.calculateExternalOffset(message_board_all,
                                v,suggestDuration, 0);

                    }

                });
                talkPopWindow.pop();
            }
        });

        message_board_unreplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final LeaveMessage item = adapter_unreplied.getItem(position - 1);
                final View v = view;
                talkPopWindow = new TalkPopWindow(
                        getCurrentActivity(), "回复" + item.getNickname() + ":",new TalkPopWindow.OnSendMessage(){

                    @Override
                    public void onPopFinishedDelay(int suggestDuration,
                                                   int window_height) {

                    }

                    @Override
                    public void onSendMessage(String content) {
                        // Status 1 tells `submitReply` to remove the message from the unreplied
                        // list once the reply succeeds.
                        submitReply(true,item.getId(), content, 1);
                    }

                    @Override
                    public void onRefreshlayout(int suggestDuration) {
                        talkPopWindow.calculateExternalOffset(message_board_unreplay,
                                v,suggestDuration, 0);

                    }

                });
                talkPopWindow.pop();
            }
        });
    }

    /**
     * Builds the "last refreshed" label as month, day, hour and minute in the device's default
     * time zone.
     */
    private String formatDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        return dateFormat.format(new Date());
    }

    /**
     * Requests one page for the current filter; `isShow` only controls the task's progress bar.
     */
    private void loadData(boolean isShow){

        HttpTask httpTask = new HttpTask(this) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Both lists stop their indicators whatever the filter, since either one may have
                // started the request.
                message_board_all.stopRefresh();
                message_board_all.stopLoadMore();
                message_board_unreplay.stopRefresh();
                message_board_unreplay.stopLoadMore();
                if(httpResult != null && httpResult.getJsonObject() != null){
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // A `success` value of 0 means the call worked; any other value counts as
                    // failure and its `message` is shown.
                    if(success == 0){
                        JSONArrayPoxy arrayPoxy = jsonObjectProxy.getJSONArrayOrNull("data");
                        // If a successful response has no `data` array, the lists and counters are
                        // left unchanged.
                        if(arrayPoxy != null){
                            Gson gson = new Gson();
                            List<LeaveMessage> datas = gson.fromJson(arrayPoxy.toString(),new TypeToken<List<LeaveMessage>>(){}.getType());
                            if(datas != null && datas.size() > 0){
                                //有数据
                                no_content.setVisibility(View.GONE);
                                if("init".equals(filter)){
                                    if(page_unreplied == 1){
                                        adapter_unreplied.setData(datas);
                                        // Clears the unread badge only after a first page loads
                                        // successfully.
                                        cancelUnRead();
                                    }else{
                                        adapter_unreplied.addData(datas);
                                    }
                                    // A full page suggests more may exist; with limit 10, 10 rows
                                    // enable load-more and 7 rows disable it.
                                    if(datas.size() >= limit){
                                        message_board_unreplay.setPullLoadEnable(true);
                                    }else{
                                        message_board_unreplay.setPullLoadEnable(false);
                                    }
                                    // Visibility is set again here so the list matching the filter
                                    // is shown even if the menu handler already set it.
                                    message_board_unreplay.setVisibility(View.VISIBLE);
                                    message_board_all.setVisibility(View.GONE);
                                }else if("all".equals(filter)){
                                    if(page_all == 1){
                                        adapter_all.setData(datas);
                                        cancelUnRead();
                                    }else{
                                        adapter_all.addData(datas);
                                    }
                                    if(datas.size() >= limit){
                                        message_board_all.setPullLoadEnable(true);
                                    }else{
                                        message_board_all.setPullLoadEnable(false);
                                    }
                                    message_board_all.setVisibility(View.VISIBLE);
                                    message_board_unreplay.setVisibility(View.GONE);

                                }
                            }else{
                                // An empty page clears the list only on page 1; on later pages the
                                // loaded rows stay as they are.
                                setEmptyView();
                            }
                        }
                    }else{
                        // Failure undoes the page step so the next load-more asks for the same
                        // page again.
                        rollbackPage();
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                message_board_all.stopRefresh();
                message_board_all.stopLoadMore();
                message_board_unreplay.stopRefresh();
                message_board_unreplay.stopLoadMore();
                // Every error rolls back the page, but a toast appears only for error code 101.
                rollbackPage();
                if(httpError != null){
                    if(httpError.getErrorCode() == 101){
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onProgress(int i, int j) {

            }
        };
        httpTask.setShow_progressbar(isShow);
        HttpSetting httpSetting = new HttpSetting();
        // Falls back to page 1 when `filter` matches neither known value.
        int page = 1;
        if("all".equals(filter)){
            page = page_all;
        }else if("init".equals(filter)){
            page = page_unreplied;
        }

        // Paging and the filter go in the query string of the function id; the base address is set
        // on the next line.
        httpSetting.setFunctionId(String.format("board_messages?page=%d&limit=%d&filter=%s", page,limit,filter));
        httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(1);
        httpTask.executes(httpSetting);

    }

    /**
     * Acts only on page 1, where it empties the adapter, shows the placeholder and turns load-more
     * off.
     */
    private void setEmptyView(){
        if("init".equals(filter)){
            if(page_unreplied == 1){
                adapter_unreplied.setData(new ArrayList<LeaveMessage>());
                no_content.setVisibility(View.VISIBLE);
                message_board_unreplay.setPullLoadEnable(false);
            }
        }else if("all".equals(filter)){
            if(page_all == 1){
                adapter_all.setData(new ArrayList<LeaveMessage>());
                no_content.setVisibility(View.VISIBLE);
                message_board_all.setPullLoadEnable(false);
            }
        }

    }

    /**
     * Lowers only the counter of the current filter and never below 1; for example, a failed load
     * of page 3 puts `page_all` back to 2.
     */
    private void rollbackPage(){
        if("all".equals(filter) && page_all > 1){
            page_all--;
        }else if("init".equals(filter) && page_unreplied > 1){
            page_unreplied--;
        }
    }
    /**
     * Builds the full-screen filter menu once; its two rows switch the filter and reload from page
     * 1.
     */
    public void initPop(){

        pop = new PopupWindow(getCurrentActivity());
        View view = getCurrentActivity().getLayoutInflater().inflate(R.layout.item_popupwindows_two, null);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.MATCH_PARENT);
        // Giving the popup a background is what lets outside touches and the back key dismiss it
        // on older Android versions, together with focusable and outside-touchable.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        // The root layout fills the screen, so tapping anywhere outside the two option rows
        // reaches its listener and closes the menu.
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
        RelativeLayout all_message =(RelativeLayout) view.findViewById(R.id.all_message_layout);
        RelativeLayout unreply_message = (RelativeLayout) view.findViewById(R.id.un_reply_message_layout);
        // These images act as check marks showing which filter is active; each option shows its
        // own and hides the other.
        final ImageView all_message_img = (ImageView) view.findViewById(R.id.all_message_img);
        final ImageView unreply_message_img = (ImageView) view.findViewById(R.id.unreply_message_img);

        all_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                message_board_all.setVisibility(View.VISIBLE);
                message_board_unreplay.setVisibility(View.GONE);
                all_message_img.setVisibility(View.VISIBLE);
                unreply_message_img.setVisibility(View.GONE);
                pop.dismiss();
                // The filter is set before `loadData` because `loadData` reads it to choose the
                // page counter and the query value.
                filter = "all";
                // Resetting to page 1 makes the reload replace that list's rows rather than append
                // to them.
                page_all = 1;
                loadData(true);
            }
        });

        unreply_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                message_board_all.setVisibility(View.GONE);
                message_board_unreplay.setVisibility(View.VISIBLE);
                all_message_img.setVisibility(View.GONE);
                unreply_message_img.setVisibility(View.VISIBLE);
                pop.dismiss();
                // The value "init" is what the server query and this class's branches treat as the
                // unreplied filter.
                filter = "init";
                page_unreplied = 1;
                loadData(true);
            }
        });
        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });

    }

    /**
     * Posts a reply to one message; `status` names the list that was tapped (0 all, 1 unreplied)
     * so the returned message can update that list.
     */
    private void submitReply(boolean isShow, int comment_id, String edit_reply, final int status) {

        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if(httpResult != null && httpResult.getJsonObject() != null){
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // On success the server returns the updated message, which is parsed with Gson
                    // into the same bean type the lists use.
                    if(success == 0){
                        JSONObjectProxy objectProxy= jsonObjectProxy.getJSONObjectOrNull("data");
                        if(objectProxy != null){
                            Gson gson = new Gson();
                            LeaveMessage data = gson.fromJson(objectProxy.toString(),new TypeToken<LeaveMessage>(){}.getType());
                            if(status == 1){
                                //回复未回复留言之后
                                adapter_unreplied.deleteItem(data);
                            }else if(status == 0){
                                // 回复全部留言之后
                                adapter_all.refleshItem(data);
                            }

                        }
                    }else{
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Failed replies leave both lists unchanged, and only error code 101 is reported
                // to the user.
                if(httpError != null){
                    if(httpError.getErrorCode() == 101){
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int i, int j) {

            }
        };
        httpTask.setShow_progressbar(isShow);
        HttpSetting httpSetting = new HttpSetting();
        // The message id goes into the path, and the reply text goes into the JSON body under
        // "comment".
        httpSetting.setFunctionId("board_messages/" + comment_id +"/reply");
        httpSetting.setUrl("https://work.clinic.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        JSONObject obj = new JSONObject();
        // If building the body throws, the exception is only printed and the request is still sent
        // with whatever the object holds.
        try {
            obj.put("comment", edit_reply);
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpSetting.setJsonParams(obj.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
}
