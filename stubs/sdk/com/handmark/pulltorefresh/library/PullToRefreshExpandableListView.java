/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API): pull-to-refresh
 * ExpandableListView, with the pull header above the list.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		ExpandableListView listView = new ExpandableListView(context, attrs);
		// The XML id belongs to this wrapper, not to the inner list.
		listView.setId(android.R.id.list);
		return listView;
	}
}
