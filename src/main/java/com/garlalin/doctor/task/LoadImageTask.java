/*
 * Decodes a chat image message's thumbnail on a background thread and makes the ImageView open the
 * chat gallery when tapped. doInBackground reads ten positional arguments, tries three local files
 * in turn, and asks the chat manager to download the attachment when none exists. onPostExecute
 * then either shows and caches the bitmap and sets a click listener, or asks the adapter to redraw
 * its views.
 */
package com.garlalin.doctor.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.ImageUtils;
import com.garlalin.doctor.activity.ShowChatGalleryActivity;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.tool.FileService;

import java.io.File;

public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

    private ImageView iv = null;
    String localFullSizePath = null;
    String thumbnailPath = null;
    String remotePath = null;
    EMMessage message = null;
    Activity activity = null;
    EMMessage.ChatType chatType;
    BaseAdapter adapter ;
    private String user_name;
    private int position;

    @Override
    protected Bitmap doInBackground(Object... args) {
        // Arguments must come in this order and with these types: thumbnail path, full-size path,
        // remote path, chat type, ImageView, Activity, message, adapter, user name, Integer
        // position; a wrong type throws ClassCastException.
        thumbnailPath = (String) args[0];
        localFullSizePath = (String) args[1];
        remotePath = (String) args[2];
        chatType = (EMMessage.ChatType) args[3];
        iv = (ImageView) args[4];
        activity = (Activity) args[5];
        message = (EMMessage) args[6];
        adapter= (BaseAdapter) args[7];
        user_name = (String) args[8];
        position = (Integer)args[9];
        Bitmap bitmap = null;
        EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();
        if (thumbnailPath != null && new File(thumbnailPath).exists()) {
            bitmap = ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
        } else if (new File(imgBody.thumbnailLocalPath()).exists()) {
            bitmap = ImageUtils.decodeScaleImage(imgBody.thumbnailLocalPath(), 160, 160);
        } else if (localFullSizePath != null && new File(localFullSizePath).exists()) {
            // The thumbnail is made from the full-size image and saved to thumbnailPath, so the
            // next load takes the first branch.
            bitmap = ImageUtils.decodeScaleImage(localFullSizePath, 160, 160);
            // save thumbnail bitmap
            if (bitmap != null && thumbnailPath != null)
                FileService.saveBitmap(bitmap, thumbnailPath);
        } else {
            //去服务器请求加载
            EMClient.getInstance().chatManager().downloadAttachment(message);
        }
        // Null here means no local file was decoded, including the case where a download was
        // requested.
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (image != null) {

            //非发送的消息标记为成功
            if(message != null && message.direct() != EMMessage.Direct.SEND)
                message.setStatus(EMMessage.Status.SUCCESS);
            iv.setImageBitmap(image);
            // Cached under thumbnailPath, the same key that is stored in the view's tag.
            ImageCache.putBitmap(thumbnailPath, image);
            iv.setClickable(true);
            iv.setTag(thumbnailPath);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ShowChatGalleryActivity.class);
                    intent.putExtra("user_name", user_name);
                    intent.putExtra("position",position);
                    // A received message that is not yet acked is marked and acknowledged as read
                    // before the gallery opens; a failed ack is only printed and does not stop the
                    // gallery.
                    if (message != null && message.direct() == EMMessage.Direct.RECEIVE && !message.isAcked()) {
                        message.setAcked(true);
                        try {
                            EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    activity.startActivity(intent);
                }
            });
        }else{
            // With no bitmap, the adapter is told to refresh its views.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * 该方法负责将传过来的地址转换成缩略图的地址
     */
    public static String getThumbnailImagePath(String imagePath) {
        // Inserts "th" before the file name: "/a/b/img.jpg" becomes "/a/b/thimg.jpg"; with no
        // slash, lastIndexOf returns -1, so "img.jpg" becomes "thimg.jpg".
        String thumbnailImagePath = imagePath.substring(0, imagePath.lastIndexOf("/") + 1);
        thumbnailImagePath += "th" + imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
        EMLog.d("msg", "original image path:" + imagePath);
        EMLog.d("msg", "thum image path:" + thumbnailImagePath);
        return thumbnailImagePath;
    }
}
