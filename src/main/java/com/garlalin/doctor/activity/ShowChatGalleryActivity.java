/*
 * Shows the images of a one-to-one chat as a swipeable pager. It opens the Hyphenate conversation
 * named by the `user_name` extra and collects the image bodies of its messages in message order.
 * It then turns the `position` extra, an index among all messages, into an index among the images
 * only. One page view is inflated per image, and `ChatImagePagerAdapter` receives the views and
 * bodies together. Back calls `adapter.finishTask()` before finishing.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ChatImagePagerAdapter;
import com.garlalin.doctor.view.FixedViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShowChatGalleryActivity extends BaseActivity {

    private FixedViewPager chat_image_gallery;

    private ChatImagePagerAdapter adapter;

    private EMConversation conversation;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.show_chat_image_layout);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void init(Bundle savedInstanceState) {

        String username = getIntent().getStringExtra("user_name");
        // `position` indexes the conversation's full message list, not the images; `current` is
        // the matching image index.
        int position = getIntent().getIntExtra("position", 0);
        int current = 0;

        // The final `true` asks the SDK to create the conversation if it does not exist.
        conversation = EMClient.getInstance().chatManager().getConversation(
                username, EMConversation.EMConversationType.Chat, true);

        List<View> list = new ArrayList<>();

        List<EMImageMessageBody> imageData = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);
        if (conversation != null) {

            // Only the messages the conversation currently holds in memory are scanned.
            int msg_size = conversation.getAllMessages().size();
            for (int i = 0; i < msg_size; i++) {
                EMMessage message = conversation.getAllMessages().get(i);
                if (message.getType() == EMMessage.Type.IMAGE) {
                    EMImageMessageBody imgBody = (EMImageMessageBody) message
                            .getBody();
                    imageData.add(imgBody);
                    // When the selected message is an image, it was just appended, so its image
                    // index is size minus one. For example, with messages [text, image, text,
                    // image] and position 3, two images have been added, so `current` is 1. If the
                    // message at `position` is not an image, `current` stays 0.
                    if (i == position) {
                        current = imageData.size() - 1;
                    }
                }
            }

        }

        // `imageData` is never null here, so only an empty list skips page creation.
        if (imageData != null && imageData.size() > 0) {
            for (int i = 0; i < imageData.size(); i++) {
                View view = inflater.inflate(R.layout.show_big_image_layout, null);
                list.add(view);
            }
        }

        chat_image_gallery = (FixedViewPager) findViewById(R.id.chat_image_gallery);
        adapter = new ChatImagePagerAdapter(this, list, imageData);
        chat_image_gallery.setAdapter(adapter);
        // Passing true animates the scroll to the selected image.
        chat_image_gallery.setCurrentItem(current, true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Lets the adapter end its pending loads before the activity finishes.
            adapter.finishTask();
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
