/*
 * Paints one tab bar cell onto a canvas: a 28dp icon centered across the shared static width, the
 * label beneath it, and, when a TabBarButton.StateController holds a count above zero, a red
 * rounded badge near the top right. The highlight flag, fixed at construction, picks one of the
 * two decoded bitmaps and one of the two label colors. The badge reads the controller each time
 * draw runs, so a changed count shows on the next redraw. width must be set before drawing,
 * because every horizontal position is computed from it.
 */
package com.garlalin.doctor.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.DPIUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tab bar drawable showing an icon, a label and an optional count badge.
 */
public class RadioStateDrawable extends Drawable
{
    /**
     * shade
     */
    public static final int SHADE_GRAY = 0x00;
    /**
     * Values 0 to 6 are matched by setShade's switch; any other value falls to its default branch.
     */
    public static final int SHADE_BLUE = 0x01;
    public static final int SHADE_MAGENTA = 0x02;
    public static final int SHADE_YELLOW = 0x03;
    public static final int SHADE_GREEN = 0x04;
    public static final int SHADE_RED = 0x05;
    public static final int SHADE_ORANGE = 0x06;
    /**
     * Cell width in pixels, shared by all instances; draw centers the icon and label on it and
     * places the badge from its right edge.
     */
    public static int width = 0;
    public static int screen_width = 0;

    /**
     * Gradient built from the shade colors by the second constructor or by setShade.
     */
    LinearGradient lineargradient;
    private String label;
    private boolean highlight;
    private Bitmap bitmap;
    private Bitmap h_bitmap;
    /**
     * Counter shared with the owning button; when it is null, no badge is drawn.
     */
    private TabBarButton.StateController stateController;
    Context context;

    /**
     * Both bitmaps are decoded before setShade runs, because the non-highlighted branch of
     * setShade reads bitmap's height.
     */
    public RadioStateDrawable(Context context, int res, int h_res, String label, boolean highlight, int shade)
    {
        this.highlight = highlight;
        this.context = context;
        this.label = label;
        h_bitmap = decodeRaw(h_res);
        bitmap = decodeRaw(res);
        setShade(shade);
    }

    public RadioStateDrawable(Context context, int res, int h_res, String label, boolean highlight, int shadeTop, int shadeBottom)
    {
        this.highlight = highlight;
        this.context = context;
        this.label = label;
        h_bitmap = decodeRaw(h_res);
        bitmap = decodeRaw(res);
        int[] gradient = new int[]{shadeTop, shadeBottom};
        // The gradient runs vertically from 0 to the icon bitmap's height and is mirrored beyond
        // it.
        lineargradient = new LinearGradient(0, 0, 0, bitmap.getHeight(), gradient, null, Shader.TileMode.MIRROR);
    }

    @Override
    public void draw(Canvas canvas)
    {
        int width = RadioStateDrawable.width;
        int di_size = DPIUtils.dip2px(28);
        // Example: with width 200 and dip2px(28) returning 56, pixel_left is 72 and the icon fills
        // x 72 to 128.
        int pixel_left = (width - di_size) / 2;
        int pixel_top = DPIUtils.dip2px(6);
        canvas.drawColor(Color.TRANSPARENT);
        Paint lable_paint = new Paint();

        Rect rect = new Rect(pixel_left, pixel_top, pixel_left + di_size, pixel_top + di_size);

        if (highlight)
        {
            canvas.drawBitmap(h_bitmap, null, rect, null);
            lable_paint.setColor(context.getResources().getColor(R.color.tab_text_highlight_color));
        }
        else
        {
            canvas.drawBitmap(bitmap, null, rect, null);
            lable_paint.setColor(context.getResources().getColor(R.color.tab_text_normal_color));
        }

        lable_paint.setStyle(Paint.Style.FILL);
        lable_paint.setTextSize(DPIUtils.dip2px(12));
        lable_paint.setTypeface(Typeface.DEFAULT);
        lable_paint.setTextAlign(Paint.Align.CENTER);
        lable_paint.setAntiAlias(true);
        // The text is centered on width / 2, with its baseline dip2px(16) below the icon's bottom
        // edge.
        canvas.drawText(label, RadioStateDrawable.width / 2, pixel_top + di_size + DPIUtils.dip2px(16), lable_paint);

        // getNum is checked for null before it is unboxed for the > 0 comparison.
        if (stateController != null && stateController.getNum() != null && stateController.getNum() > 0)
        {
            String sublabel = "";
            // Counts of 10000 or more show a single space in 8dp text instead of digits, so the
            // badge shrinks to a small red circle.
            if (stateController.getNum() >= 10000)
            {
                sublabel = " ";
            }
            else
            {
                sublabel = stateController.getNum().toString();
            }
            Paint numberpaint = new Paint();
            numberpaint.setColor(Color.WHITE);
            numberpaint.setStyle(Paint.Style.FILL);
            if(" ".equals(sublabel))
                numberpaint.setTextSize(DPIUtils.dip2px(8));
            else
                numberpaint.setTextSize(DPIUtils.dip2px(13));
            numberpaint.setTypeface(Typeface.DEFAULT_BOLD);
            numberpaint.setFakeBoldText(true);
            numberpaint.setTextAlign(Paint.Align.CENTER);
            numberpaint.setAntiAlias(true);

            float number_center_y = DPIUtils.dip2px(16);
            // The badge text is centered dip2px(32) left of the cell's right edge, with its
            // baseline dip2px(16) down from the top.
            float number_center_x = RadioStateDrawable.width - DPIUtils.dip2px(32);

            float[] widths = new float[sublabel.length()];
            numberpaint.getTextWidths(sublabel, widths);
            float number_sum_width = 0;
            Paint.FontMetrics fontMetrics = numberpaint.getFontMetrics();
            float number_height = fontMetrics.descent - fontMetrics.top;

            float number_width =0;
            RectF numberback_rect = new RectF();

            // The background is centered dip2px(4) above the text baseline and is as tall as the
            // font's descent minus its top.
            numberback_rect.top = number_center_y - DPIUtils.dip2px(4) - number_height / 2;
            numberback_rect.bottom = numberback_rect.top + number_height;
            Paint numberback_paint = new Paint();
            numberback_paint.setAntiAlias(true);
            numberback_paint.setStyle(Paint.Style.FILL);
            numberback_paint.setColor(Color.RED);

            // Badge is at least as wide as it is tall
            for (int i = 0; i < widths.length; i++)
            {
                // Only the last pass counts. It leaves number_width as the full text width plus
                // dip2px(6), raised to number_height if smaller. sublabel is never empty, so the
                // loop runs at least once and left and right are always set. Example: with height
                // 30 and padding 12, text 24 wide gives 36, a pill; text 8 wide gives 20, raised
                // to 30, a circle.
                number_sum_width += widths[i];
                number_width =(number_sum_width + DPIUtils.dip2px(6));
                number_width=number_width>number_height ? number_width : number_height;
                numberback_rect.left = number_center_x - number_width / 2;
                numberback_rect.right = numberback_rect.left + number_width;
            }
            // A corner radius of half the height rounds the short sides fully.
            canvas.drawRoundRect(numberback_rect, number_height / 2, number_height / 2, numberback_paint);

            canvas.drawText(sublabel, number_center_x, number_center_y, numberpaint);
        }
    }

    /**
     * Alpha and color filters are ignored, and getOpacity reports UNKNOWN.
     */
    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }


    /**
     * Rebuilds lineargradient from a shade constant. A highlighted drawable ignores shade and uses
     * white to help_button_view over 10 pixels. Otherwise the color pair chosen by shade spans the
     * bitmap's height, and an unknown shade gets a two-element array of zeros.
     */
    public void setShade(int shade)
    {
        int[] gradient;

        if (highlight)
        {
            gradient = new int[]{context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.help_button_view)};
            lineargradient = new LinearGradient(0, 0, 0, 10, gradient, null, Shader.TileMode.MIRROR);
        }
        else
        {
            switch (shade)
            {
                case SHADE_GRAY:
                    gradient = new int[]{context.getResources().getColor(R.color.gray), context.getResources().getColor(R.color.light_gray)};
                    break;
                case SHADE_BLUE:
                    gradient = new int[]{Color.CYAN, Color.BLUE};
                    break;
                case SHADE_MAGENTA:
                    gradient = new int[]{Color.YELLOW, Color.rgb(292, 52, 100)};
                    break;
                case SHADE_YELLOW:
                    gradient = new int[]{Color.BLACK, Color.rgb(255, 126, 0)};
                    break;

                case SHADE_GREEN:
                    gradient = new int[]{Color.GREEN, Color.rgb(0, 79, 4)};
                    break;
                case SHADE_RED:
                    gradient = new int[]{Color.YELLOW, context.getResources().getColor(R.color.font_purple)};
                    break;
                case SHADE_ORANGE:
                    gradient = new int[]{Color.rgb(255, 126, 0), Color.rgb(255, 90, 0)};
                    break;
                default:
                    gradient = new int[2];
            }
            lineargradient = new LinearGradient(0, 0, 0, bitmap.getHeight(), gradient, null, Shader.TileMode.MIRROR);
        }
    }

    /**
     * The same controller is set on both drawables of a button, so both read one count.
     */
    public void setStateController(TabBarButton.StateController stateController)
    {
        this.stateController = stateController;
    }

    /**
     * Reads a raw resource into a Bitmap and closes the stream in finally, ignoring a failed
     * close; BitmapFactory.decodeStream returns null when the data can't be decoded.
     */
    private Bitmap decodeRaw(int res)
    {
        InputStream is = context.getResources().openRawResource(res);
        try
        {
            return BitmapFactory.decodeStream(is);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
