/*
 * Stand-in for the Android-PullToRefresh library (old 1.x API, the app's fork): the header (or
 * footer) shown while pulling. It shows the pull, release or refreshing label, a spinner while
 * refreshing, and the last-updated line once one is given. Built in code; the library's layout
 * resources are not part of this build.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingLayout extends LinearLayout {

	private final ProgressBar progress;
	private final TextView label;
	private final TextView subLabel;
	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;

	public LoadingLayout(Context context, boolean header) {
		super(context);
		setOrientation(HORIZONTAL);
		// Bottom (header) or top (footer) alignment shows the edge nearest the content first.
		setGravity(Gravity.CENTER_HORIZONTAL | (header ? Gravity.BOTTOM : Gravity.TOP));
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = pad;
		addView(progress, lp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		label = new TextView(context);
		label.setTextColor(Color.GRAY);
		texts.addView(label);
		subLabel = new TextView(context);
		subLabel.setTextColor(Color.GRAY);
		subLabel.setTextSize(12);
		subLabel.setVisibility(View.GONE);
		texts.addView(subLabel);
		addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		pullLabel = header ? "下拉可以刷新..." : "上拉可以刷新...";
		releaseLabel = "松开立即刷新...";
		refreshingLabel = "正在刷新...";
		reset();
	}

	public void reset() {
		progress.setVisibility(View.GONE);
		label.setText(pullLabel);
	}

	public void pullToRefresh() {
		label.setText(pullLabel);
	}

	public void releaseToRefresh() {
		label.setText(releaseLabel);
	}

	public void refreshing() {
		progress.setVisibility(View.VISIBLE);
		label.setText(refreshingLabel);
	}

	public void setPullLabel(String text) {
		pullLabel = text;
	}

	public void setReleaseLabel(String text) {
		releaseLabel = text;
	}

	public void setRefreshingLabel(String text) {
		refreshingLabel = text;
	}

	public void setSubHeaderText(CharSequence text) {
		subLabel.setText(text);
		subLabel.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
