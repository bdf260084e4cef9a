/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API): pull-to-refresh around a list
 * type view. Pull-down is ready when the list shows its first row from the top, pull-up when it
 * shows its last row to the bottom. setOnScrollListener goes to the list.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mRefreshableView.setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullDown() {
		Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
			return true;
		}
		// the closed pull header row (0 high) may sit above the first child, so row 1 counts too
		if (mRefreshableView.getFirstVisiblePosition() > 1) {
			return false;
		}
		View first = mRefreshableView.getChildAt(0);
		return first.getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = mRefreshableView.getAdapter();
		int count = mRefreshableView.getCount();
		if (adapter == null || count == 0 || mRefreshableView.getChildCount() == 0) {
			return true;
		}
		int last = mRefreshableView.getLastVisiblePosition();
		// likewise the closed pull-up footer row below the last child
		if (last < count - 2) {
			return false;
		}
		View lastView = mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1);
		return lastView != null
				&& lastView.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
	}
}
