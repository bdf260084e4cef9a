/*
 * Subclass of the handmark pull-to-refresh list that adds only the two-argument constructor used
 * when the view is inflated from a layout.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 应用自己的下拉刷新列表，用在布局文件里。getRefreshableView()、setOnRefreshListener、
 * setOnScrollListener、onRefreshComplete()/onRefreshComplete(String) 都来自 handmark 的
 * PullToRefreshListView；列表的第 0 行是下拉刷新头，数据行从第 1 行起。
 */
public class PullToRefreshListView extends com.handmark.pulltorefresh.library.PullToRefreshListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
