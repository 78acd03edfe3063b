/*
 * A tab bar radio button whose button image is a state list holding two RadioStateDrawables, a
 * highlighted one for checked or pressed states and a plain one, plus a fallback drawable. Both
 * drawables share the button's single StateController, and setNum on it invalidates the button so
 * the badge count is redrawn. One of the setState overloads must run before the button shows
 * either drawable.
 */
package com.garlalin.doctor.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.garlalin.doctor.R;

public class TabBarButton extends RadioButton
{
    /**
     * Created with the button and never replaced, so the drawables and every caller of
     * getStateController see the same counter.
     */
    private StateController stateController=new StateController();
    Context context;

    public TabBarButton(Context context)
    {
        super(context);
        this.context = context;
    }

    public TabBarButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Create a StateDrawable dependent on current focus/checked/normal state
     *
     * @param pressed On focus and selected or just being touched
     * @param normal  On normal state
     */
    private void setStateImageDrawables(Drawable pressed, Drawable normal)
    {
        // StateListDrawable uses the first entry whose states all match, so order decides. Enabled
        // and pressed shows the highlight even when the button is unchecked. The empty set comes
        // last and catches anything else, such as a disabled unchecked button, with
        // bottom_bar_highlight.
        StateListDrawable stateDrawable = new StateListDrawable();
        Drawable shadowDrawable = getResources().getDrawable(R.drawable.bottom_bar_highlight);
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_window_focused}, pressed);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_window_focused}, normal);
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, pressed);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, pressed);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, normal);
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, pressed);
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        stateDrawable.addState(new int[]{}, shadowDrawable);
        setButtonDrawable(stateDrawable);
    }

    public StateController getStateController()
    {
        return stateController;
    }

    public void setState(String label, int res, int h_res)
    {
        // SHADE_RED has no effect on highlightDrawable.
        RadioStateDrawable normalDrawable = new RadioStateDrawable(context, res, h_res, label, false, RadioStateDrawable.SHADE_GRAY);
        RadioStateDrawable highlightDrawable = new RadioStateDrawable(context, res, h_res, label, true, RadioStateDrawable.SHADE_RED);
        // Both drawables get the same controller, so the badge shows in either state.
        normalDrawable.setStateController(stateController);
        highlightDrawable.setStateController(stateController);
        setStateImageDrawables(highlightDrawable, normalDrawable);
    }
    public void setState(String label, int res, int h_res, int shademax, int shademin)
    {
        // shademax shades the plain drawable; shademin is ignored, because setShade skips shade
        // for highlighted drawables.
        RadioStateDrawable normalDrawable = new RadioStateDrawable(context, res, h_res, label, false, shademax);
        RadioStateDrawable highlightDrawable = new RadioStateDrawable(context, res, h_res, label, true, shademin);
        normalDrawable.setStateController(stateController);
        highlightDrawable.setStateController(stateController);
        setStateImageDrawables(highlightDrawable, normalDrawable);
    }

    /**
     * Non-static inner class, so setNum can call the enclosing button's invalidate.
     */
    public class StateController{
        private Integer num;

        public void addNum(){
            // The count starts as null, which means no badge, and the first call sets it to 1.
            // addNum does not call invalidate, so the new count appears on the next redraw.
            if(num==null)
                num=new Integer(1);
            else
                num++;
        }

        public Integer getNum()
        {
            return num;
        }

        public void setNum(Integer num)
        {
            this.num = num;
            invalidate();
        }
    }
}
