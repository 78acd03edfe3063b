/*
 * Template for tab pages: onCreateView asks the subclass for its layout, stores it as mainView and
 * calls init with it before returning it. The title and right-button helpers look up title_text
 * and right_btn inside mainView. They therefore do nothing before onCreateView, or when the layout
 * lacks those ids. A toast helper and two boolean preferences in the "androidClient" file complete
 * the shared tools.
 */
package com.garlalin.doctor.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;

/**
 * Base of the tab pages. A page inflates its own layout, with its own title bar, and hands over
 * the hosting FrameActivity; init then runs on the inflated view.
 */
public abstract class BaseFragment extends Fragment {

	private FrameActivity currentActivity;
	private View mainView;
	private Toast toast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mainView is set before init, so init can already call setPageTitle and the right-button
		// setters.
		mainView = setCurrentContentView(inflater, container);
		init(mainView, savedInstanceState);
		return mainView;
	}

	protected abstract View setCurrentContentView(LayoutInflater inflater, ViewGroup container);

	protected abstract void init(View view, Bundle savedInstanceState);

	/**
	 * The host is not derived from getActivity(); until a caller sets it, getCurrentActivity
	 * returns null.
	 */
	public void setCurrentActivity(FrameActivity activity) {
		this.currentActivity = activity;
	}

	public FrameActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setPageTitle(int resId) {
		if (mainView == null) {
			return;
		}
		TextView title_text = (TextView) mainView.findViewById(R.id.title_text);
		if (title_text != null) {
			title_text.setText(resId);
		}
	}

	public void setTitleBtnRight(int resId, OnClickListener listener) {
		// The right_btn view must be a Button, or this cast throws.
		Button right_btn = (Button) getRightButtonView();
		if (right_btn == null) {
			return;
		}
		// Clears any image left by setImageTitleBtnRight, so the button shows text only.
		right_btn.setCompoundDrawables(null, null, null, null);
		right_btn.setText(resId);
		right_btn.setOnClickListener(listener);
		right_btn.setVisibility(View.VISIBLE);
	}

	public void setImageTitleBtnRight(int drawableRes, OnClickListener listener) {
		Button right_btn = (Button) getRightButtonView();
		if (right_btn == null) {
			return;
		}
		Drawable drawable = getResources().getDrawable(drawableRes);
		// setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
		// minimum width and height.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		// The text is cleared so that only the image, on the left, shows.
		right_btn.setText("");
		right_btn.setCompoundDrawables(drawable, null, null, null);
		right_btn.setOnClickListener(listener);
		right_btn.setVisibility(View.VISIBLE);
	}

	public View getRightButtonView() {
		return mainView == null ? null : mainView.findViewById(R.id.right_btn);
	}

	/**
	 * One toast at a time: a new one replaces the pending one, so cancelToast removes whatever
	 * this page still shows.
	 */
	public void showLongToast(String text) {
		cancelToast();
		toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
		toast.show();
	}

	public void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	public void putBooleanToPreference(String key, boolean value) {
		// commit writes to storage before returning.
		getActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	public boolean getBooleanFromPreference(String key, boolean defValue) {
		return getActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getBoolean(key, defValue);
	}
}
