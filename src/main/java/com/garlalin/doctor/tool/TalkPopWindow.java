/*
 * Shows a full-screen popup with a reply box at the bottom, opens the soft keyboard, and reports
 * back through OnSendMessage so the host can scroll its list. pop() builds the window and wires
 * its listeners. A layout listener compares the box's screen position with its first one to detect
 * the keyboard. Handler messages posted at 200 and 400 ms refocus the box and then report a scroll
 * value built from the setOffSet fields. Sending a reply or tapping outside the box dismisses the
 * popup.
 */
package com.garlalin.doctor.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.R;

public class TalkPopWindow {

	String hint = "";
	Activity activity;
	PopupWindow pw;
	EditText et;
	TextView bt;
	TextView paste;
	LinearLayout tempView;
	OnSendMessage onSendMessage;
	ListView listView;
	View ItemView;
	int style = 0;
	int height = 0;
	public TalkPopWindow(Activity activity, OnSendMessage onSendMessage) {
		this.activity = activity;
		this.onSendMessage = onSendMessage;
	}
	public TalkPopWindow(Activity activity, OnSendMessage onSendMessage, int style) {
		this.activity = activity;
		this.onSendMessage = onSendMessage;
		this.style=style;
	}
	boolean toShow = true;
	public TalkPopWindow(Activity activity, String hint, OnSendMessage onSendMessage) {
		this.activity = activity;
		this.onSendMessage = onSendMessage;
		this.hint = hint;
	}

	/**
	 * Callbacks to the host: the trimmed reply text, the height the reply box has risen (0 when it
	 * drops back or the popup closes), and a scroll distance with a matching duration once the
	 * popup has settled.
	 */
	public interface OnSendMessage {
		void onSendMessage(String str);

		void onRefreshlayout(int height);

		void onPopFinishedDelay(int scrollValue,int duration);
	}

	View view = null;
	int containerHeight = 0;
	int paddingottom = 0;
	public void pop() {
			toShow = true;
			view = activity.getLayoutInflater().inflate(R.layout.message_popwindow, null);
			paste = (TextView) view.findViewById(R.id.paste);
			paste.setVisibility(View.GONE);
			pw = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			et = (EditText) view.findViewById(R.id.edit_reply);
			bt = (TextView) view.findViewById(R.id.btn_reply);
			tempView=(LinearLayout)view.findViewById(R.id.edit_reply_ly);
			// Measuring with unspecified specs gives the reply row's natural height.
			// containerHeight is later used as a scroll distance.
			tempView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			containerHeight=tempView.getMeasuredHeight();
			view.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Track how far the input box moved up since it was first laid out
							int[] location = new int[2];
							et.getLocationOnScreen(location);
							// The first layout where the box has a positive screen y becomes the
							// baseline; since height is only set while zero, it keeps that value
							// across later layouts and later pop() calls on this object.
							if(height==0&&location[1]>0){
								height=location[1];
							}
							int changeHegiht=height-location[1];
							// toShow stays true until the first movement, after which every layout
							// is handled: a rise of e.g. 600 px reports 600, while a box back at
							// its baseline (keyboard hidden) reports 0 and closes the popup.
							if(!toShow||(changeHegiht!=0)){
								toShow=false;
								if(changeHegiht>0){
									onSendMessage.onRefreshlayout(changeHegiht);
								}else{
									onSendMessage.onRefreshlayout(0);
									pw.dismiss();
								}
							}
						}
					});
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSoftKeyboard(et, activity);
					pw.dismiss();
				}
			});

			if(!StringUtils.isEmpty(hint)){
				et.setHint(hint);
			}
			et.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showSoftKeyboard(et, activity);

				}
			});
			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						bt.setBackgroundResource(R.drawable.bg_et_highlight);
					} else {
						bt.setBackgroundResource(R.drawable.date_select_retangle);
					}
					paste.setVisibility(View.GONE);
				}
			});
			// Long press reveals the paste button; returning false leaves the long click
			// unconsumed so the EditText's own long-press handling still runs.
			et.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					paste.setVisibility(View.VISIBLE);
					paste.setOnClickListener(new OnClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							ClipboardManager cmb = (ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							CharSequence clip = cmb.getText();
							if (clip != null) {
								// Clipboard text is appended at the end rather than at the cursor,
								// and the cursor is then moved to the new end.
								et.setText(et.getText().toString() + clip);
								et.setSelection(et.getText().length());
							}
							paste.setVisibility(View.GONE);
						}
					});
					return false;
				}
			});
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Whitespace-only input shows the empty-reply toast instead of calling back;
					// the popup closes in both cases.
					if (et.getText().toString().trim().length() > 0) {
						onSendMessage.onSendMessage(et.getText().toString()
								.trim());
					} else {
						Toast.makeText(activity, "回复不能为空！", Toast.LENGTH_SHORT).show();
					}
					dimiss();
				}
			});
			et.requestFocus();
			et.setFocusable(true);
			et.requestFocus();
			showSoftKeyboard(et, activity);

			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			pw.setFocusable(true);
			pw.setTouchable(true);
			pw.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			pw.showAtLocation(new View(activity), Gravity.BOTTOM, 0, 0);
			pw.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					onSendMessage.onRefreshlayout(0);
				}
			});
			// Message 1 refocuses the box and asks again for the keyboard; message 2 comes later
			// and reports the scroll value once the popup has settled.
			handler.sendEmptyMessageDelayed(1, 200);
			handler.sendEmptyMessageDelayed(2, 400);
	}
	int screenHeight = 0;
	int[] location = new int[2];
	int softInputHeight = 0;
	int changeHeight = 0;
	int itemHeight = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				et.setFocusable(true);
				et.requestFocus();
				showSoftKeyboard(et, activity);
				break;
			// With isBootom set, containerHeight is sent; otherwise the value depends on offSet
			// against containerHeight. E.g. containerHeight 120, offSet 50 and viewHeight 70 sum
			// exactly, so 70 is sent; offSet 200 sends -80 with duration 100. When offSet equals
			// containerHeight nothing is sent.
			case 2:
				if(isBootom){
					onSendMessage.onPopFinishedDelay(containerHeight,suggestDuration(containerHeight));
				}
				else{
					if(offSet>containerHeight){
						onSendMessage.onPopFinishedDelay(containerHeight-offSet,suggestDuration(containerHeight-offSet));
					}else if(offSet<containerHeight){
						if(containerHeight<(offSet+viewHeight)){
							onSendMessage.onPopFinishedDelay(containerHeight-offSet,suggestDuration(containerHeight-offSet));
						}else if(containerHeight==(offSet+viewHeight)){
							onSendMessage.onPopFinishedDelay(viewHeight,suggestDuration(viewHeight));
						}else{
							onSendMessage.onPopFinishedDelay(containerHeight-offSet,suggestDuration(containerHeight-offSet));
						}
					}
				}
				break;
			}
		}

	};
	int offSet=0;
	int viewHeight=0;
	boolean isBootom=false;
	/**
	 * Stores the values message 2 reads, so it only affects the result if called within 400 ms of
	 * pop().
	 */
	public void setOffSet(int offSet,int viewHieght,boolean isBootom){
		Log.e("偏移高度",offSet+"***"+viewHieght);
		this.offSet=offSet;
		this.viewHeight=viewHieght;
		this.isBootom=isBootom;
	}
	//传入一个小键盘上去的布局总体的高度
	public void setPadding(int padding_bottom){
		this.paddingottom=padding_bottom;
	}

	/**
	 * 显示键盘
	 */
	public static void showSoftKeyboard(EditText editText, Context context) {
		// A null editText or context makes this a no-op.
		if (editText == null || context == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	/**
	 * 隐藏键盘
	 */
	public static void hideSoftKeyboard(EditText editText, Context context) {
		if (editText == null || context == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Maps the absolute distance to an animation time in ms: under 300 gives 100, under 1200 gives
	 * 500, 1200 to 2000 gives 1000, and above 2000 gives 800; e.g. -80 gives 100.
	 */
	public int suggestDuration(int distance) {
		distance = Math.abs(distance);
		if (distance < 300)
			return 100;
		else if (distance < 1200)
			return 500;
		else if (distance > 2000)
			return 800;
		else
			return 1000;
	}

	/**
	 * Scrolls the list so the item's bottom edge lands just above the keyboard plus reply row.
	 * E.g. item bottom 1500, softInputHeight 700, containerHeight 120 and screen height 1920
	 * scroll by 400 px over 200 ms. A zero keyboard height skips everything, and containerHeight
	 * is only set by pop().
	 */
	public void calculateExternalOffset(ListView scrollView, View ItemView,int softInputHeight,
			int etrOffset) {
		if (softInputHeight == 0) {
			return;
		}
		this.listView=scrollView;
		this.ItemView=ItemView;
		this.softInputHeight=softInputHeight;
		screenHeight = DPIUtils.getHeight();
		ItemView.getLocationOnScreen(location);
		itemHeight = location[1] + ItemView.getHeight();
		// Height taken up by the keyboard plus the input box
		changeHeight = containerHeight+softInputHeight;
		scrollView.smoothScrollBy(itemHeight + changeHeight - screenHeight, 200);
	}

	/**
	 * Does nothing before pop() or once the popup is closed; otherwise it hides the keyboard and
	 * then dismisses, which triggers onRefreshlayout(0).
	 */
	public void dimiss() {
		if(pw!=null&&(pw.isShowing())){
			hideSoftKeyboard(et, activity);
			pw.dismiss();
		}
	}
}
