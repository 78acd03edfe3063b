/*
 * Lets the user pick a hospital from a paged list for a city and returns the chosen name to the
 * caller. The city starts from a fixed default and is then replaced by the device location, which
 * a background thread posts to myHandler, or by a region chosen in SelectDistrictActivity. Each
 * city change resets page, list and load-more state and calls getData with first; scrolling past
 * the end calls getData with second for the next page. These paths share page, list and the list
 * view's load flags, and the adapter is attached to the list view only when the first page's
 * response arrives.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.SelectDistrictActivity;
import com.garlalin.doctor.bean.AddressInfo;
import com.garlalin.doctor.bean.RegionInfo;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.impl.HospitalInfoActivityServerImpl;
import com.garlalin.doctor.tool.LocationUtils;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HospitalInfoActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Marks a fresh load for a new city: it sets the request's fresh flag and attaches the adapter
     * on success.
     */
    private final String first = "first";//表示第一次获取数据
    /**
     * Marks a load-more page, for which the already attached adapter is only notified.
     */
    private final String second = "second";//表示第二次加载数据
    private LinearLayout line_change_location;
    private XListView xlistview_hospital;
    private TextView tex_location;//显示定位城市
    /**
     * The page number. It starts at 1, goes up after each successful page, and goes back to 1
     * when the city changes.
     */
    private int page = 1;//页码
    private List<String> list;
    private ArrayAdapter<String> adapter;//数据源
    /**
     * City name sent with each request; location results have 市 removed before being stored.
     */
    private String city = "北京";//选中的城市
    private SimpleDateFormat sDateFormat;//显示更新时间


    @SuppressLint("HandlerLeak")
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message from LocationUtils carries an AddressInfo under the info key.
            AddressInfo adr = (AddressInfo) msg.getData().get("info");
            // 获取省名
            adr.getProvince_name();

            // The error is shown in place of the city only when no city name came back; if a name
            // is present the error is ignored.
            if (adr.getError() != null && (adr.getCity_name() == null || "".equals(adr.getCity_name().trim()))) {
                tex_location.setText(adr.getError());
            } else {
                // Resets paging and clears rows before the first fetch, so results for the
                // previous city are dropped.
                city = adr.getCity_name().replace("市", "");
                page = 1;
                list.clear();
                adapter.notifyDataSetInvalidated();
                xlistview_hospital.setPullLoadEnable(true);
                getData(HospitalInfoActivity.this.first);
                // 是否省份和城市重名。
                if (adr.getProvince_name().equals(adr.getCity_name())) {
                    // When province and city names match, only the city is shown with 市 stripped;
                    // otherwise 省 and 市 each become a space, so 广东省 and 广州市 give "广东  广州 ".
                    tex_location.setText(adr.getCity_name().replace("市", ""));
                } else {
                    // 刷新显示
                    // 城市显示"省 市" 形式
                    tex_location.setText(adr.getProvince_name().replace("省",
                            " ")
                            + " "
                            + adr.getCity_name().replace("市", " "));
                }
                super.handleMessage(msg);
            }
        }


    };

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.hospital_info_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.fill_in_hospital);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        tex_location = (TextView) findViewById(R.id.tex_location);
        line_change_location = (LinearLayout) findViewById(R.id.line_change_location);
        xlistview_hospital = (XListView) findViewById(R.id.xlistview_hospital);
        // 初始化数据源
        list = new ArrayList<String>();
        // 初始化数据源适配器
        adapter = new ArrayAdapter<String>(this,
                R.layout.hospital_list_item_layout, R.id.hospital_name, list);
        // Location lookup starts before the list listeners are set; its result arrives later
        // through myHandler.
        initLocation();

        // Pull to refresh stays off; only load-more at the bottom fetches data.
        xlistview_hospital.setPullRefreshEnable(false);
        xlistview_hospital.setPullLoadEnable(true);//设置加载更多
        xlistview_hospital.setXListViewListener(this);//设置加载更多也要监听
        xlistview_hospital.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Maps the clicked row to list index position - 1, so position 1 returns the first
                // hospital name.
                setBackResultIntent(list.get(position - 1));
            }
        });
        line_change_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HospitalInfoActivity.this,
                        SelectDistrictActivity.class);
                // 108 is the request code matched in onActivityResult for the region picker.
                startActivityForResult(intent, 108);
            }
        });
    }

    /**
     * 完成回退并传递值过去
     *
     * @param text 传递过去的内容
     */
    private void setBackResultIntent(String text) {
        // The chosen name goes back under hospital_name with RESULT_OK, and the activity closes.
        Intent intent = new Intent();
        intent.putExtra("hospital_name", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    // 初始化定位信息
    private void initLocation() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread; the handler delivers the result to handleMessage on
                // the thread that created it.
                LocationUtils.currentLocation(myHandler);
            }
        });
        thread.start();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {//在此处进行获取数据
        getData(second);
    }

    /**
     * 切换到指定城市的医院
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 108:
                    RegionInfo province = intent.getParcelableExtra("province");
                    // This local shadows the city field, so the field is set through this.city.
                    RegionInfo city = intent.getParcelableExtra("city");


                    province.getRegion_name();
                    // Region names are stored as returned, without the 市 stripping done for
                    // location results.
                    this.city = city.getRegion_name();
                    if (province.getRegion_name().equals(city.getRegion_name())) {
                        tex_location.setText(city.getRegion_name());
                    } else {

                        tex_location.setText(province.getRegion_name() + " " + city.getRegion_name());
                    }

                    //获取新城市数据


                    page = 1;
                    // Same reset as for a located city: page back to 1, load-more enabled and old
                    // rows cleared before the first fetch.
                    xlistview_hospital.setPullLoadEnable(true);
                    if (list != null)
                        list.clear();
                    if (adapter != null)
                        adapter.notifyDataSetInvalidated();
                    getData(first);


                    break;
                default:

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Accessor for the shared server object bound to the current activity.
     */
    private HospitalInfoActivityServerImpl getInstance() {
        return HospitalInfoActivityServerImpl.getInstance(getCurrentActivity());
    }

    /**
     * 从服务器获取数据
     */
    private void getData(final String times) {
        HospitalInfoActivityServerImpl.HospitalReq req = new HospitalInfoActivityServerImpl.HospitalReq();
        req.setCityName(city);
        req.setPage(page);
        // Only a first load asks for a fresh result; later pages leave the flag unset.
        if (first.equals(times)) {
            req.setFresh(true);
        }
        getInstance().getHospital(req, new BaseCall<List<String>>() {
            @Override
            public void success(List<String> resp) {
                // A page shorter than 10 means there are no more pages, so both pull actions are
                // turned off. For example, 10 results keep load-more on, while 3 results turn it
                // off.
                if (resp.size() < 10 || resp.isEmpty()) {
                    cancelLoad();
                    stopLoad();
                }
                // 先展示，然后再改变状态
                list.addAll(resp);
                // page advances after every success, even a short one; after the first page it
                // goes from 1 to 2.
                page++;
                if (first.equals(times)) {
                    // 第一次展示，set一次，以后只是刷新
                    xlistview_hospital.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                    stopLoad();
                }
            }

            @Override
            public void error(String resp) {
                // Only an empty error string shows the no-network toast; loading stops for every error.
                if ("".equals(resp)) {
                    showLongToast("没有网络");
                }
                stopLoad();

            }
        });
    }


    @SuppressLint("SimpleDateFormat")
    private void stopLoad() {
        // 停止加载更多事件
        xlistview_hospital.stopLoadMore();
        // Stops both load animations and stamps the list with the current time as its last update.
        xlistview_hospital.stopRefresh();
        if (sDateFormat == null) {
            // Built once and reused. HH is the 24-hour clock.
            sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        }
        String date = sDateFormat.format(new Date());
        xlistview_hospital.setRefreshTime(date);
    }

    private void cancelLoad() {
        // Turns off both pull actions once the last page has arrived; a city change turns
        // load-more back on.
        xlistview_hospital.setPullLoadEnable(false);
        xlistview_hospital.setPullRefreshEnable(false);
    }

    @Override
    protected void onDestroy() {
        // Drops any location message still queued so that handleMessage does not run after
        // destroy.
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
