/*
 * Loads one case image into an ImageView on a background thread, using files already on external
 * storage first and downloading only when they fail. doInBackground picks a size from its single
 * argument and tries local files in a fixed order. If those fail it calls returnBitMap, which
 * streams the response through saveThumbImage or saveCompressImage into saveImage; saveImage
 * reports progress through publishProgress to the optional dialog. Each decoded bitmap goes into
 * ImageCache. onPostExecute shows the bitmap or a default drawable, then hands the chosen local
 * path to the subclass's onEnd. Start the task with executes.
 */
package com.garlalin.doctor.task;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.hyphenate.util.ImageUtils;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CaseImgInfo;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.https.HttpsUtils;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.FileService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class LoadCaseImageTask extends AsyncTask<Object, Integer, Bitmap> {
    /**
     * Supplies the string resource for the progress message, the request headers in returnBitMap,
     * and the UI thread used by onProgress.
     */
    private BaseActivity context;
    private ImageView image = null;
    /**
     * Optional; null when built by the three-argument constructor, and every use checks for null
     * first.
     */
    private ProgressDialog pd;
    private CaseImgInfo img;
    /**
     * Local path reported to onEnd, set by doInBackground for the requested type; for the
     * thumbnail type it stays null when the image has no local thumbnail path.
     */
    private String local_url;
    /**
     * Content length of the current download. returnBitMap writes it before saving, and saveImage
     * reads it to turn bytes into a percentage; zero or a negative value (length unknown) means no
     * progress is published.
     */
    private int lenghtOfFile;

    /**
     * Builds a task without a progress dialog, so download progress is not shown anywhere.
     */
    public LoadCaseImageTask(BaseActivity context, ImageView image, CaseImgInfo img) {
        this.context = context;
        this.img = img;
        this.image = image;
        this.pd = null;
    }

    /**
     * The given dialog is shown in onPreExecute, updated with the download percentage, and
     * dismissed in onPostExecute.
     */
    public LoadCaseImageTask(BaseActivity context, ImageView image, CaseImgInfo img, ProgressDialog pd) {
        this.context = context;
        this.img = img;
        this.image = image;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (pd != null) {
            pd.show();
        }
    }

    //先读取本地是否有缩略图或者完整图，没有则连线服务器获取图片，获取到后，如果不能保存本则生成Bitmap给ImageView显示，否则保存图片
    @Override
    protected Bitmap doInBackground(Object... params) {
        // params[0] selects the size: "full" decodes at 640x960, "middle" at 320x480, and anything
        // else, including null, is handled as a thumbnail at 160x160.
        String type = (String) params[0];
        Bitmap bmp = null;
        if (img != null) {

            // Order for full: the local full file, then a full download, then the local thumbnail,
            // so something is still shown when the download fails.
            if (type != null && "full".equals(type)) {
                local_url = img.getLocal_file();
                if (img.getLocal_file() != null && !img.getLocal_file().trim().equals("")) {
                    File img_local = new File(img.getLocal_file());
                    if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                        bmp = ImageUtils.decodeScaleImage(img.getLocal_file(), 640, 960);
                        if (bmp != null) {
                            ImageCache.putBitmap(img.getLocal_file(), bmp);
                            return bmp;
                        } else {
                            // A file that exists but cannot be decoded is removed, so the next
                            // load does not pick it up again and goes on to another source.
                            img_local.delete();
                        }
                    }
                }
                // Without an identifier neither the download nor the thumbnail fallback below is
                // tried, and the task returns null.
                if (img.getIndentifier() != null) {
                    //联网下载
                    bmp = returnBitMap(img, "full");
                    if (bmp != null) {
                        ImageCache.putBitmap(img.getLocal_file(), bmp);
                        return bmp;
                    }
                    //若未联网或者加载完整图时无网络，则至少可以显示缩略图
                    if (img.getLocal_thumb() != null && !img.getLocal_thumb().trim().equals("")) {
                        File img_local = new File(img.getLocal_thumb());
                        if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                            bmp = ImageUtils.decodeScaleImage(img.getLocal_thumb(), 640, 960);
                            if (bmp != null) {
                                ImageCache.putBitmap(img.getLocal_file(), bmp);
                                return bmp;
                            }
                        }
                    }
                }
            } else if (type != null && "middle".equals(type)) {
                // Order for middle: the local full file, then the local thumbnail, both scaled to
                // 320x480, then a thumbnail download; every result is cached under the middle
                // path.
                local_url = img.getLocal_middle();
                File img_local = new File(img.getLocal_middle());
                if (img.getLocal_file() != null && !img.getLocal_file().trim().equals("")) {
                    img_local = new File(img.getLocal_file());
                    if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                        bmp = ImageUtils.decodeScaleImage(img.getLocal_file(), 320, 480);
                        if (bmp != null) {
                            ImageCache.putBitmap(img.getLocal_middle(), bmp);
                            return bmp;
                        } else {
                            img_local.delete();
                        }
                    }
                }
                if (img.getLocal_thumb() != null && !img.getLocal_thumb().trim().equals("")) {
                    img_local = new File(img.getLocal_thumb());
                    if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                        bmp = ImageUtils.decodeScaleImage(img.getLocal_thumb(), 320, 480);
                        if (bmp != null) {
                            ImageCache.putBitmap(img.getLocal_middle(), bmp);
                            return bmp;
                        } else {
                            img_local.delete();
                        }
                    }
                }
                if (img.getIndentifier() != null) {
                    // The middle size is filled from a thumbnail download, which returnBitMap
                    // decodes at 160x160.
                    bmp = returnBitMap(img, "thumb");
                    if (bmp != null) {
                        ImageCache.putBitmap(img.getLocal_middle(), bmp);
                        return bmp;
                    }
                }
            } else {
                // Order for thumbnails: the local thumbnail, then the local full file scaled to
                // 160x160, then a thumbnail download; results are cached under the thumbnail path.
                if (img.getLocal_thumb() != null && !img.getLocal_thumb().trim().equals("")) {
                    local_url = img.getLocal_thumb();
                    File img_local = new File(img.getLocal_thumb());
                    if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                        bmp = ImageUtils.decodeScaleImage(img.getLocal_thumb(), 160, 160);
                        if (bmp != null) {
                            ImageCache.putBitmap(img.getLocal_thumb(), bmp);
                            return bmp;
                        } else {
                            img_local.delete();
                        }
                    }
                }
                if (img.getLocal_file() != null && !img.getLocal_file().trim().equals("")) {
                    File img_local = new File(img.getLocal_file());
                    if (img_local != null && img_local.exists() && img_local.length() > 0) {//文件大小为0说明下载时出现异常
                        bmp = ImageUtils.decodeScaleImage(img.getLocal_file(), 160, 160);
                        if (bmp != null) {
                            ImageCache.putBitmap(img.getLocal_thumb(), bmp);
                            return bmp;
                        } else {
                            img_local.delete();
                        }
                    }
                }
                if (img.getIndentifier() != null) {
                    bmp = returnBitMap(img, "thumb");
                    if (bmp != null) {
                        ImageCache.putBitmap(img.getLocal_thumb(), bmp);
                        return bmp;
                    }
                }
            }
        }
        // Reached when every source failed or img is null; null makes onPostExecute show the
        // default image.
        return bmp;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Receives on the UI thread the percentages published by saveImage; for example, 25 is
        // shown as the resource text followed by "25%".
        int progress = values[0];
        if (pd != null) {
            String msg = context.getResources().getString(R.string.download_the_pictures_new);
            pd.setMessage(msg + progress + "%");
        }
    }

    /**
     * Makes the same message update as onProgressUpdate, but can be called from any thread because
     * it posts the change through the activity's runOnUiThread.
     */
    public void onProgress(final int progress) {
        if (pd != null) {
            final String msg = context.getResources().getString(R.string.download_the_pictures_new);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.setMessage(msg + progress + "%");
                }
            });
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(com.garlalin.doctor.R.drawable.default_image);
        }
        if (pd != null) {
            pd.dismiss();
        }
        // onEnd runs after the view and dialog are updated, on the UI thread, with the path chosen
        // in doInBackground even when loading failed.
        onEnd(local_url);
    }

    /**
     * 开启多线程
     *
     * @param type 图片类型
     */
    public void executes(String type) {
        // Above API 10 the task goes to the shared thread-pool executor, so several images load in
        // parallel; older levels use plain execute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
        else
            execute(type);
    }

    @SuppressWarnings("resource")
    public Bitmap returnBitMap(CaseImgInfo img, String type) {
        // 中等尺寸从服务器取完整图
        String load_type = type;
        if ("middle".equals(type)) {
            load_type = "full";
        }
        Bitmap myBitmap = null;

        String urlstring = null;
        // The query carries the server-side type, while the original type still decides below how
        // the response is saved and decoded.
        urlstring = "https://api.doctor-app.example/dapi/v3/patients/" + img.getPatient_id() + "/anamneses/images/" + img.getId() + "?type=" + load_type + "&method=plain";

        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = HttpsUtils.createHttpUrlRequest(urlstring, "GET");
            HttpsUtils.setClientHttpHead(connection, context);
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setDoOutput(false);
            connection.connect();
            connection.getResponseCode();
            is = connection.getInputStream();
            lenghtOfFile = connection.getContentLength();
            // With external storage the response is written to disk first and decoded from the
            // saved file; without it the stream is decoded directly and nothing is stored.
            if (FileService.externalMemoryAvailable()) {
                if ("thumb".equals(type)) {
                    String img_path = saveThumbImage(img, is);
                    if (img_path != null && new File(img_path).exists()) {
                        myBitmap = ImageUtils.decodeScaleImage(img_path, 160, 160);
                    }
                } else if ("full".equals(type)) {
                    String img_path = saveCompressImage(img, is);
                    if (img_path != null && new File(img_path).exists()) {
                        myBitmap = ImageUtils.decodeScaleImage(img_path, 640, 960);
                    }
                } else if ("middle".equals(type)) {
                    String img_path = saveCompressImage(img, is);
                    if (img_path != null && new File(img.getLocal_file()).exists()) {
                        myBitmap = ImageUtils.decodeScaleImage(img.getLocal_file(), 320, 480);
                    }
                }
            } else {
                if ("thumb".equals(type)) {
                    myBitmap = FileService.safeDecodeStream(is, 160, 160);
                } else if ("full".equals(type)) {
                    myBitmap = FileService.safeDecodeStream(is, 640, 960);
                } else if ("middle".equals(type)) {
                    myBitmap = FileService.safeDecodeStream(is, 320, 480);
                }
            }

            if (is != null) {
                is.close();
            }
        } catch (NoSuchAlgorithmException e) {
            // Each listed failure is only logged; myBitmap stays null and doInBackground goes on
            // with its remaining fallbacks, if any.
            Log.e("LoadCaseImageTask", e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e("LoadCaseImageTask", e.toString());
        } catch (KeyManagementException e) {
            Log.e("LoadCaseImageTask", e.toString());
        } catch (IOException e) {
            Log.e("LoadCaseImageTask", e.toString());
        } finally {
            // The stream and connection are released here whether the download succeeded or
            // failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    /**
     * 如果获取到缩略图为空，则生成缩略图的保存路径
     */
    public String saveThumbImage(CaseImgInfo img, InputStream is) {
        String thumb_img = null;
        if (img != null) {
            if (img.getLocal_thumb() == null || "".equals(img.getLocal_thumb().trim())) {
                // The identifier's extension is replaced by .img: "abc.jpg" becomes
                // "thumb_abc.img", "a.b.png" becomes "thumb_a.b.img", and "abc" with no dot
                // becomes "thumb_abc.img".
                String thumb_img_name = "thumb_" + img.getIndentifier();
                int i = thumb_img_name.lastIndexOf(".");
                if (i > 0) {
                    String thumb_img_name_prefix = thumb_img_name.substring(0, i);
                    thumb_img_name = thumb_img_name_prefix + ".img";
                } else {
                    thumb_img_name = thumb_img_name + ".img";
                }
                // The generated path is only returned; img itself is not updated with it here.
                thumb_img = getThumbPath(img.getPatient_id()) + "/" + thumb_img_name;

                thumb_img = saveImage(thumb_img, is);
            } else {
                // An existing local thumbnail path is overwritten with the new download.
                thumb_img = saveImage(img.getLocal_thumb(), is);
            }
        }
        return thumb_img;
    }


    /**
     * 如果获取到完整图为空，则生成完整图查看的保存路径
     */
    public String saveCompressImage(CaseImgInfo img, InputStream is) {
        String compress_img = null;
        if (img != null) {
            if (img.getLocal_file() == null || "".equals(img.getLocal_file())) {
                // Same naming as saveThumbImage but with a compress_ prefix, placed under the
                // patient's compress folder.
                String compress_img_name = "compress_" + img.getIndentifier();
                int i = compress_img_name.lastIndexOf(".");
                if (i > 0) {
                    String compress_img_name_prefix = compress_img_name.substring(0, i);
                    compress_img_name = compress_img_name_prefix + ".img";
                } else {
                    compress_img_name = compress_img_name + ".img";
                }
                compress_img = getCompressPath(img.getPatient_id()) + "/" + compress_img_name;
                compress_img = saveImage(compress_img, is);
            } else {
                compress_img = saveImage(img.getLocal_file(), is);
            }
        }
        return compress_img;
    }

    /**
     * Resolves to <external storage>/garlalin/image/case/thumb/<patient_id> and creates the folder if
     * missing. The result has no trailing slash, so callers add "/".
     */
    public static String getThumbPath(int patient_id) {
        File newFile;
        File file = Environment.getExternalStorageDirectory();
        String newDir = "garlalin" + "/image/case/" + "thumb/" + patient_id + "/";
        newFile = new File(file, newDir);
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        return newFile.getAbsolutePath();
    }

    /**
     * Same as getThumbPath, but for the compress folder that holds downloaded full images.
     */
    public static String getCompressPath(int patient_id) {
        File newFile;
        File file = Environment.getExternalStorageDirectory();
        String newDir = "garlalin" + "/image/case/" + "compress/" + patient_id + "/";
        newFile = new File(file, newDir);
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        return newFile.getAbsolutePath();
    }


    /**
     * Deletes any existing file and writes the stream to it in 16 KiB chunks. The absolute path is
     * returned, or null when opening or writing failed.
     */
    public String saveImage(String img_local, InputStream is) {
        File file = new File(img_local);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);


            byte data[] = new byte[16 * 1024];
            long total = 0;
            int count;
            if (is != null && output != null) {
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // Progress is the bytes read so far over the announced length, computed in
                    // long so total*100 cannot overflow; for example, 49152 of 196608 bytes
                    // publishes 25.
                    if (lenghtOfFile > 0) {
                        publishProgress((int) ((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
            }

            if (output != null) {
                output.close();
            }
        } catch (FileNotFoundException e) {
            path = null;
        } catch (IOException e) {
            path = null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            // A failed write can leave a truncated file, so it is removed rather than left for a
            // later load to find.
            if (path == null) {
                file.delete();
            }
        }
        return path;
    }

    /**
     * Called on the UI thread from onPostExecute with local_url, which may be null.
     */
    public abstract void onEnd(String local_url);

}
