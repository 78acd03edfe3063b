/*
 * Lists clinic bulletins in a pull-to-refresh XListView, paging them from a JSON service ten at a
 * time, and lets the doctor publish a new one or delete their own. Loads go through
 * loadBulletinData, whose onEnd either replaces the adapter's data on page 1 or appends later
 * pages, and turns load more on or off by how full the page is. currentPage is the shared paging
 * state: onRefresh resets it, onLoadMore advances it before the request, and onError rolls it
 * back. Deleting goes from item click to popup to confirm dialog to deleteSelfBulletin, which
 * removes the row from the adapter only after the server reports success.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.BulletinBoardAdapter;
import com.garlalin.doctor.bean.BulletinBoardInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BulletinBoardActivity extends BaseActivity implements
        XListView.IXListViewListener {

    private LinearLayout publish_bulletin;
    private RelativeLayout no_network_refresh;
    private TextView no_announcement;

    private XListView bulletin_list;
    /**
     * Holds only the most recent page parsed in onEnd, not the full list; onError checks it to
     * decide whether the offline banner may stay hidden.
     */
    List<BulletinBoardInfo> datas;
    private BulletinBoardAdapter bulletinBoardAdapter;
    /**
     * Adapter index of the last clicked row, one less than the list position.
     */
    private int index;
    /**
     * 1-based page number sent in the next request; it is also the only page whose response onEnd
     * accepts.
     */
    private int currentPage = 1;
    /**
     * Page size sent as the limit; a response with at least this many items enables load more.
     */
    private int limitSize = 10;

    public static final int PUBLISH_BULLETIN = 101;

    /**
     * Rebuilt by initPop on each qualifying click; the click handlers dismiss whichever instance
     * is current.
     */
    private PopupWindow pop = null;
    private LinearLayout ll_popup;

    private Button delete;
    private Button cancel;

    private View view;
    private TextView textView;
    private RelativeLayout parent;
    private LinearLayout publish_dynamic_case;
    private View parentView;

    @Override
    protected void setCurrentContentView() {
        // parentView is kept so the popup can be anchored to the root of this layout.
        parentView = getLayoutInflater().inflate(
                R.layout.activity_bulletin_board, null);
        setContentView(parentView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.bulletin_board);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        // The first load shows the progress bar; loads from pull gestures pass false and rely on
        // the list's own indicators.
        loadBulletinData(true);
    }

    private void initView() {
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        no_announcement = (TextView) findViewById(R.id.no_announcement);
        bulletin_list = (XListView) findViewById(R.id.bulletin_list);
        // Load more starts disabled and is enabled only once a page comes back full.
        bulletin_list.setPullLoadEnable(false);
        bulletin_list.setPullRefreshEnable(true);
        bulletin_list.setXListViewListener(this);

        publish_bulletin = (LinearLayout) findViewById(R.id.publish_bulletin);
        publish_bulletin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(),
                        NewBulletinActivity.class);
                startActivityForResult(intent, PUBLISH_BULLETIN);
            }
        });
        bulletinBoardAdapter = new BulletinBoardAdapter(getCurrentActivity());
        bulletin_list.setAdapter(bulletinBoardAdapter);

        bulletin_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one turns the list position into the adapter index, e.g. position 3
                // selects adapter item 2.
                index = position - 1;
                // Only bulletins whose doctor id matches the current user open the delete popup;
                // clicks on other rows do nothing.
                if (bulletinBoardAdapter.getItem(index).getDoctor_id() == getUser_id()) {
                    initPop(index);
                    ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(),
                            R.anim.activity_translate_in));
                    pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                }
            }
        });

        // Connectivity is checked only here at startup; when offline, tapping the banner retries
        // from page 1 with the progress bar, and a later successful load hides it.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage = 1;
                    loadBulletinData(true);
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    public void initPop(final int position) {
        // A new popup and layout are built per click, and position is captured by the delete
        // handler so it acts on the row that was clicked.
        pop = new PopupWindow(getCurrentActivity());
        view = getLayoutInflater().inflate(
                R.layout.item_popupwindows, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusable and outside-touchable lets a tap outside
        // the popup or the back key dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        parent = (RelativeLayout) view.findViewById(R.id.parent);
        textView = (TextView) view.findViewById(R.id.view_line);
        publish_dynamic_case = (LinearLayout) view
                .findViewById(R.id.publish_dynamic_case);
        delete = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
        cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        // The shared popup layout is reused with its separator line and extra option hidden and
        // the two buttons relabeled for delete and cancel.
        textView.setVisibility(View.GONE);
        publish_dynamic_case.setVisibility(View.GONE);
        delete.setText(R.string.delete);
        cancel.setText(R.string.cancel);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens first and the popup is dismissed after; the deletion
                // itself happens only from the dialog's OK button.
                showConfirmDialog(position);
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

        // Tapping the popup's outer container dismisses it the same way cancel does.
        parent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
    }

    private void showConfirmDialog(final int position) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        // show() is called before the window's content is replaced, since AlertDialog builds its
        // own content when first shown and would otherwise cover the custom layout.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);

        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除该公告？");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("删除该公告以后，患者们将无法看见该公告");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same adapter index on to the delete request, which uses it both for
                // the item id and for the later local removal.
                deleteSelfBulletin(position);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // let the dialog window take focus and show the soft keyboard
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void loadBulletinData(boolean show) {
        // The page is captured at request time so onEnd and onError can tell whether a newer
        // request has since changed currentPage.
        final int page = currentPage;
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A response can end either a refresh or a load more, so both indicators are
                // stopped. A response for a page that is no longer current is ignored.
                bulletin_list.stopLoadMore();
                if (page != currentPage) {
                    return;
                }
                bulletin_list.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                bulletin_list.setRefreshTime(date);
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    // A success value of 0 means the request worked; any other value shows the
                    // server's message instead.
                    int code = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (code == 0) {
                        no_network_refresh.setVisibility(View.GONE);
                        JSONArrayPoxy array = jsonObject.getJSONArrayOrNull("data");
                        if (array != null) {
                            Gson gson = new Gson();
                            datas = gson.fromJson(array.toString(),
                                    new TypeToken<List<BulletinBoardInfo>>() {
                                    }.getType());
                            if (datas != null && datas.size() > 0) {
                                setDisEmptyView();
                                // Page 1 replaces the adapter contents and later pages append,
                                // e.g. the third load more adds items 31 to 40 after the first 30.
                                if (currentPage == 1) {
                                    bulletinBoardAdapter.setData(datas);
                                } else {
                                    bulletinBoardAdapter.addData(datas);
                                }
                            } else if (currentPage == 1) {
                                bulletinBoardAdapter.setData(datas);
                                setEmptyView();
                            }
                            // With limitSize 10, a page of 10 items enables load more and a page
                            // of 7 disables it, since a short page is taken as the last one.
                            if (datas.size() >= limitSize) {
                                bulletin_list.setPullLoadEnable(true);
                            } else {
                                bulletin_list.setPullLoadEnable(false);
                            }
                        } else if (currentPage == 1) {
                            setEmptyView();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                bulletin_list.stopLoadMore();
                bulletin_list.stopRefresh();
                // A failed load more for the still-current page steps currentPage back, e.g. page
                // 3 failing sets it to 2 so the next pull retries page 3; page 1 is never
                // decremented.
                if (page > 1 && page == currentPage) {
                    currentPage = page - 1;
                }
                if (httpError != null) {
                    // Only error code 101 produces a toast; if an earlier page had items, the
                    // offline banner is kept hidden so the loaded list stays usable.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                        if (datas != null && datas.size() > 0) {
                            no_network_refresh.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onProgress(int current, int count) {

            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting setting = new HttpSetting();
        // The query is built from currentPage at call time, so callers set currentPage before
        // calling, as onRefresh and onLoadMore do.
        setting.setFunctionId("clinic_board_messages?page=" + currentPage + "&limit=" + limitSize);
        setting.setUrl("https://api.doctor-service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(setting);
    }

    private void deleteSelfBulletin(final int position) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int code = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (code == 0) {
                        Toast.makeText(getCurrentActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                        // The row is removed locally only after the server confirms, so the list
                        // is not reloaded.
                        bulletinBoardAdapter.deleteItem(position);
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int current, int count) {

            }
        };
        HttpSetting setting = new HttpSetting();
        setting.setUrl("https://api.doctor-service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        // The item id is read from the adapter row at position when the request is built.
        setting.setFunctionId("clinic_board_messages/"
                + bulletinBoardAdapter.getItem(position).getId());
        setting.setHttp_type(4);
        httpTask.executes(setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful publish triggers a reload; a cancelled publish leaves the list
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PUBLISH_BULLETIN:
                    onRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from page 1 without the progress bar, and scrolling to the top keeps
        // the replaced first page in view.
        currentPage = 1;
        loadBulletinData(false);
        bulletin_list.setSelection(0);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; onError steps it back if this page fails.
        currentPage = currentPage + 1;
        loadBulletinData(false);
    }

    private void setEmptyView() {
        // The list and the empty notice are shown one at a time; setDisEmptyView reverses this
        // when a non-empty page arrives.
        bulletin_list.setVisibility(View.GONE);
        no_announcement.setVisibility(View.VISIBLE);
    }

    private void setDisEmptyView() {
        bulletin_list.setVisibility(View.VISIBLE);
        no_announcement.setVisibility(View.GONE);
    }

}
