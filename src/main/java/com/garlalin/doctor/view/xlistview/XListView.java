/*
 * A ListView that drives its own pull-to-refresh header and load-more footer from touch and scroll
 * events. onTouchEvent tracks finger movement by raw Y, grows or shrinks the header through
 * setHeaderHeight while the header row is on top, and on release either starts a refresh or
 * animates the header back with animateHeaderTo. The list registers itself as its own scroll
 * listener, so a scroll that stops at the end can start a load; the client's scroll listener gets
 * every call forwarded. mRefreshing and mLoading are shared by all entry points: startLoadMore
 * does nothing while either is set, and the listener ends them with stopRefresh or stopLoadMore.
 */
package com.garlalin.doctor.view.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header and a load-more footer. The header is added in the
 * constructor, so it is list position 0 and the first data row is position 1. The footer is added
 * once, in setAdapter, and stays hidden while load-more is disabled. A pull down past the
 * threshold calls onRefresh; a pull up at the end of the list, a scroll that stops at the end, or
 * a tap on the footer calls onLoadMore. stopRefresh and stopLoadMore end those states and do
 * nothing when idle.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Called on the UI thread from touch, scroll and click handling; the refresh or load state
	 * stays on until the caller invokes stopRefresh or stopLoadMore.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Header height, in dp, past which a release starts a refresh. */
	private static final int REFRESH_TRIGGER_DP = 60;
	/** Upward drag, in dp, at the end of the list that starts a load. */
	private static final int LOAD_TRIGGER_DP = 50;
	/** The header follows the finger at this fraction of the drag. */
	private static final float DRAG_RATE = 1.8f;

	private IXListViewListener mListener;
	/**
	 * The client's scroll listener. The list keeps the real listener slot for itself, so this one
	 * only receives calls forwarded from onScrollStateChanged and onScroll.
	 */
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Refresh threshold in pixels, set once in init from REFRESH_TRIGGER_DP.
	 */
	private int mRefreshTrigger;
	/**
	 * The running header animation, if any; cancelled before a new one starts and on each
	 * ACTION_DOWN.
	 */
	private ValueAnimator mHeaderAnimator;

	private LinearLayout mFooterView;
	private LinearLayout mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/**
	 * Keeps the footer from being added a second time when setAdapter is called again.
	 */
	private boolean mFooterAdded;

	/**
	 * Pull-to-refresh starts enabled; load-more stays disabled, with the footer hidden, until
	 * setPullLoadEnable(true).
	 */
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;

	/**
	 * -1 means no gesture is being tracked; ACTION_UP and ACTION_CANCEL reset it.
	 */
	private float mLastY = -1;
	/**
	 * Y where the gesture began, used on release to measure the whole upward drag for load-more.
	 */
	private float mDownY;
	private int mLoadTrigger;
	/**
	 * Set while a scroll is under way, so that only a scroll that actually moved and then stopped
	 * can start a load, not a list that merely reports idle.
	 */
	private boolean mUserScrolled;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshTrigger = dp(REFRESH_TRIGGER_DP);
		mLoadTrigger = dp(LOAD_TRIGGER_DP);
		// Goes to super because this class overrides setOnScrollListener to store the client's
		// listener instead.
		super.setOnScrollListener(this);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderContent.addView(mHeaderProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		texts.setPadding(dp(10), 0, 0, 0);
		mHeaderHint = newText(context, 14);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = newText(context, 12);
		mHeaderTime.setVisibility(View.GONE);
		texts.addView(mHeaderHint);
		texts.addView(mHeaderTime);
		mHeaderContent.addView(texts);
		// The content starts at height 0, which hides the header; setHeaderHeight changes exactly
		// this layout height.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as a non-selectable header, so it takes list position 0.
		addHeaderView(header, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterContent = new LinearLayout(context);
		mFooterContent.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setPadding(0, dp(12), 0, dp(12));
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(View.GONE);
		mFooterContent.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(20), dp(20)));
		mFooterHint = newText(context, 14);
		mFooterHint.setPadding(dp(8), 0, 0, 0);
		mFooterHint.setText("查看更多");
		mFooterContent.addView(mFooterHint);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Hidden until load-more is enabled; the outer footer row stays in the list either way.
		mFooterContent.setVisibility(View.GONE);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/**
	 * Rounds to the nearest pixel. At density 2.75, 50 dp gives 137.5 + 0.5 = 138 px and 60 dp
	 * gives 165.5, truncated to 165 px.
	 */
	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!mFooterAdded) {
			mFooterAdded = true;
			// The footer goes in before super.setAdapter, so the adapter the list wraps already
			// includes it.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Does not call super; see mScrollListener.
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// While a refresh runs, disabling leaves the header open until stopRefresh closes it.
		if (!enable && !mRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling also clears any load in progress and resets the footer to its idle look.
			mLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText("查看更多");
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText("下拉刷新");
			animateHeaderTo(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	private int getHeaderHeight() {
		// Reads the layout-params height rather than the measured one, so it returns the last
		// value set even before the next layout pass.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamps negative heights, which upward drags and dy / DRAG_RATE can produce, to 0.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Only reapplies layout params when the height really changes, which avoids a relayout on
		// every move event.
		if (lp.height != height) {
			lp.height = height;
			mHeaderContent.setLayoutParams(lp);
		}
		// While refreshing, the refreshing hint stays; otherwise the hint flips as the height
		// crosses mRefreshTrigger.
		if (!mRefreshing) {
			mHeaderHint.setText(height > mRefreshTrigger ? "松开刷新数据" : "下拉刷新");
		}
	}

	private void animateHeaderTo(int target) {
		if (mHeaderAnimator != null) {
			mHeaderAnimator.cancel();
		}
		int from = getHeaderHeight();
		// Already at the target: no animation, and the old one has already been cancelled above.
		if (from == target) {
			return;
		}
		mHeaderAnimator = ValueAnimator.ofInt(from, target);
		mHeaderAnimator.setDuration(250);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each animation frame goes through setHeaderHeight, so clamping and hint changes
				// apply while it animates as well.
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.start();
	}

	private void startRefresh() {
		// No guard here: the only caller, on ACTION_UP, checks mEnablePullRefresh and mRefreshing
		// first.
		mRefreshing = true;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText("正在刷新...");
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// A tap on the footer, a release and a scroll stop all end up here, so this check alone
		// stops duplicate or overlapping loads.
		if (!mEnablePullLoad || mLoading || mRefreshing) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private boolean isAtEnd() {
		// getCount includes the header and footer rows. With 10 data rows the count is 12, so the
		// list is at its end once position 11, the footer, is visible.
		return getCount() > 0 && getLastVisiblePosition() >= getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is not affected by the list moving as the header grows, so the deltas
			// stay true to the finger.
			mLastY = ev.getRawY();
			mDownY = mLastY;
			if (mHeaderAnimator != null) {
				// A finger that catches the header while it settles takes over from its current
				// height.
				mHeaderAnimator.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE with no DOWN tracked starts the gesture at this point.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
				mDownY = mLastY;
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pull only while the header row is first; once the header is open, upward moves also
			// shrink it before the list scrolls.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || dy > 0)) {
				// With DRAG_RATE 1.8, a 90 px move adds 50 px. The cast truncates, so a 1 px move
				// adds nothing.
				setHeaderHeight(getHeaderHeight() + (int) (dy / DRAG_RATE));
				setSelection(0);
				// Consumes the move so the list itself does not scroll while the header is pulled.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture never starts a refresh or a load; it only lets the header
			// settle.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			float total = ev.getRawY() - mDownY;
			mLastY = -1;
			if (getHeaderHeight() > 0) {
				if (up && mEnablePullRefresh && !mRefreshing && getHeaderHeight() > mRefreshTrigger) {
					startRefresh();
				}
				// While refreshing, the header settles at no more than the trigger height. With a
				// 165 px trigger, 240 px animates to 165 px, while 100 px stays at 100 px.
				animateHeaderTo(mRefreshing ? Math.min(getHeaderHeight(), mRefreshTrigger) : 0);
			}
			// total is negative for an upward drag. With a 138 px trigger, a 150 px lift gives
			// -150 < -138, so a load starts if the end is visible.
			if (up && total < -mLoadTrigger && isAtEnd()) {
				startLoadMore();
			}
			break;
		}
		// Apart from consumed pull moves, every event still reaches ListView's own handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != SCROLL_STATE_IDLE) {
			mUserScrolled = true;
		} else if (mUserScrolled) {
			mUserScrolled = false;
			if (isAtEnd()) {
				startLoadMore();
			}
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
