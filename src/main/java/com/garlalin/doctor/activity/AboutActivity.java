/*
 * Shows the app version with links to a change log and a help page, and checks a server for a
 * newer release. The check runs once silently when the screen opens, storing whether an update
 * exists and toggling the new-version marker; each tap on the update row repeats it with a dialog
 * or toast. Accepting the dialog downloads the package on an AsyncTask, reporting percentages into
 * the same dialog. A finished file is installed only if its package name and signatures match the
 * installed app, and a shared static flag lets cancel stop the download.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.https.HttpsUtils;
import com.garlalin.doctor.tool.ApplicationUpgradeHelper;
import com.garlalin.doctor.tool.FileGuider;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * 关于界面
 *
 */
public class AboutActivity extends BaseActivity {
    private TextView version;
    private TextView new_version_tip;
    private RelativeLayout software_update;
    private RelativeLayout about_version;
    private RelativeLayout common_problems;
    /**
     * True until the first server reply is handled; while it is true, results are only stored, so
     * opening the screen shows no dialog or toast.
     */
    private boolean isFirst = true;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.about_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.about);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        // Starts the silent first check; its reply clears isFirst, so later checks from the update
        // row report back to the user.
        if (isFirst) {
            checksofteWareUpdated();
        }
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        version = (TextView) findViewById(R.id.version);
        new_version_tip = (TextView) findViewById(R.id.new_version_tip);
        software_update = (RelativeLayout) findViewById(R.id.software_update);
        about_version = (RelativeLayout) findViewById(R.id.about_version);
        version.setText("医云健康医生版" + SystemUtil.getSoftwareVersionName(this));
        about_version.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                // The change log page is told the client kind, the platform and this app's version
                // name.
                intent.putExtra("url", "https://work.clinic-app.example/pages/change_logs?client=doctor&os=android&version=" + SystemUtil.getSoftwareVersionName(AboutActivity.this));
                startActivity(intent);
            }
        });
        common_problems = (RelativeLayout) findViewById(R.id.common_problems);
        common_problems.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                intent.putExtra("url", "https://cms.clinic-app.example/?p=293");
                intent.putExtra("title", "常见问题");
                intent.putExtra("finish", true);
                startActivity(intent);
            }
        });
        software_update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the row repeats the check; once isFirst is false, the reply opens the
                // update dialog or shows the up-to-date toast.
                checksofteWareUpdated();
            }
        });
    }

    /**
     * 检测新版本
     */
    private void checksofteWareUpdated() {
        HttpTask httpTask = new HttpTask(this) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A missing result or JSON body is reported as an unavailable network connection.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    // A success value of 0 means the request worked; any other value shows the
                    // server's message.
                    if (success == 0) {
                        JSONObjectProxy data = json.getJSONObjectOrNull("data");
                        if (data != null) {
                            String newVersion = data.getStringOrNull("version");
                            String url = data.getStringOrNull("url");
                            Boolean is_force = data.getBooleanOrNull("is_force");
                            String oldVersion = SystemUtil.getSoftwareVersionName(AboutActivity.this);
                            // A positive state from compareSoftwareUpdate offers an update; zero
                            // or below takes the up-to-date branch.
                            int upgradeState = ApplicationUpgradeHelper.compareSoftwareUpdate(
                                    newVersion, oldVersion, is_force);
                            if (upgradeState > 0) {
                                // The result is saved before isFirst is tested, so the marker
                                // below is correct even on the silent first reply.
                                putBooleanToPreference("notify_on_new_version", true);
                                if (isFirst) {
                                    isFirst = false;
                                } else {
                                    showDialog(newVersion, url);
                                }
                            } else {
                                putBooleanToPreference("notify_on_new_version", false);
                                if (isFirst) {
                                    isFirst = false;
                                } else {
                                    Toast.makeText(AboutActivity.this, R.string.new_version_toast, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            // The marker is read back from the preference just written, so it
                            // shows exactly when the latest reply found an update.
                            boolean notify = getBooleanFromPreference("notify_on_new_version", false);
                            if (notify) {
                                new_version_tip.setVisibility(View.VISIBLE);
                            } else {
                                new_version_tip.setVisibility(View.GONE);
                            }
                        } else {
                            Toast.makeText(AboutActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AboutActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AboutActivity.this, "当前设备网络连接不可用，请打开网络后再试",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 is shown to the user; other errors pass without a message.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        HttpSetting httpSetting = new HttpSetting();
        // The query text travels in the function id while the base URL carries the API path, and
        // the reply is parsed as JSON.
        httpSetting.setFunctionId("version?platform=android");
        httpSetting.setUrl("https://work.clinic-app.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * 提示更新窗口
     */
    private void showDialog(final String newVersion, final String url) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced, so the custom layout goes
        // into the window that show() set up.
        dlg.show();

        Window window = dlg.getWindow();
        // 设置窗口的内容页面,和纯粹android 代码一样,只不过实现的窗口效果可以变化
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(R.string.software_update);
        final TextView content = (TextView) window.findViewById(R.id.content);
        content.setText(R.string.software_need_update_msg);
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed here, but progress updates show it again to display the
                // percentage, until cancel is pressed.
                download(dlg, content, newVersion, url);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting isStop makes a running download stop at its next read and delete its
                // partial file, and keeps progress updates from reopening the dialog.
                isStop = true;
                dlg.dismiss();
            }
        });
        // Clearing these flags lets the dialog window take focus and the input method, and the
        // soft keyboard is requested as visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Set by the cancel button and by cancellation, cleared when a download starts. It is checked
     * on every read to stop writing and delete the partial file. Static, so every download started
     * from this class sees the same value.
     */
    private static volatile boolean isStop;

    /**
     * 下载最新版本
     *
     * @param alertDialog    提示框
     * @param content        提示框内容控件
     * @param mRemoteVersion 最新的版本号
     * @param mDownloadUrl   下载地址
     */
    private void download(final AlertDialog alertDialog,
                          final TextView content, final String mRemoteVersion, final String mDownloadUrl) {
        // Cleared before each start, so a cancel left over from an earlier dialog does not stop
        // this download at once.
        isStop = false;
        FileGuider fileGuider = new FileGuider();
        fileGuider.setSpace(FileGuider.StorageType.STORAGE_EXTERNAL);
        // The target is external storage with a fixed name and private mode; these settings go to
        // FileService when the output stream is opened.
        fileGuider.setImmutable(true);
        // The file name carries the remote version, e.g. "GarlalinDoctor_1.2.apk".
        String filename = "GarlalinDoctor_" + mRemoteVersion + ".apk";
        fileGuider.setFileName(filename);
        fileGuider.setMode(Context.MODE_PRIVATE);
        AsyncTask<FileGuider, Integer, String> asyncTask = new AsyncTask<FileGuider, Integer, String>() {

            @Override
            protected String doInBackground(FileGuider... params) {
                FileGuider fileGuider = params[0];
                String absolutePath = null;
                HttpURLConnection conn = null;
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    conn = HttpsUtils
                            .createHttpUrlRequest(mDownloadUrl, "GET");
                    HttpsUtils.setClientHttpHead(conn, getCurrentActivity());
                    // The request asks for raw bytes; getContentLength returns -1 when the server
                    // sends no length, a case the progress formula below handles.
                    conn.setRequestProperty("Accept", "application/octet-stream");
                    long content_length = conn.getContentLength();
                    // The expected size is given to the file settings before the output stream is
                    // opened.
                    fileGuider.setAvailableSize(content_length);
                    outputStream = FileService.openFileOutput(
                            fileGuider, getCurrentActivity());
                    inputStream = conn.getInputStream();
                    // Reads go through a 16384-byte buffer, and only the bytes each read returns
                    // are written out.
                    byte file_content[] = new byte[16384];
                    int downloaded = 0;
                    if (inputStream != null && outputStream != null) {
                        while (true) {
                            int length = inputStream.read(file_content);
                            // Progress is published before the end-of-stream check. The final
                            // read, returning -1, therefore reports the full size: 4,000,000 of
                            // 4,000,000 bytes gives 100, which closes the dialog. Midway,
                            // 1,000,000 gives 25. Without a length, 0 is shown until the end.
                            publishProgress(content_length > 0 ? (int) ((float) downloaded / content_length * 100) : (length == -1 ? 100 : 0));
                            if (length == -1) {
                                break;
                            }
                            // A cancel seen here ends the loop without writing the chunk just
                            // read.
                            if (isStop) {
                                break;
                            }
                            outputStream.write(file_content, 0, length);
                            downloaded += length;
                        }
                    }
                    if (outputStream != null) {
                        // Closed here so the file is complete before it is checked; the finally
                        // block closes it again and ignores any error.
                        outputStream.close();
                    }
                    // The returned path is rebuilt from the external storage root and the file
                    // name. A cancelled download returns no path, so nothing is installed.
                    File file = new File(Environment.getExternalStorageDirectory(), fileGuider.getFileName());
                    if (isStop) {
                        // On cancel the partial file is deleted and absolutePath stays null.
                        file.delete();
                    } else {
                        absolutePath = file.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // The error text is set through post rather than directly from this background
                    // thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            content.setText("下载出错。请取消后重新尝试。");
                        }
                    });
                    absolutePath = null;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                        // A null path here means an error or a cancel, so the file under the same
                        // name is removed; after a cancel this repeats the delete above.
                        if (absolutePath == null) {
                            new File(Environment.getExternalStorageDirectory(), fileGuider.getFileName()).delete();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (conn != null) {
                        // The connection is released on every path, after both streams are closed.
                        conn.disconnect();
                    }
                }
                return absolutePath;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Only a non-blank path from a finished, uncancelled download is installed; a null
                // result does nothing.
                if (result != null && !result.trim().equals("")) {
                    install(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                int percent = values[0];
                // At 100 the dialog is closed; any other value, unless cancelled, shows it again if
                // needed and updates the text.
                if (percent == 100 && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                } else if (!isStop) {
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                    String message = "下载中，请稍侯...\n已下载：" + percent + "%";
                    content.setText(message);
                }
            }

            @Override
            protected void onCancelled(String result) {
                super.onCancelled(result);
                // Cancelling the task also sets the shared flag, so the read loop in
                // doInBackground stops and cleans up.
                isStop = true;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                isStop = true;
            }
        };
        asyncTask.execute(fileGuider);
    }

    private void install(String s) {
        // A file that fails the signature check is deleted and the user is asked to download
        // again; nothing is installed.
        if (!isSignedAsThisApp(s)) {
            new File(s).delete();
            Toast.makeText(AboutActivity.this, "安装包校验失败，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new-version marker is cleared once installation is handed off.
        putBooleanToPreference("notify_on_new_version", false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path becomes a file URI, opened with the package archive MIME type that the system
        // installer handles.
        Uri uri = Uri.parse("file://" + s);
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private boolean isSignedAsThisApp(String path) {
        try {
            PackageManager pm = getPackageManager();
            // The archive must parse and carry this app's own package name; otherwise it is
            // rejected before any signatures are compared.
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so
            // count and order must match; an empty archive array is rejected, and any exception
            // from either lookup returns false.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }
}
