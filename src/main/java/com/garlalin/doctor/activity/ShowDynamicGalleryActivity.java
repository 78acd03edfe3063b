/*
 * Shows the images of a group post as a swipeable full-screen pager with an "n/total" counter and
 * a popup for saving the current image. `init` wires the back and more buttons, reads the `data`
 * list and start `position`, and inflates one page view per image. It then builds the dot row,
 * registers the page listener, attaches `DynamicImagePagerAdapter` and jumps to the start page.
 * Each page change goes through `setSelectPager`, which keeps the dots and the counter in step.
 * The more button rebuilds the popup through `initPop` on every tap; its Save button renders the
 * visible page to a bitmap and stores it in the gallery.
 */
package com.garlalin.doctor.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DynamicImagePagerAdapter;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.FileUtils;
import com.garlalin.doctor.tool.ScreenshotUtil;
import com.garlalin.doctor.view.FixedViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShowDynamicGalleryActivity extends BaseActivity {
    /**
     * `ll_popup` is set only by `initPop`, so it is null until the popup is first built.
     */
    private LinearLayout dot_layout, ll_popup;
    private FixedViewPager dynamic_image_gallery;
    private TextView back, pic_num;
    private DynamicImagePagerAdapter adapter;
    private List<GroupDynamicImage> imageData;
    private ImageView opt_more;
    /**
     * Stays null until the more button is tapped, and is replaced by a new window on every tap.
     */
    private PopupWindow pop = null;
    private View parentView;
    private int position;

    @Override
    protected void setCurrentContentView() {
        // The inflated root is kept so the popup can be anchored to it in `showAtLocation`.
        parentView = getLayoutInflater().inflate(R.layout.activity_show_dynamic_gallery, null);
        setContentView(parentView);

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        opt_more = (ImageView) findViewById(R.id.opt_more);
        opt_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `initPop` must run first, because it creates `pop` and `ll_popup`. Their
                // slide-in animation starts before the popup appears at the bottom of the screen.
                initPop();
                ll_popup.startAnimation(AnimationUtils.loadAnimation(getCurrentActivity(), R.anim.activity_translate_in));
                pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        });

        pic_num = (TextView) findViewById(R.id.pic_num);

        imageData = getIntent().getParcelableArrayListExtra("data");
        // The start page defaults to 0 when the extra is missing.
        position = getIntent().getIntExtra("position", 0);
        List<View> list = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(this);

        if (imageData != null && imageData.size() > 0) {
            for (int i = 0; i < imageData.size(); i++) {
                View view = inflater.inflate(R.layout.show_big_image_layout, null);
                list.add(view);
            }
        }
        dot_layout = (LinearLayout) findViewById(R.id.dot_layout);
        // This needs `imageData` and `dot_layout` already set, which is why it comes after both
        // are read.
        setDotView();
        dynamic_image_gallery = (FixedViewPager) findViewById(R.id.dynamic_image_gallery);
        adapter = new DynamicImagePagerAdapter(this, list, imageData);
        // The listener is registered before `setCurrentItem`, so the jump to a non-zero start page
        // also reaches `setSelectPager`.
        dynamic_image_gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This `position` is the listener's parameter; the field of the same name keeps
                // the start page.
                setSelectPager(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        dynamic_image_gallery.setAdapter(adapter);
        dynamic_image_gallery.setCurrentItem(position, true);
        // The counter is set directly as well, covering a start page of 0, which does not trigger
        // `onPageSelected`. For example, position 2 of 5 images shows "3/5".
        pic_num.setText((position + 1) + "/" + imageData.size());
    }

    /**
     * Ignores any index outside the dot count, so with fewer than two images, which means no dots,
     * neither the dots nor the counter change. With 3 images and page 1 selected, every dot is
     * cleared, dot 1 is selected and the counter reads "2/3".
     */
    private void setSelectPager(int position) {
        if (position >= 0 && position < dot_layout.getChildCount()) {
            for (int i = 0; i < dot_layout.getChildCount(); i++) {
                dot_layout.getChildAt(i).setSelected(false);

            }
            dot_layout.getChildAt(position).setSelected(true);
            pic_num.setText((position + 1) + "/" + imageData.size());
        }
    }

    public void initPop() {
        pop = new PopupWindow(getCurrentActivity());

        View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);

        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The blank background, together with focusable and outside-touchable, lets Back and
        // touches outside the popup dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        TextView view_line = (TextView) view.findViewById(R.id.view_line);
        LinearLayout publish_dynamic_case = (LinearLayout) view.findViewById(R.id.publish_dynamic_case);
        Button save_btn = (Button) view.findViewById(R.id.item_popupwindows_publish_dynamic);
        Button cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        // Hides the divider line and the publish entry and relabels the remaining button as "保存"
        // (Save), so the shared popup layout offers only Save and Cancel here.
        view_line.setVisibility(View.GONE);
        publish_dynamic_case.setVisibility(View.GONE);
        save_btn.setText("保存");
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage();//保存图片
                pop.dismiss();
                // Every close path dismisses the window and clears the slide animation on
                // `ll_popup`.
                ll_popup.clearAnimation();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });

        // A tap on the popup's root area also closes it.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
    }

    /**
     * Saves what the current page's view draws, via `ScreenshotUtil.getViewBitmap`, rather than a
     * source file. The success toast is shown after `FileUtils.saveImageToGallery` returns.
     */
    private void saveImage() {
        int current = dynamic_image_gallery.getCurrentItem();
        adapter.getCurrentData(current);
        View currentView = adapter.getCurrentView(current);
        Bitmap screen_bitmap = ScreenshotUtil.getViewBitmap((ViewGroup) currentView);
        FileUtils.saveImageToGallery(getCurrentActivity(), screen_bitmap);
        Toast.makeText(getCurrentActivity(), "保存成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds dots only for two or more images: one 15dp `ImageView` per image with 10px padding,
     * all sharing one `LayoutParams`, with the first one selected. The row is then set to GONE, so
     * the dots track selection while the counter text is what stays visible.
     */
    private void setDotView() {
        if (!(imageData == null || imageData.size() <= 0)) {
            if (imageData.size() >= 2) {
                int wh = DPIUtils.dip2px(15);
                // Old dots are removed first so repeated calls do not add duplicates.
                dot_layout.removeAllViews();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(wh, wh);
                for (int i = 0; i < imageData.size(); i++) {
                    ImageView dot = new ImageView(getCurrentActivity());
                    dot.setPadding(10, 10, 10, 10);
                    dot.setLayoutParams(params);
                    dot.setImageResource(R.drawable.dot_select);
                    dot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    dot.setSelected(false);
                    dot_layout.addView(dot);
                }
                dot_layout.getChildAt(0).setSelected(true);
                dot_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        // Back just finishes the activity, without the base class handling.
        finish();
    }
}
