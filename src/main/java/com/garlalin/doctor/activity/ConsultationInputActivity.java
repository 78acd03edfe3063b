/*
 * Lets the user compose a consultation discussion opinion for one patient, made of the typed text
 * plus images that are uploaded one at a time as soon as they are picked. A picked image goes
 * through upload_pictures: on success the server's image identifier is appended to info's
 * discourse image list and a finished tile is added to the grid adapter; on failure an unfinished
 * tile is added, which the adapter can hand back through retransmission. Publishing runs check,
 * which copies the text into info, and then push, which serialises info with Gson and posts it
 * under the patient's path. Cancel and Back both go through cancelCommonCheck, which closes at
 * once when the editor is empty and otherwise asks for confirmation.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.ShowBigImage;
import com.garlalin.doctor.adapter.ImageAdapter;
import com.garlalin.doctor.bean.ImageUploadInfo;
import com.garlalin.doctor.bean.MedicalRecordInfo;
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
import java.util.Map;

public class ConsultationInputActivity extends BaseActivity{
    private EditText push_content;
    private GridView push_photo;
    private ImageAdapter adapter;
    /**
     * Request code handled in onActivityResult; only a result with this code starts an upload.
     */
    public static final int TO_SELECT_PHOTO = 0x3;
    /**
     * Read from the launching intent in init, defaulting to 0 when the extra is absent; it goes to
     * the adapter and into the publish path.
     */
    private int patient_id;
    /**
     * Request body built up while the screen is open: check sets the opinion, successful uploads
     * grow discourse_images and deleteImg shrinks it.
     */
    private MedicalRecordInfo info;
    /**
     * Tiles whose upload is being retried, keyed by file path, so that a later successful response
     * can give the same tile its identifier; a second retry of the same path replaces the earlier
     * entry.
     */
    private Map<String, ImageUploadInfo> retry_tiles = new HashMap<String, ImageUploadInfo>();

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.input_consultation_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id=getIntent().getIntExtra("patient_id",0);
        info= new MedicalRecordInfo();
        // The image list starts empty here so the upload callbacks and deleteImg can add to it and
        // remove from it without a null check.
        List<String> images =new ArrayList<String>();
        info.setDiscourse_images(images);
        this.setTitleText(R.string.consultation_discussion);
        setTitleLeftBtn(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelCommonCheck();
            }
        });
        this.setTitleBtnRight(R.string.publish, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // push does no validation of its own, so it only runs after check has accepted the
                // text and stored it in info.
                if(check()){
                    push();
                }
            }
        });
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts, so holding the key does not stack dialogs; returning true
        // consumes the event so the default back handling does not close the screen.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
            cancelCommonCheck();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    private void cancelCommonCheck(){
        // cancelCheck has already finished the activity and returned false when the editor is
        // empty, so the keyboard is hidden and the dialog shown only when there is text to lose.
        if(cancelCheck()){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            showDialog();
        }
    }

    private boolean cancelCheck(){
        boolean open_dialog=true;
        // Only an exactly empty string counts as empty here, so text made only of spaces still
        // triggers the confirmation dialog, unlike the trimmed test that colours the publish
        // button.
        if(push_content.getText().toString()==null||"".equals(push_content.getText().toString())){
            open_dialog=false;
            this.finish();
        }
        return  open_dialog;
    }

    private   void  showDialog(){
        // The dialog is shown before its window is used; setting custom content on that window
        // then replaces the default AlertDialog body with dialog_layout.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
        window.setContentView(R.layout.dialog_layout);
        TextView tv = (TextView) window.findViewById(R.id.title);
        tv.setText(R.string.consultation_discussion);
        TextView tv_content = (TextView) window.findViewById(R.id.content);
        tv_content.setText(R.string.cancel_discussion);
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 关闭灰色透明窗体
                dlg.dismiss();
                finish();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the dialog window take focus and input-method interaction, and
        // the state-visible mode asks for the soft keyboard when it opens.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    /**
     * 逻辑判断
     */
    private boolean check() {
        boolean is_ok = true;
        // An empty string triggers a long toast and a false result; otherwise the text is copied
        // into info. This is the only place the opinion is set, so push must follow a successful
        // check.
        if (push_content.getText().toString()==null|| "".equals(push_content.getText().toString())) {
            Toast.makeText(this, "请输入会话的内容",
                    Toast.LENGTH_LONG).show();
            is_ok = false;
        }else{
            info.setOpinion(push_content.getText().toString());
        }
        return is_ok;
    }
    private void initView(){
        push_content=(EditText)this.findViewById(R.id.push_content);
        push_photo=(GridView)this.findViewById(R.id.push_photo);
        // The adapter reports user actions on tiles through these overrides, and each one works on
        // this activity's state.
        adapter=new ImageAdapter(this,patient_id){
            @Override
            public void retransmission(ImageUploadInfo info) {
                // The file path is both the key in retry_tiles and the file that gets sent, so a
                // tile without one cannot be retried.
                if(info==null||info.getFile_path()==null){
                    return;
                }
                retry_tiles.put(info.getFile_path(), info);
                upload_pictures(info.getFile_path(),true);
            }

            @Override
            public void deleteImg(String indentifier) {
                // Removes the first stored identifier equal to the given one, so with duplicates
                // only one is removed. Returning right after the removal ends the for-each loop
                // before its iterator is used again on the changed list.
                if(info!=null&&info.getDiscourse_images()!=null&&info.getDiscourse_images().size()>0){
                    if(indentifier==null){
                        return;
                    }
                    List<String> discourse_images=info.getDiscourse_images();
                    for(String image:discourse_images){
                        if(indentifier.equals(image)){
                            discourse_images.remove(image);
                            return;
                        }
                    }
                }
            }

            @Override
            public void clickZoom(ImageUploadInfo info) {
                Intent intent=new Intent(ConsultationInputActivity.this,ShowBigImage.class);
                // The local file path is parsed as a Uri and passed to ShowBigImage under the
                // "uri" extra.
                Uri uri= Uri.parse(info.getFile_path());intent.putExtra("uri", uri);
                startActivity(intent);
            }
        };
        push_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent arg1) {
                // Stops the parent view from intercepting touches that start on the editor, so the
                // editor can scroll its own text; returning false leaves the normal touch handling
                // to the EditText.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        push_content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the colour of the publish button follows the trimmed text; a click still
                // goes through check whatever the colour.
                String text=push_content.getText().toString();
                if(text!=null&&text.trim().length()>0){
                    right_btn.setTextColor(getResources().getColor(R.color.title_bt_color));
                }else{
                    right_btn.setTextColor(getResources().getColor(R.color.gray_normal));
                }
            }
        });
        push_photo.setAdapter(adapter);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is ignored entirely, including the call to super; the picked
        // file's path arrives in the "photo_path" extra.
        if(data!=null){
            String pic_path=data.getStringExtra("photo_path");
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case TO_SELECT_PHOTO:
                        upload_pictures(pic_path,false);
                        break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);

        }
    }
    /**
     * Sends a single file under the multipart key "image". isRetry chooses between adding a new
     * tile after a first attempt and updating the tile that already exists for this path after a
     * retry.
     */
    private void upload_pictures(final String picPath,final boolean isRetry){
        String function_id = "illness_discourse_opinion_images";
        Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
        List<File> file_list = new ArrayList<File>();
        File file = new File(picPath);
        file_list.add(file);
        fileMap.put("image", file_list);
        new HttpMultiUploadFileTask(this, null, fileMap, true) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(JSONObjectProxy json) {
                // The same message is shown on every failure branch below.
                String msg = "图片上传失败，请点击重新上传！";
                if (null != json){
                    int success = json.getIntOrNull("success");
                    if (success == 0) {
                        // Even with success 0, the upload only counts as done when a data object
                        // is present; without one it follows the failure handling.
                        JSONObjectProxy _data = json.getJSONObjectOrNull("data");
                        String image_identifier = "";
                        if (null != _data) {
                            image_identifier = _data.getStringOrNull("image_identifier");
                            // The identifier joins info before any tile work, so it is sent with
                            // the next publish whether this was a first attempt or a retry.
                            info.getDiscourse_images().add(image_identifier);
                            if(isRetry==false){
                                ImageUploadInfo imgInfo= new ImageUploadInfo();
                                imgInfo.setIs_finish(true);
                                imgInfo.setFile_path(picPath);
                                Bitmap bm=ImageUtil.getResizedImage(picPath,null,100,true,10);
                                Drawable  drawable=new BitmapDrawable(getResources(),bm);
                                imgInfo.setDrawable(drawable);
                                // Storing the identifier on the tile is what later lets deleteImg
                                // find and remove the matching entry in info's list.
                                imgInfo.setIndentifier(image_identifier);
                                adapter.addData(imgInfo);
                            }else{
                                // On a successful retry, the tile waiting in retry_tiles gets its
                                // identifier and is taken out of the map, then resetFail clears
                                // the failed state the adapter keeps for this path.
                                ImageUploadInfo tile = retry_tiles.remove(picPath);
                                if(tile!=null){
                                    tile.setIndentifier(image_identifier);
                                }
                                adapter.resetFail(picPath);
                            }
                        }else{
                            // A first attempt without data still adds a tile, marked unfinished
                            // and without an identifier, so the user can retry it; a failed retry
                            // only shows the toast and leaves the existing tile as it is.
                            if(isRetry==false){
                                Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(),msg,Toast.LENGTH_SHORT).show();
                                ImageUploadInfo imgInfo= new ImageUploadInfo();
                                imgInfo.setIs_finish(false);
                                imgInfo.setFile_path(picPath);
                                Bitmap bm=ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                                Drawable  drawable=new BitmapDrawable(getResources(),bm);
                                imgInfo.setDrawable(drawable);
                                adapter.addData(imgInfo);
                            }else{
                                Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // A non-zero success value is handled the same way as a missing data
                        // object.
                        if(isRetry==false){
                            Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(),msg,Toast.LENGTH_SHORT).show();
                            ImageUploadInfo imgInfo= new ImageUploadInfo();
                            imgInfo.setIs_finish(false);
                            imgInfo.setFile_path(picPath);
                            Bitmap bm=ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                            Drawable  drawable=new BitmapDrawable(getResources(),bm);
                            imgInfo.setDrawable(drawable);
                            adapter.addData(imgInfo);
                        }else{
                            Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }else{
                    // With no parsed response at all, the handling is again the same: a new
                    // unfinished tile on a first attempt, only a toast on a retry.
                    if(isRetry==false){
                        Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(),msg,Toast.LENGTH_SHORT).show();
                        ImageUploadInfo imgInfo= new ImageUploadInfo();
                        imgInfo.setIs_finish(false);
                        imgInfo.setFile_path(picPath);
                        Bitmap bm=ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                        Drawable  drawable=new BitmapDrawable(getResources(),bm);
                        imgInfo.setDrawable(drawable);
                        adapter.addData(imgInfo);
                    }else{
                        Toast.makeText(ConsultationInputActivity.this.getCurrentActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onProgress(int progress, int max) {
            }

            @Override
            public boolean isStop() {
                return false;
            }

            @Override
            public void stop() {
            }
        }.executes("https://api.doctor.example/dapi/v3/" + function_id);
    }
    private void push(){
        GsonBuilder gb = new GsonBuilder();
        // With HTML escaping off, characters such as <, > and & in the opinion are sent as typed
        // instead of as unicode escapes.
        gb.disableHtmlEscaping();
        String data = gb.create().toJson(info);
        HttpTask httpTask = new HttpTask(this) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // The screen closes on every response that reaches onEnd. Only success 0 sets
                // RESULT_OK for the caller; any other value first shows the server's message.
                if (null != httpResult && null != httpResult.getJsonObject()) {
                    JSONObjectProxy result = httpResult.getJsonObject();
                    int success = result.getIntOrNull("success");
                    String message = result.getStringOrNull("message");
                    if (success == 0) {
                        Intent intent = new Intent();
                        ConsultationInputActivity.this.setResult(RESULT_OK, intent);
                        ConsultationInputActivity.this.finish();
                    } else {
                        Toast.makeText(ConsultationInputActivity.this, message, Toast.LENGTH_SHORT).show();
                        ConsultationInputActivity.this.finish();
                    }
                } else {
                    ConsultationInputActivity.this.finish();
                }
            }

            @Override
            public void onError(HttpError httpError) {

            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(data);
        // The patient id set in init becomes part of the path, for example 42 gives
        // patients/42/illness_discourse_opinions.
        httpSetting.setFunctionId("patients/"+patient_id+"/illness_discourse_opinions");
        httpSetting.setUrl("https://api.doctor.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    @Override
    public void finish() {
        // Every way of closing this screen, including the dialog's OK button and the end of a
        // publish, plays the slide-out-to-bottom animation with no entering animation.
        super.finish();
        overridePendingTransition(R.anim.abc_slide_out_bottom,0);
    }
}
