/*
 * Loads an image given by URL into an ImageView on a background thread, reusing a local copy when
 * one exists. doInBackground first decodes the path passed to the constructor. Otherwise it
 * replaces that path with an md5-based file from getLocalImageFullPath and downloads. returnBitMap
 * writes the response to that path through saveImage, which publishes progress to the optional
 * dialog. onPostExecute shows the bitmap or a default drawable and passes the final path to onEnd.
 * The path field is shared between these steps, so it must be set before returnBitMap runs.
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
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.https.HttpsUtils;
import com.garlalin.doctor.log.Log;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.Md5Encrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * 请在调用时尽量加锁（可以用boolean元素当标志，来控制多线程），避免因同一张图片同时下载多次，损耗硬件设备的使用性能
 *
 */
public abstract class LoadOurImageTask extends AsyncTask<Object, Integer, Bitmap> {
    private BaseActivity context;
    private ImageView image = null;
    private ProgressDialog pd;
    /**
     * Local file to try first; doInBackground overwrites it with the URL-derived path before
     * downloading, and onEnd receives whatever value it ends with.
     */
    private String path;
    /**
     * Set by returnBitMap from the response and read by saveImage to compute percentages; no
     * progress is published when it is zero or negative.
     */
    private int lenghtOfFile;

    public LoadOurImageTask(BaseActivity context, ImageView image, String path) {
        this.context = context;
        this.path = path;
        this.image = image;
        this.pd = null;
    }

    public LoadOurImageTask(BaseActivity context, ImageView image, String path, ProgressDialog pd) {
        this.context = context;
        this.path = path;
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
    //备注:此处一律取图640*960尺寸
    @Override
    protected Bitmap doInBackground(Object... params) {
        // params[0] is the remote URL; with a null URL only the constructor's path is tried.
        String url = (String) params[0];
        Bitmap bmp = null;
        if (path != null && new File(path).exists()) {
            bmp = ImageUtils.decodeScaleImage(path, 640, 960);
            if (bmp != null) {
                ImageCache.putBitmap(path, bmp);
                return bmp;
            } else {
                // An undecodable local file is deleted so it is not reused, and loading falls
                // through to the download.
                new File(path).delete();
            }
        }
        if (url != null) {
            // Must be assigned before returnBitMap, because returnBitMap saves into this field.
            path = getLocalImageFullPath(url);
            bmp = returnBitMap(url);
            if (bmp != null) {
                ImageCache.putBitmap(path, bmp);
                return bmp;
            }
        }
        // Null makes onPostExecute show the default image, while path keeps the last value
        // assigned to it.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        if (pd != null) {
            String msg = context.getResources().getString(R.string.download_the_pictures_new);
            pd.setMessage(msg + progress + "%");
        }
    }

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
        // path is the derived file even when the download failed, so onEnd may receive a path to a
        // file that does not exist.
        onEnd(path);
    }

    /**
     * 开启多线程
     *
     * @param url 图片地址
     */
    public void executes(String url) {
        // Above API 10 the task runs on the shared thread-pool executor, so several loads run in
        // parallel; older levels use execute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            execute(url);
    }

    @SuppressWarnings("resource")
    public Bitmap returnBitMap(String url) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = HttpsUtils.createHttpUrlRequest(url, "GET");
            HttpsUtils.setClientHttpHead(connection, context);
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.connect();
            is = connection.getInputStream();
            lenghtOfFile = connection.getContentLength();
            // With external storage the download is saved to path and decoded from there, which is
            // how a later call finds it locally; without it the stream is decoded at 640x960 and
            // nothing is saved.
            if (FileService.externalMemoryAvailable()) {
                String img_path = saveImage(path, is);
                if (img_path != null && new File(img_path).exists()) {
                    myBitmap = ImageUtils.decodeScaleImage(img_path, 640, 960);
                }
            } else {
                myBitmap = FileService.safeDecodeStream(is, 640, 960);
            }

            if (is != null) {
                is.close();
            }
        } catch (NoSuchAlgorithmException e) {
            // Failures are logged and null is returned, which leads to the default image.
            Log.e("LoadOurImageTask", e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e("LoadOurImageTask", e.toString());
        } catch (KeyManagementException e) {
            Log.e("LoadOurImageTask", e.toString());
        } catch (IOException e) {
            Log.e("LoadOurImageTask", e.toString());
        } finally {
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
     * Names the file by the md5 of the URL plus ".img" in garlalin/image/default, creating the folder
     * if missing. The same URL always maps to the same file, so a later load finds it locally.
     */
    public static String getLocalImageFullPath(String img_url) {
        String md5 = Md5Encrypt.md5(img_url);
        String img_name = md5 + ".img";
        File newFile;
        File file = Environment.getExternalStorageDirectory();
        String newDir = "garlalin" + "/image/" + "default/";
        newFile = new File(file, newDir);
        if (!newFile.exists()) {
            newFile.mkdirs();
        }
        return newFile.getAbsolutePath() + "/" + img_name;
    }

    /**
     * Deletes any existing file, then writes in 16 KiB chunks. If the write fails, the partial
     * file is deleted and null is returned.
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
                    // For example, 8192 bytes of a 32768-byte response publishes 25; the long
                    // total keeps total*100 from overflowing.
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
            if (path == null) {
                file.delete();
            }
        }
        return path;
    }

    /**
     * Receives path on the UI thread after the view and dialog are updated.
     */
    public abstract void onEnd(String local_url);

}
