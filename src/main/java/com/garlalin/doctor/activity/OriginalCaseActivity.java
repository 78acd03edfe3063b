/*
 * Lets the user compose a case with a required title and four sections (main_tell,
 * physical_examine, diagnosis, follow_visit), then publish it as one JSON request. Tapping any
 * part of a section fills the static Bimp.tempSelectBitmap with that section's images and opens
 * DiseaseCaseSaveActivity for a result. onActivityResult copies the returned text, sub id and the
 * shared image list back into that section's own fields, and checkCaseDescribe then redraws every
 * section. Because Bimp.tempSelectBitmap is shared, it is cleared before each hand-off and on
 * cancel, back and successful publish, so images from one section or draft do not leak into
 * another. Publishing runs only after check() passes, and sends the sub ids collected in
 * putOriginalCase.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ImageItem;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.Bimp;
import com.garlalin.doctor.tool.BitmapCache;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the twelve section views (four buttons, four texts, four layouts)
 * share the single onClick handler below.
 */
public class OriginalCaseActivity extends BaseActivity implements
        OnClickListener {

    private LinearLayout main_tell_layout, physical_examine_layout,
            diagnosis_layout, follow_visit_layout;
    private TextView main_tell_btn, physical_examine_btn, diagnosis_btn,
            follow_visit_btn, main_tell_text, physical_examine_text,
            diagnosis_text, follow_visit_text, main_tell_pic_num,
            physical_examine_pic_num, diagnosis_pic_num, follow_visit_pic_num;
    private EditText case_title;
    private MyGridView main_tell_image, physical_examine_image,
            diagnosis_image, follow_visit_image;
    /**
     * Each section keeps its committed images in its own list. The list object is never replaced,
     * only cleared and refilled in place, so an adapter built on it sees the changes after
     * update().
     */
    private List<ImageItem> main_tell_image_list = new ArrayList<ImageItem>();
    private List<ImageItem> physical_examine_image_list = new ArrayList<ImageItem>();
    private List<ImageItem> diagnosis_image_list = new ArrayList<ImageItem>();
    private List<ImageItem> follow_visit_image_list = new ArrayList<ImageItem>();
    /**
     * One adapter per section, rebuilt by checkCaseDescribe whenever its list is non-empty. The
     * old one is kept so it can be told to refresh once its list becomes empty.
     */
    private MainTellAdapter main_tell_adapter, physical_examine_adapter,
            diagnosis_adapter, follow_visit_adapter;

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. They are
     * separate from the sub_type extras 1 to 4 that are sent to the editor.
     */
    private final static int MAIN_TELL = 2;
    private final static int PHYSICAL_EXAMINE = 3;
    private final static int DIAGNOSIS = 4;
    private final static int FOLLOW_VISIT = 5;
    /**
     * Sub ids returned by the editor in "case_sub_id". They stay 0 until that section has been
     * saved once, and putOriginalCase sends them as the case's parts.
     */
    private int main_tell_id, physical_examine_id, diagnosis_id, follow_visit_id;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_original_case);
    }

    /**
     * The left title button only asks for confirmation before leaving. The right one publishes,
     * but only when check() accepts the title and main_tell text.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.original_case);
        setTitleLeftBtn(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });
        setTitleBtnRight(R.string.publish, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    putOriginalCase();
                }
            }
        });

        initView();
    }

    private void initView() {
        main_tell_btn = (TextView) findViewById(R.id.main_tell_btn);
        physical_examine_btn = (TextView) findViewById(R.id.physical_examine_btn);
        diagnosis_btn = (TextView) findViewById(R.id.diagnosis_btn);
        follow_visit_btn = (TextView) findViewById(R.id.follow_visit_btn);

        case_title = (EditText) findViewById(R.id.case_title);
        main_tell_text = (TextView) findViewById(R.id.main_tell_text);
        physical_examine_text = (TextView) findViewById(R.id.physical_examine_text);
        diagnosis_text = (TextView) findViewById(R.id.diagnosis_text);
        follow_visit_text = (TextView) findViewById(R.id.follow_visit_text);

        main_tell_image = (MyGridView) findViewById(R.id.main_tell_image);
        physical_examine_image = (MyGridView) findViewById(R.id.physical_examine_image);
        diagnosis_image = (MyGridView) findViewById(R.id.diagnosis_image);
        follow_visit_image = (MyGridView) findViewById(R.id.follow_visit_image);

        main_tell_pic_num = (TextView) findViewById(R.id.main_tell_pic_num);
        physical_examine_pic_num = (TextView) findViewById(R.id.physical_examine_pic_num);
        diagnosis_pic_num = (TextView) findViewById(R.id.diagnosis_pic_num);
        follow_visit_pic_num = (TextView) findViewById(R.id.follow_visit_pic_num);

        main_tell_layout = (LinearLayout) findViewById(R.id.main_tell_layout);
        physical_examine_layout = (LinearLayout) findViewById(R.id.physical_examine_layout);
        diagnosis_layout = (LinearLayout) findViewById(R.id.diagnosis_layout);
        follow_visit_layout = (LinearLayout) findViewById(R.id.follow_visit_layout);

        main_tell_btn.setOnClickListener(this);
        physical_examine_btn.setOnClickListener(this);
        diagnosis_btn.setOnClickListener(this);
        follow_visit_btn.setOnClickListener(this);

        main_tell_text.setOnClickListener(this);
        physical_examine_text.setOnClickListener(this);
        diagnosis_text.setOnClickListener(this);
        follow_visit_text.setOnClickListener(this);

        main_tell_layout.setOnClickListener(this);
        physical_examine_layout.setOnClickListener(this);
        diagnosis_layout.setOnClickListener(this);
        follow_visit_layout.setOnClickListener(this);

        // At this point every image list is empty, so this call hides each grid and its picture
        // counter.
        checkCaseDescribe();
    }

    /**
     * Redraws the four sections with the same steps. Non-empty trimmed text hides the section's
     * button and shows the text; nothing here ever shows the button again. A non-empty image list
     * gets a fresh adapter and a counter. An empty list hides the grid and the counter.
     */
    private void checkCaseDescribe() {
        String main_tell_content = main_tell_text.getText().toString().trim();
        String physical_examine_content = physical_examine_text.getText()
                .toString().trim();
        String diagnosis_content = diagnosis_text.getText().toString().trim();
        String follow_visit_content = follow_visit_text.getText().toString()
                .trim();

        if (!StringUtils.isEmpty(main_tell_content)) {
            main_tell_btn.setVisibility(View.GONE);
            main_tell_text.setVisibility(View.VISIBLE);
        }
        if (main_tell_image_list.size() > 0) {
            main_tell_image.setVisibility(View.VISIBLE);
            main_tell_adapter = new MainTellAdapter(OriginalCaseActivity.this,
                    main_tell_image_list);
            main_tell_image.setAdapter(main_tell_adapter);
            // The adapter shows at most three thumbnails, so the counter appears only when some
            // images are hidden. For example, 5 images show 3 thumbnails and the text "5P", while
            // 3 images show no counter.
            if (main_tell_image_list.size() > 3) {
                main_tell_pic_num.setVisibility(View.VISIBLE);
                main_tell_pic_num.setText(main_tell_image_list.size() + "P");
            } else {
                main_tell_pic_num.setVisibility(View.GONE);
            }

            main_tell_image.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Clearing first leaves only this section's images in the shared list. The
                    // grid's position then indexes the same list, because the grid shows that
                    // list's first three items.
                    deleteTempImage();
                    Bimp.tempSelectBitmap.addAll(main_tell_image_list);
                    watchBigCasePic(position);

                }

            });
        } else {
            // The lists are cleared in place, so the previous adapter still holds this now-empty
            // list. update() makes its count drop to 0.
            main_tell_image.setVisibility(View.GONE);
            main_tell_pic_num.setVisibility(View.GONE);
            if (main_tell_adapter != null) {
                main_tell_adapter.update();
            }
        }

        if (!StringUtils.isEmpty(physical_examine_content)) {
            physical_examine_btn.setVisibility(View.GONE);
            physical_examine_text.setVisibility(View.VISIBLE);
        }
        // Same steps as the main_tell section. The click listener captures
        // physical_examine_image_list, so the gallery opens on this section's images.
        if (physical_examine_image_list.size() > 0) {
            physical_examine_image.setVisibility(View.VISIBLE);
            physical_examine_adapter = new MainTellAdapter(
                    OriginalCaseActivity.this, physical_examine_image_list);
            physical_examine_image.setAdapter(physical_examine_adapter);
            if (physical_examine_image_list.size() > 3) {
                physical_examine_pic_num.setVisibility(View.VISIBLE);
                physical_examine_pic_num.setText(physical_examine_image_list
                        .size() + "P");
            } else {
                physical_examine_pic_num.setVisibility(View.GONE);
            }

            physical_examine_image
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            deleteTempImage();
                            Bimp.tempSelectBitmap
                                    .addAll(physical_examine_image_list);
                            watchBigCasePic(position);

                        }

                    });
        } else {
            physical_examine_image.setVisibility(View.GONE);
            physical_examine_pic_num.setVisibility(View.GONE);
            if (physical_examine_adapter != null) {
                physical_examine_adapter.update();
            }
        }

        if (!StringUtils.isEmpty(diagnosis_content)) {
            diagnosis_btn.setVisibility(View.GONE);
            diagnosis_text.setVisibility(View.VISIBLE);
        }
        // Same steps for diagnosis, with the listener bound to diagnosis_image_list.
        if (diagnosis_image_list.size() > 0) {
            diagnosis_image.setVisibility(View.VISIBLE);
            diagnosis_adapter = new MainTellAdapter(OriginalCaseActivity.this,
                    diagnosis_image_list);
            diagnosis_image.setAdapter(diagnosis_adapter);
            if (diagnosis_image_list.size() > 3) {
                diagnosis_pic_num.setVisibility(View.VISIBLE);
                diagnosis_pic_num.setText(diagnosis_image_list.size() + "P");
            } else {
                diagnosis_pic_num.setVisibility(View.GONE);
            }

            diagnosis_image.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    deleteTempImage();
                    Bimp.tempSelectBitmap.addAll(diagnosis_image_list);
                    watchBigCasePic(position);

                }

            });
        } else {
            diagnosis_image.setVisibility(View.GONE);
            diagnosis_pic_num.setVisibility(View.GONE);
            if (diagnosis_adapter != null) {
                diagnosis_adapter.update();
            }
        }

        if (!StringUtils.isEmpty(follow_visit_content)) {
            follow_visit_btn.setVisibility(View.GONE);
            follow_visit_text.setVisibility(View.VISIBLE);
        }
        // Same steps for follow_visit, with the listener bound to follow_visit_image_list.
        if (follow_visit_image_list.size() > 0) {
            follow_visit_image.setVisibility(View.VISIBLE);
            follow_visit_adapter = new MainTellAdapter(
                    OriginalCaseActivity.this, follow_visit_image_list);
            follow_visit_image.setAdapter(follow_visit_adapter);
            if (follow_visit_image_list.size() > 3) {
                follow_visit_pic_num.setVisibility(View.VISIBLE);
                follow_visit_pic_num.setText(follow_visit_image_list.size()
                        + "P");
            } else {
                follow_visit_pic_num.setVisibility(View.GONE);
            }

            follow_visit_image
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            deleteTempImage();
                            Bimp.tempSelectBitmap.addAll(follow_visit_image_list);
                            watchBigCasePic(position);

                        }

                    });
        } else {
            follow_visit_image.setVisibility(View.GONE);
            follow_visit_pic_num.setVisibility(View.GONE);
            if (follow_visit_adapter != null) {
                follow_visit_adapter.update();
            }
        }
    }

    /**
     * Every caller fills Bimp.tempSelectBitmap just before this call, so "location" is an index
     * into that list. "isDelete" is false because the images are only being viewed here.
     */
    private void watchBigCasePic(int position) {
        Intent intent = new Intent(getCurrentActivity(), GalleryActivity.class);
        intent.putExtra("location", position);
        intent.putExtra("isDelete", false);
        startActivity(intent);
    }

    /***
     * 检测发表内容是否完成
     * 
     * @return
     */
    private boolean check() {
        // Only the title and the main_tell text are required; the other three sections are
        // optional. When both are empty, only the title message is shown, because the title is
        // checked first.
        boolean isFlg = false;
        String main_tell_content = main_tell_text.getText().toString().trim();
        String case_title_content = case_title.getText().toString().trim();

        if (StringUtils.isEmpty(case_title_content)) {
            Toast.makeText(OriginalCaseActivity.this, "请输入病例标题",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (StringUtils.isEmpty(main_tell_content)) {
                Toast.makeText(OriginalCaseActivity.this, "请输入主诉病史",
                        Toast.LENGTH_SHORT).show();
            } else {
                isFlg = true;
            }
        }
        return isFlg;
    }

    /**
     * The dialog is shown before its window content is replaced. AlertDialog builds its own view
     * on first show, so this order keeps the custom dialog_layout from being overwritten.
     */
    private void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("退出确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否退出此次病例发表？");

        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        // Confirming clears the shared images before finishing, so the next screen that uses
        // Bimp.tempSelectBitmap does not inherit this draft's unsaved images.
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteTempImage();
                dlg.dismiss();
                finish();

            }
        });
        // 关闭alert对话框架
        cancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();

            }
        });

        // 解决AlertDialog里的EditText无法弹出软键盘的问题
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * The intent is built before the switch and used only by the section cases. Each case seeds
     * the shared list with that section's images. It passes the section's title, current text, a
     * sub_type from 1 to 4, and the last returned sub id, so the editor can continue from the
     * saved part. The request code picks the branch in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(OriginalCaseActivity.this,
                DiseaseCaseSaveActivity.class);
        switch (v.getId()) {
        case R.id.main_tell_layout:
        case R.id.main_tell_text:
        case R.id.main_tell_btn:
             deleteTempImage();
             Bimp.tempSelectBitmap.addAll(main_tell_image_list);
             intent.putExtra("case_title", "主诉病史");
             intent.putExtra("content", main_tell_text.getText().toString().trim());
             intent.putExtra("sub_type", 1);
             intent.putExtra("case_sub_id", main_tell_id);
             startActivityForResult(intent, MAIN_TELL);
            break;
        case R.id.physical_examine_layout:
        case R.id.physical_examine_text:
        case R.id.physical_examine_btn:
            deleteTempImage();
             Bimp.tempSelectBitmap.addAll(physical_examine_image_list);
             intent.putExtra("case_title", "查体辅查");
             intent.putExtra("content", physical_examine_text.getText().toString().trim());
             intent.putExtra("sub_type", 2);
             intent.putExtra("case_sub_id", physical_examine_id);
             startActivityForResult(intent, PHYSICAL_EXAMINE);
            break;
        case R.id.diagnosis_layout:
        case R.id.diagnosis_text:
        case R.id.diagnosis_btn:
            deleteTempImage();
            Bimp.tempSelectBitmap.addAll(diagnosis_image_list);
            intent.putExtra("case_title", "诊断治疗");
            intent.putExtra("content",diagnosis_text.getText().toString().trim());
            intent.putExtra("sub_type", 3);
            intent.putExtra("case_sub_id", diagnosis_id);
            startActivityForResult(intent, DIAGNOSIS);
            break;
        case R.id.follow_visit_layout:
        case R.id.follow_visit_text:
        case R.id.follow_visit_btn:
            deleteTempImage();
            Bimp.tempSelectBitmap.addAll(follow_visit_image_list);
            intent.putExtra("case_title", "随访讨论");
            intent.putExtra("content", follow_visit_text.getText().toString() .trim());
            intent.putExtra("sub_type", 4);
            intent.putExtra("case_sub_id", follow_visit_id);
            startActivityForResult(intent, FOLLOW_VISIT);
            break;

        default:
            break;
        }
    }

    /**
     * Only RESULT_OK changes state, and it needs the returned Intent to carry "case_content" and
     * optionally "case_sub_id", which defaults to 0. On any other result the sections keep their
     * values, but checkCaseDescribe still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String content = data.getStringExtra("case_content");
            int case_sub_id = data.getIntExtra("case_sub_id", 0);
            switch (requestCode) {
            case MAIN_TELL:
                main_tell_text.setText(content);
                main_tell_id = case_sub_id;
                // The shared list's items are copied into the section's own list instead of
                // assigning the reference. A later deleteTempImage() then empties only the shared
                // list and not this section.
                main_tell_image_list.clear();
                main_tell_image_list.addAll(Bimp.tempSelectBitmap);
                break;
            case PHYSICAL_EXAMINE:
                physical_examine_text.setText(content);
                physical_examine_id = case_sub_id;
                physical_examine_image_list.clear();
                physical_examine_image_list.addAll(Bimp.tempSelectBitmap);
                break;
            case DIAGNOSIS:
                diagnosis_text.setText(content);
                diagnosis_id = case_sub_id;
                diagnosis_image_list.clear();
                diagnosis_image_list.addAll(Bimp.tempSelectBitmap);
                break;
            case FOLLOW_VISIT:
                follow_visit_text.setText(content);
                follow_visit_id = case_sub_id;
                follow_visit_image_list.clear();
                follow_visit_image_list.addAll(Bimp.tempSelectBitmap);
                break;

            default:
                break;
            }
        }
        // Runs for every result so each grid, counter and button matches the current lists and
        // texts.
        checkCaseDescribe();
    }

    /***
     * 清空临时选择的图片
     */
    private void deleteTempImage() {
        Bimp.tempSelectBitmap.clear();

    }

    /**
     * Back clears the shared images and then leaves through the default handling, without the
     * confirmation dialog that the cancel button shows.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            deleteTempImage();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves all four grids. Each instance holds the section list it was given, so its contents
     * track that list's in-place changes.
     */
    public class MainTellAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private BitmapCache cache;
        private List<ImageItem> image_list;

        public MainTellAdapter(Context c, List<ImageItem> imageItems) {
            cache = new BitmapCache(c);
            inflater = LayoutInflater.from(c);
            image_list = imageItems;
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Caps the grid at three cells: 5 images give 3, 2 give 2, an empty list gives 0.
            return (image_list.size() > 3) ? 3 : image_list.size();
        }

        /**
         * Items are not looked up through the adapter. The click listeners index the section list
         * directly by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the row view through its ViewHolder tag. The ImageView's own tag is set to the
         * thumbnail path when there is one, otherwise to the full image path. BitmapCache gets
         * both paths and the orientation to load the picture.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.case_grid_image_item, null);
                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageItem item = image_list.get(position);
            if (item.thumbnailPath != null) {
                holder.img.setTag(item.thumbnailPath);
            } else if (item.imagePath != null) {
                holder.img.setTag(item.imagePath);
            }
            cache.displayBmp(holder.img, item.thumbnailPath, item.imagePath,
                    item.orientation);
            return convertView;
        }

        public class ViewHolder {
            public ImageView img;
        }

    }

    /***
     * 发表原创病例
     */
    public void putOriginalCase() {
        // Builds a body of the form {"content": title, "sub_tweets": [ids]}. The main_tell id
        // always goes first, and the other ids follow in section order only when that section's
        // text is non-empty. For example, main_tell id 12, diagnosis id 30 with text, and the
        // other sections empty give [12, 30].
        JSONObject putOriginalCase = new JSONObject();
        try {
            putOriginalCase
                    .put("content", case_title.getText().toString().trim());

            List<Integer> subtypeList = new ArrayList<Integer>();
            subtypeList.add(main_tell_id);

            if (!StringUtils.isEmpty(physical_examine_text.getText()
                    .toString().trim())) {
                subtypeList.add(physical_examine_id);
            }
            if (!StringUtils.isEmpty(diagnosis_text.getText().toString().trim())) {
                subtypeList.add(diagnosis_id);
            }
            if (!StringUtils.isEmpty(follow_visit_text.getText().toString()
                    .trim())) {
                subtypeList.add(follow_visit_id);
            }
            JSONArray jsonArray = new JSONArray(subtypeList);

            putOriginalCase.put("sub_tweets", jsonArray);

        } catch (JSONException e) {
            // A JSONException is only printed. The request below is still sent with whatever
            // fields were put before it.
            e.printStackTrace();
        }

        // The request runs asynchronously. Its result arrives in onEnd and network failures arrive
        // in onError, with nothing done on start or progress.
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    if (jsonObjectProxy != null) {
                        int success = jsonObjectProxy.getIntOrNull("success");
                        String message = jsonObjectProxy
                                .getStringOrNull("message");

                        // A "success" of 0 means the case was published. The local user record's
                        // tweet count goes up by one, for example 7 becomes 8. Then a toast is
                        // shown, the shared images are cleared, and MainActivity is opened with a
                        // refresh request.
                        if (success == 0) {
                            // 记录用户动态
                            UserProfileInfo user_data = UserDBHelper.getUser(
                                    getCurrentActivity().getUser_name(),
                                    getCurrentActivity());
                            int dynamic_number = user_data.getTweets_count();
                            user_data.setTweets_count(dynamic_number + 1);
                            UserDBHelper.updateDynamicData(user_data,
                                    getCurrentActivity());

                            Toast.makeText(getCurrentActivity(), "发表成功",
                                    Toast.LENGTH_SHORT).show();
                            deleteTempImage();
                            Intent intent = new Intent(
                                    OriginalCaseActivity.this,
                                    MainActivity.class);
                            // With CLEAR_TOP, an existing MainActivity in the task is reused and
                            // the activities above it, this one included, are finished.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("refresh", true);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getCurrentActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onProgress(int progress, int all) {
            }

            // Only error code 101 gets a network-error toast; all other errors end without
            // feedback.
            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // The request sends the JSON built above as its parameters, with a progress bar shown
        // while it runs.
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("tweets/create_original_anamnese_tweet");
        httpSetting.setUrl("https://server.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(putOriginalCase.toString());
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

}
