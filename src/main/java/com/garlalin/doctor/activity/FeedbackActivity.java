/*
 * Collects a feedback text, an optional contact and attached images, uploads each image as soon as
 * it is picked, then posts the whole feedback as JSON. info is the shared state. init creates it
 * with an empty image-identifier list, each successful upload appends the server's identifier, and
 * the adapter's deleteImg removes one. check fills in content, email and mobile number just before
 * feedback() serializes it. Images are picked through SelectPicActivity and return through
 * onActivityResult. A failed first upload still adds an unfinished grid entry, from which
 * retransmission uploads the same path again with is_retry set.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ImageAdapter;
import com.garlalin.doctor.bean.FeedBackInfo;
import com.garlalin.doctor.bean.FeedBackSummaryInfo;
import com.garlalin.doctor.bean.ImageUploadInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 反馈信息
 */
public class FeedbackActivity extends BaseActivity {

    private GridView feedback_photo;

    private EditText feedback_content;//反馈内容
    private EditText feedback_contact;//联系方式

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's result.
     */
    public static final int TO_SELECT_PHOTO = 3;//去选择图后的返回的标志请求码

    private ImageAdapter adapter;
    /**
     * Request body built up while the screen is used; its feedback_images list holds only
     * identifiers of successfully uploaded images, in the order the uploads finished.
     */
    private FeedBackInfo info;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.feedback_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // info, its nested summary and its image list must exist before initView runs, because the
        // adapter callbacks and check write into them.
        info = new FeedBackInfo();
        FeedBackSummaryInfo feedback = new FeedBackSummaryInfo();
        info.setFeedback(feedback);

        List<String> feedback_images = new ArrayList<String>();
        info.setFeedback_images(feedback_images);

        setTitleText(R.string.feedback);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitleBtnRight(R.string.submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a successful check leads to sending; check also copies the form values into
                // info, so it has to run before feedback.
                if (check()) {
                    feedback();
                }
            }
        });
        initView();
    }


    /**
     * Returns false with a toast when the content is empty. Otherwise it stores the content, the
     * contact as email (or null when blank) and getUser_name() as the mobile number, then returns
     * true.
     */
    private boolean check() {
        boolean result = false;
        if (feedback_content.getText().toString() != null && !"".equals(feedback_content.getText().toString())) {
            result = true;
            info.getFeedback().setContent(feedback_content.getText().toString());
        } else {
            Toast.makeText(FeedbackActivity.this, "请输入反馈意见", Toast.LENGTH_SHORT).show();
            return result;
        }

        if (feedback_contact.getText().toString() != null && !"".equals(feedback_contact.getText().toString()))
            info.getFeedback().setEmail(feedback_contact.getText().toString());
        else
            info.getFeedback().setEmail(null);
        info.getFeedback().setMobile_num(getUser_name());
        return result;
    }

    /**
     * 初始化页面
     */
    private void initView() {
        feedback_content = (EditText) findViewById(R.id.feedback_content);
        feedback_photo = (GridView) findViewById(R.id.feedback_photo);
        adapter = new ImageAdapter(this) {

            @Override
            public void retransmission(ImageUploadInfo info) {
                // Here info is the tapped grid entry, not the feedback body; its path is uploaded
                // again with is_retry so the existing entry is updated instead of a new one being
                // added.
                if (info != null && info.getFile_path() != null) {
                    upload_pictures(info.getFile_path(), true);
                }
            }

            @Override
            public void deleteImg(String indentifier) {
                // Here info is the activity's feedback body; the first identifier equal to the
                // deleted one is removed from the list that feedback sends.
                if (info != null && info.getFeedback_images() != null && info.getFeedback_images().size() > 0) {
                    if (indentifier != null) {
                        List<String> feedback_images = info.getFeedback_images();
                        for (String string : feedback_images) {
                            if (indentifier.equals(string)) {
                                // The loop breaks right after the removal, because continuing a
                                // for-each over an ArrayList changed in place would throw
                                // ConcurrentModificationException.
                                feedback_images.remove(string);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void clickZoom(ImageUploadInfo info) {
            }
        };
        feedback_photo.setAdapter(adapter);
        feedback_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only a tap on the last grid cell opens the picker; taps on any other cell do
                // nothing here.
                if (position == adapter.getCount() - 1) {
                    Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                    startActivityForResult(intent, TO_SELECT_PHOTO);
                }

            }
        });
        feedback_contact = (EditText) findViewById(R.id.feedback_contact);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return for TO_SELECT_PHOTO carrying a photo_path extra starts an
        // upload, always as a first attempt.
        if (resultCode == RESULT_OK
                && requestCode == TO_SELECT_PHOTO) {
            String picPath = data.getStringExtra("photo_path");
            if (picPath != null) {
                upload_pictures(picPath, false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传图片，并显示缩小后的预览图
     */
    private void upload_pictures(final String picPath, final boolean is_retry) {

        // The single picked file is sent under the form field image.
        HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
        List<File> file_list = new ArrayList<File>();
        file_list.add(new File(picPath));
        fileMap.put("image", file_list);
        HttpMultiUploadFileTask task = new HttpMultiUploadFileTask(this, null, fileMap, true) {
            @Override
            public boolean isStop() {
                return false;
            }

            @Override
            public void stop() {
            }

            @Override
            public void onError() {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(JSONObjectProxy result) {
                // A success response with a data object stores the identifier. A success without
                // data, a non-zero flag and a null result are all handled as a failed upload.
                if (result != null) {
                    int flag = result.getIntOrNull("success");
                    if (flag == 0) {
                        JSONObjectProxy json_data = result.getJSONObjectOrNull("data");
                        if (json_data != null) {
                            String image_identifier = json_data.getStringOrNull("image_identifier");
                            // The identifier is appended before the grid is touched, for first
                            // uploads and retries alike, so feedback sends it either way.
                            info.getFeedback_images().add(image_identifier);
                            if (!is_retry) {
                                // This local info shadows the field inside the branch; the entry
                                // is marked finished and keeps the identifier so a later deleteImg
                                // can match it.
                                ImageUploadInfo info = new ImageUploadInfo();
                                info.setIs_finish(true);
                                info.setFile_path(picPath);
                                Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                                Drawable drawable = new BitmapDrawable(getResources(), bm);
                                info.setDrawable(drawable);
                                info.setIndentifier(image_identifier);
                                adapter.addData(info);
                            } else {
                                // A retry already has a grid entry, so that entry is marked
                                // and given the identifier instead of adding a second one.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    // Every grid entry whose path matches gets the identifier, not
                                    // only the first, so the same file picked twice updates all
                                    // its entries.
                                    if (picPath.equals(adapter.getItem(i).getFile_path())) {
                                        adapter.getItem(i).setIndentifier(image_identifier);
                                    }
                                }
                                adapter.resetFail(picPath);
                            }
                        } else {
                            if (!is_retry) {
                                Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                                // A failed first upload still adds a thumbnail, unfinished and
                                // without an identifier, so the user has an entry to retry from.
                                ImageUploadInfo info = new ImageUploadInfo();
                                info.setIs_finish(false);
                                info.setFile_path(picPath);
                                Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                                Drawable drawable = new BitmapDrawable(getResources(), bm);
                                info.setDrawable(drawable);
                                adapter.addData(info);
                            } else {
                                // A failed retry leaves the existing entry as it is and only shows
                                // the toast.
                                Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (!is_retry) {
                            Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                            ImageUploadInfo info = new ImageUploadInfo();
                            info.setIs_finish(false);
                            info.setFile_path(picPath);
                            Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                            Drawable drawable = new BitmapDrawable(getResources(), bm);
                            info.setDrawable(drawable);
                            adapter.addData(info);
                        } else {
                            Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!is_retry) {
                        Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                        ImageUploadInfo info = new ImageUploadInfo();
                        info.setIs_finish(false);
                        info.setFile_path(picPath);
                        Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                        Drawable drawable = new BitmapDrawable(getResources(), bm);
                        info.setDrawable(drawable);
                        adapter.addData(info);
                    } else {
                        Toast.makeText(getCurrentActivity(), "图片上传失败，请点击重新上传！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int progress, int max) {
            }
        };
        // The path /feedback/images is appended to the same base address used by the other
        // requests.
        task.executes("https://work.service.example/dapi/v3/" + "/feedback/images");
    }

    /**
     * 意见反馈
     */
    private void feedback() {
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        Gson gson = gb.create();
        String json = gson.toJson(info);
        HttpTask task = new HttpTask(this) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult result) {
                // Every outcome except a network error closes the screen. Success and a null or
                // non-JSON result show the thanks message; a non-zero flag shows the server's
                // message.
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json_res = result.getJsonObject();
                    int flag = json_res.getIntOrNull("success");
                    String msg = json_res.getStringOrNull("message");
                    if (flag == 0) {
                        Toast.makeText(FeedbackActivity.this, "感谢您的参与，我们将尽快处理！",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                } else {
                    Toast.makeText(FeedbackActivity.this, "感谢您的参与，我们将尽快处理！",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(HttpError e) {
                // On error 101 only a toast is shown and the screen stays open, so the user can
                // submit again; other errors give no feedback at all.
                if (e != null && e.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onProgress(int progress, int max) {
            }
        };
        HttpSetting setting = new HttpSetting();
        setting.setJsonParams(json);
        setting.setFunctionId("/feedback");
        setting.setUrl("https://work.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        // Unlike the other requests shown, this one carries a JSON body and sets an http type.
        setting.setHttp_type(2);
        task.executes(setting);
    }
}
