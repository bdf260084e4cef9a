/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API): pull-to-refresh ListView. As in
 * the library, the pull header is the list's own first header row, so list position 0 is that
 * header and adapter rows start at position 1; it stays closed (a frame whose loading layout is
 * GONE, so the row is 0 high) until pulled. The pull-up footer is likewise the list's last footer
 * row, added when the adapter is set (after the footers the app adds before setAdapter), so the
 * app's own footer is the second last row.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new InternalListView(context, attrs);
		// The XML id belongs to this wrapper, not to the inner list.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected void addFooterLayout(LoadingLayout footer) {
		((InternalListView) mRefreshableView).footer = frame(footer);
	}

	private static class InternalListView extends ListView {
		FrameLayout footer;
		private boolean footerAdded;

		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			if (!footerAdded && footer != null) {
				addFooterView(footer, null, false);
				footerAdded = true;
			}
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void addHeaderLayout(LoadingLayout header) {
		mRefreshableView.addHeaderView(frame(header), null, false);
	}

	/** A list row holding the loading layout: 0 high while the layout is GONE. */
	private FrameLayout frame(LoadingLayout layout) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
		return frame;
	}
}
