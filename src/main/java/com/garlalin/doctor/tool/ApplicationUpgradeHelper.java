/*
 * Checks a server-supplied version against the installed one and shows a dialog that the back key
 * cannot dismiss, offering either a forced or an optional upgrade. It then downloads the APK in an
 * AsyncTask and hands it to the system package installer. tryUpgrade stores the activity, remote
 * version and URL in static fields and picks a state through compareSoftwareUpdate. The shared
 * click listener reads those same fields: positive starts download() and updateUI(), while
 * negative exits on a forced upgrade and otherwise dismisses. The download task writes its
 * percentage into the same alertDialog and, on success, calls install. Because every field is
 * static, tryUpgrade must run before any button is clicked, and a later call replaces the earlier
 * state.
 */
package com.garlalin.doctor.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.https.HttpsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ApplicationUpgradeHelper {

    private static MainActivity activity;
    private static String mRemoteVersion;
    private static String mDownloadUrl;
    /**
     * 1024 << 4 is 16384 bytes, the read buffer size for both download() and readAsFile.
     */
    private static int bufferSize = 1024 << 4;
    /**
     * Set to true when the download task is cancelled; the copy loops check it after each read to
     * stop early.
     */
    private static boolean isStop;
    private static final int NO_UPDATE = 0;
    private static final int MUST_UPDATE = 1;
    private static final int NEED_UPDATE = 2;
    /**
     * Last result of compareSoftwareUpdate; the negative button reads it to choose between
     * finishing the activity and dismissing the dialog.
     */
    private static int upgradeState;
    private static AlertDialog.Builder alertDialogBuilder;
    /**
     * Assigned when the dialog is shown on the main thread; the download callbacks later write
     * progress and error text into this same instance.
     */
    public static AlertDialog alertDialog;

    private static DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Clicking an AlertDialog button dismisses it, so after starting the download
                    // the positive button is hidden to prevent a second task, and updateUI shows
                    // the dialog again with a downloading message.
                    download();
                    alertDialog.getButton(which).setVisibility(View.GONE);
                    updateUI();
                    break;
                //非强制升级点击变为不在更新，强制升级点击时退出应用
                case DialogInterface.BUTTON_NEGATIVE:
                    if (upgradeState == MUST_UPDATE) {
                        activity.finish();
                    } else {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    public static void tryUpgrade(MainActivity mainActivity,
                                  String newVersion,//服务器数据库内版本
                                  final String oldVersion,//本地版本
                                  String url,
                                  String description,
                                  Boolean is_force
    ) {
        activity = mainActivity;
        mRemoteVersion = newVersion;
        mDownloadUrl = url;
        // The themed Builder constructor needs API 11, one level above GINGERBREAD_MR1, so older
        // devices fall back to the default theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(activity);
        }

        alertDialogBuilder.setPositiveButton(R.string.ok, clickListener);
        // Returning true consumes every key, including back; together with setCancelable(false),
        // the buttons are the only way to close the dialog.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });

        alertDialogBuilder.setCancelable(false);

        upgradeState = compareSoftwareUpdate(newVersion, oldVersion, is_force);
        switch (upgradeState) {
            case MUST_UPDATE:
                alertDialogBuilder.setNegativeButton(R.string.exit, clickListener);

                //在主线程中显示对话框
                activity.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = activity.getString(R.string.software_must_update_msg) + "\n\n升级改动：\n" + description;
                        alertDialogBuilder.setMessage(message);
                        alertDialog = alertDialogBuilder.show();

                    }
                });
                break;
            case NEED_UPDATE:
                // commit writes the new-version flag synchronously before the optional dialog is
                // queued; the default branch clears the same flag.
                mainActivity.getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
                        .putBoolean("notify_on_new_version", true).commit();
                alertDialogBuilder.setNegativeButton(R.string.no_update, clickListener);
                activity.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = activity.getString(R.string.software_need_update_msg) + "\n\n升级改动：\n" + description;
                        alertDialogBuilder.setMessage(message);
                        alertDialog = alertDialogBuilder.show();
                    }
                });
                break;
            default:
                mainActivity.getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
                        .putBoolean("notify_on_new_version", false).commit();
                break;
        }
    }

    /**
     * Returns NO_UPDATE when either version is null or empty, before is_force is read, so a forced
     * flag without versions does nothing; is_force is unboxed and must be non-null. Each
     * dot-separated part must parse as an int or Integer.valueOf throws. Examples: "2.0" vs
     * "1.9.5" gives MUST_UPDATE from the major part; "1.3" vs "1.2.9" has equal majors and the
     * second part 3 > 2, giving NEED_UPDATE; "1.2" vs "1.2.0" compares equal and gives NO_UPDATE.
     */
    public static int compareSoftwareUpdate(String newVersion, String oldVersion, Boolean is_force) {
        if (newVersion == null || oldVersion == null || TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(oldVersion)) {
            return ApplicationUpgradeHelper.NO_UPDATE;
        }
        if (is_force) {//强制更新
            return ApplicationUpgradeHelper.MUST_UPDATE;
        }
        int newMainVersion = Integer.valueOf(newVersion.split("\\.")[0]);
        int oldMainVersion = Integer.valueOf(oldVersion.split("\\.")[0]);

        if (newMainVersion > oldMainVersion) {//大改动更新
            return ApplicationUpgradeHelper.MUST_UPDATE;
        } else if (newMainVersion < oldMainVersion) {//本地版本高，无需更新
            return ApplicationUpgradeHelper.NO_UPDATE;
        } else {
            if (compareVersionParts(newVersion, oldVersion) > 0) {//普通更新(细节完善)
                return ApplicationUpgradeHelper.NEED_UPDATE;
            } else {//（1，2，3，互相一致且非强制更新）  （远程小版本低）
                return ApplicationUpgradeHelper.NO_UPDATE;
            }

        }
    }

    /**
     * Compares part by part, treating missing trailing parts as 0, and returns 1, -1 or 0 at the
     * first difference; for example "1.2" vs "1.2.1" reaches the third part, 0 vs 1, and returns
     * -1.
     */
    private static int compareVersionParts(String newVersion, String oldVersion) {
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        for (int i = 0; i < Math.max(newParts.length, oldParts.length); i++) {
            int n = i < newParts.length ? Integer.valueOf(newParts[i]) : 0;
            int o = i < oldParts.length ? Integer.valueOf(oldParts[i]) : 0;
            if (n != o) {
                return n > o ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Re-shows the dialog if the button click dismissed it, so the download can report progress
     * into it.
     */
    private static void updateUI() {
        activity.post(new Runnable() {
            public void run() {
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
                alertDialog.setMessage("下载中，请稍侯...");

            }
        });

    }


    /**
     * The target file is named after the remote version, e.g. version 3.1 gives
     * GarlalinDoctor_3.1.apk on external storage.
     */
    private static void download() {
        FileGuider guider = new FileGuider();
        guider.setSpace(FileGuider.StorageType.STORAGE_EXTERNAL);
        guider.setImmutable(true);
        String filename = "GarlalinDoctor_" + mRemoteVersion + ".apk";
        guider.setFileName(filename);
        guider.setMode(Context.MODE_PRIVATE);

        AsyncTask<FileGuider, Integer, String> task = new AsyncTask<FileGuider, Integer, String>() {

            @Override
            protected String doInBackground(FileGuider... params) {
                FileGuider fGuider = params[0];
                String result = null;
                FileOutputStream out = null;
                InputStream in = null;
                HttpURLConnection urlConnect = null;
                try {

                    urlConnect = HttpsUtils.createHttpUrlRequest(mDownloadUrl,"GET");
                    HttpsUtils.setClientHttpHead(urlConnect,activity);
                    urlConnect.setRequestProperty("Accept", "application/octet-stream");

                    // getContentLength returns -1 when the server sends no length; in that case
                    // progress stays 0 until end-of-stream publishes 100.
                    long dataLength = urlConnect.getContentLength();
                    fGuider.setAvailableSize(dataLength);
                    out = FileService.openFileOutput(fGuider, activity.getCurrentActivity());
                    in = urlConnect.getInputStream();

                    long count = 0;
                    int readLength = 0;
                    byte[] temp = new byte[bufferSize];
                    if (in != null && out != null) {
                        while (true) {
                            readLength = in.read(temp);
                            // Progress is published before the end-of-stream check, from the bytes
                            // written so far; with dataLength 2,000,000 and count 1,000,000 it
                            // publishes 50, and the final -1 read publishes 100 once count equals
                            // dataLength.
                            publishProgress(dataLength > 0 ? (int) (((float) count / dataLength) * 100) : (readLength == -1 ? 100 : 0));
                            if (readLength == -1 || isStop) {
                                break;
                            }
                            out.write(temp, 0, readLength);
                            count += readLength;
                        }
                    }

                    if (out != null) {
                        out.close();
                    }

                    // The path handed to the installer is rebuilt from the external storage root
                    // plus the guider's file name.
                    File file = new File(Environment.getExternalStorageDirectory(), fGuider.getFileName());
                    if (isStop) {
                        file.delete();
                    }
                    result = file.getAbsolutePath();

                } catch (Exception e) {
                    // Any failure puts the error text into the dialog on the main thread and nulls
                    // result, so the finally block deletes the partial file and onPostExecute
                    // skips installing.
                    activity.post(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.setMessage("下载出错。请取消后重新尝试。");
                        }
                    });
                    result = null;

                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                        // The partial file is removed only when the output stream was opened and
                        // no result path was produced.
                        if (result == null) {
                            new File(Environment.getExternalStorageDirectory(), fGuider.getFileName()).delete();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (urlConnect != null) {
                        urlConnect.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Installs only when a non-blank path came back.
                if (result != null && !result.trim().equals("")) {
                    install(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                int pro = progress[0];

                // Reaching 100 closes the dialog unless the activity is finishing; any other value
                // reshows the dialog and updates the percentage text.
                if (pro == 100 && alertDialog.isShowing()) {
                    if (!activity.isFinishing())
                        alertDialog.dismiss();
                } else {
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                    String message = "下载中，请稍侯...\n已下载：" + pro + "%";
                    alertDialog.setMessage(message);
                }
            }

            @Override
            protected void onCancelled(String result) {
                super.onCancelled(result);
                // Both cancellation callbacks set isStop, so the background loop stops at its next
                // read whichever overload the platform calls.
                isStop = true;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                isStop = true;
            }
        };

        task.execute(guider);

    }

    /**
     * Copies input to out until end of stream or until isStop is set, then closes out but leaves
     * input open; it does nothing if either stream is null.
     */
    public static void readAsFile(InputStream input, FileOutputStream out) throws Exception {
        byte[] temp = new byte[bufferSize];
        int readLen = 0;
        if (input != null && out != null) {
            while (-1 != (readLen = input.read(temp))) {
                if (!isStop) {
                    out.write(temp, 0, readLen);
                } else {
                    break;
                }
            }

            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private static void install(String url) {
        //安装前先清除新版本提示标记
        activity.getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
                .putBoolean("notify_on_new_version", false).commit();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + url);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
