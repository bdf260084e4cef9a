/*
 * Builds a header row in code, inserts it as child 0 and hides it with a negative top margin equal
 * to its measured height. A downward drag on content scrolled to the top is taken over and turned
 * into a header margin. The three states drive the header text and spinner: pulling far enough
 * switches to release, lifting then refreshes and calls the listener, and onHeaderRefreshComplete
 * hides the header again. While refreshing, touches are neither intercepted nor handled.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 竖直的 LinearLayout，内容（滚动视图）滚到顶部后继续往下拉，露出顶部的刷新头：
 * 拉够高度松手即进入刷新状态并回调 OnHeaderRefreshListener，
 * 刷新结束后调用 onHeaderRefreshComplete 收起刷新头。刷新头在代码中创建。
 */
public class PullToRefreshLinearLayout extends LinearLayout {

	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshLinearLayout view);
	}

	private OnHeaderRefreshListener onHeaderRefreshListener;

	private final LinearLayout headerView;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	private final TextView headerUpdated;
	private int headerHeight;

	private int state = STATE_PULL;
	private final int touchSlop;
	private float downX, downY;

	public PullToRefreshLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		float density = getResources().getDisplayMetrics().density;
		// Ten density-independent pixels rounded to whole pixels, so 15 px at density 1.5.
		int padding = (int) (10 * density + 0.5f);
		headerView = new LinearLayout(context);
		headerView.setOrientation(HORIZONTAL);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(padding, padding, padding, padding);

		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progressLp.rightMargin = padding;
		headerView.addView(headerProgress, progressLp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText = new TextView(context);
		headerText.setTextColor(Color.GRAY);
		headerText.setText("下拉可以刷新");
		texts.addView(headerText);
		headerUpdated = new TextView(context);
		headerUpdated.setTextColor(Color.GRAY);
		headerUpdated.setTextSize(12);
		texts.addView(headerUpdated);
		headerView.addView(texts);

		addView(headerView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The header is measured with unspecified sizes because it is not laid out yet; that
		// height is both the hiding margin and the pull needed to refresh.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		setHeaderTopMargin(-headerHeight);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.onHeaderRefreshListener = listener;
	}

	/**
	 * 刷新结束：收起刷新头，lastUpdated 显示为“最后更新”文字
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		headerUpdated.setText(lastUpdated);
		setState(STATE_PULL);
		setHeaderTopMargin(-headerHeight);
	}

	/** 刷新头下面的内容视图 */
	private View getContentView() {
		// The header is child 0, so the content is the next child; with no such child the layout
		// never counts as at the top.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private boolean isContentAtTop() {
		View content = getContentView();
		return content != null && content.getScrollY() <= 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			float dx = Math.abs(ev.getX() - downX);
			// Only a downward drag past the slop that is steeper than it is wide, on content at
			// the top, is taken over; upward drags stay with the content.
			if (dy > touchSlop && dy > dx && isContentAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state == STATE_REFRESHING) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 内容没有接住的按下事件：从这里开始也可以下拉
			downX = event.getX();
			downY = event.getY();
			// The rest of the gesture comes here only if the content is at the top.
			return isContentAtTop();
		case MotionEvent.ACTION_MOVE:
			// 拉动距离减半，手感更“重”
			int pull = (int) Math.max(0, (event.getY() - downY) / 2);
			// With 300 px of travel from the down point, pull is 150; with a 120 px header the
			// margin becomes 30 and the state switches to release. Upward travel clamps pull at 0.
			setHeaderTopMargin(pull - headerHeight);
			setState(pull >= headerHeight ? STATE_RELEASE : STATE_PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up and cancel end a drag the same way: in the release state the header is shown in
			// full and the listener is called, otherwise the header slides back out of sight.
			if (state == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				setHeaderTopMargin(0);
				if (onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else {
				setHeaderTopMargin(-headerHeight);
			}
			return true;
		}
		return false;
	}

	private void setState(int newState) {
		// A repeat call with the same state skips the view updates; the release state keeps
		// whatever spinner visibility was set before it.
		if (state == newState) {
			return;
		}
		state = newState;
		switch (state) {
		case STATE_PULL:
			headerText.setText("下拉可以刷新");
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_RELEASE:
			headerText.setText("松开即可刷新");
			break;
		case STATE_REFRESHING:
			headerText.setText("正在刷新...");
			headerProgress.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		lp.topMargin = topMargin;
		headerView.setLayoutParams(lp);
	}
}
