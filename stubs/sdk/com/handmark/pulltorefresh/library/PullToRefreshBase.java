/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API with the app's fork's
 * onRefreshComplete(String)). A vertical LinearLayout around the refreshable view made by
 * createRefreshableView: when that view is at its top (isReadyForPullDown) and the user drags
 * down, the header opens with the drag (at half the finger's distance); released past the
 * header's height it stays open, shows the refreshing label and calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() closes it. Pulling up at the bottom
 * (isReadyForPullUp) works the same way with the footer when the mode allows it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH;

		boolean canPullDown() {
			return this == PULL_DOWN_TO_REFRESH || this == BOTH;
		}

		boolean canPullUp() {
			return this == PULL_UP_TO_REFRESH || this == BOTH;
		}
	}

	public static interface OnRefreshListener {
		void onRefresh();
	}

	private static final float FRICTION = 2.0f;
	private static final int RESET = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	protected T mRefreshableView;

	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	/** The edge being pulled or refreshing: PULL_DOWN_TO_REFRESH (header) or PULL_UP_TO_REFRESH. */
	private Mode mCurrentMode = Mode.PULL_DOWN_TO_REFRESH;
	private int mState = RESET;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private int mLoadingHeight;
	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionY;
	private boolean mIsBeingDragged;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		mHeaderLayout = new LoadingLayout(context, true);
		addHeaderLayout(mHeaderLayout);
		mFooterLayout = new LoadingLayout(context, false);
		addFooterLayout(mFooterLayout);
		mHeaderLayout.setVisibility(View.GONE);
		mFooterLayout.setVisibility(View.GONE);
	}

	/** Puts the header, closed, above the refreshable view; list subclasses put it in the list. */
	protected void addHeaderLayout(LoadingLayout header) {
		addView(header, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	/** Puts the footer, closed, below the refreshable view; list subclasses put it in the list. */
	protected void addFooterLayout(LoadingLayout footer) {
		addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	/**
	 * Closes at once; the library scrolls the header shut with an animation.
	 */
	public final void onRefreshComplete() {
		if (mState != RESET) {
			mState = RESET;
			mIsBeingDragged = false;
			mHeaderLayout.reset();
			mFooterLayout.reset();
			setLoadingHeight(mHeaderLayout, 0);
			setLoadingHeight(mFooterLayout, 0);
		}
	}

	/** Ends the refresh and shows the given "last updated" line in the header and footer. */
	public final void onRefreshComplete(String lastUpdatedLabel) {
		mHeaderLayout.setSubHeaderText(lastUpdatedLabel);
		mFooterLayout.setSubHeaderText(lastUpdatedLabel);
		onRefreshComplete();
	}

	public void setPullLabel(String pullLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setPullLabel(pullLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setPullLabel(pullLabel);
		}
		if (mState == RESET) {
			mHeaderLayout.reset();
			mFooterLayout.reset();
		}
	}

	public void setReleaseLabel(String releaseLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setReleaseLabel(releaseLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setReleaseLabel(releaseLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel, Mode mode) {
		if (mode.canPullDown()) {
			mHeaderLayout.setRefreshingLabel(refreshingLabel);
		}
		if (mode.canPullUp()) {
			mFooterLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	private void setRefreshingInternal() {
		mState = REFRESHING;
		LoadingLayout layout = mCurrentMode == Mode.PULL_DOWN_TO_REFRESH ? mHeaderLayout : mFooterLayout;
		layout.refreshing();
		setLoadingHeight(layout, mLoadingHeight);
	}

	/** Opens the header or footer to the height; closed (0) it is GONE, so it takes no room. */
	private static void setLoadingHeight(View layout, int height) {
		layout.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			layout.setLayoutParams(lp);
		}
	}

	private boolean isReadyForPull() {
		return (mMode.canPullDown() && isReadyForPullDown()) || (mMode.canPullUp() && isReadyForPullUp());
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionY = mInitialMotionY = event.getY();
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float y = event.getY();
			float dy = y - mLastMotionY;
			if (Math.abs(dy) > mTouchSlop) {
				if (dy > 0 && mMode.canPullDown() && isReadyForPullDown()) {
					startDrag(Mode.PULL_DOWN_TO_REFRESH, y);
				} else if (dy < 0 && mMode.canPullUp() && isReadyForPullUp()) {
					startDrag(Mode.PULL_UP_TO_REFRESH, y);
				}
			}
		}
		return mIsBeingDragged;
	}

	private void startDrag(Mode edge, float y) {
		mCurrentMode = edge;
		mInitialMotionY = mLastMotionY = y;
		mIsBeingDragged = true;
		mState = PULL_TO_REFRESH;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPull()) {
				mLastMotionY = mInitialMotionY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				return false;
			}
			mLastMotionY = event.getY();
			pullEvent();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mIsBeingDragged) {
				return false;
			}
			mIsBeingDragged = false;
			if (mState == RELEASE_TO_REFRESH) {
				setRefreshingInternal();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				mState = PULL_TO_REFRESH;
				onRefreshComplete();
			}
			return true;
		}
		return false;
	}

	private void pullEvent() {
		boolean down = mCurrentMode == Mode.PULL_DOWN_TO_REFRESH;
		float distance = down ? mLastMotionY - mInitialMotionY : mInitialMotionY - mLastMotionY;
		int height = Math.max(0, Math.round(distance / FRICTION));
		LoadingLayout layout = down ? mHeaderLayout : mFooterLayout;
		setLoadingHeight(layout, height);
		if (mState == PULL_TO_REFRESH && height >= mLoadingHeight) {
			mState = RELEASE_TO_REFRESH;
			layout.releaseToRefresh();
		} else if (mState == RELEASE_TO_REFRESH && height < mLoadingHeight) {
			mState = PULL_TO_REFRESH;
			layout.pullToRefresh();
		}
	}
}
