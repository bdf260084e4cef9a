/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API): pull-to-refresh ListView. As in
 * the library, the pull header is the list's own first header row, so list position 0 is that
 * header and adapter rows start at position 1; it stays closed (height 0) until pulled.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The XML id belongs to this wrapper, not to the inner list.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected void addHeaderLayout(LoadingLayout header) {
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		mRefreshableView.addHeaderView(header, null, false);
	}
}
