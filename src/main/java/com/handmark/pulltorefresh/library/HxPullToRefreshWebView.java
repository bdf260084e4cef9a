/*
 * Wraps an HxWebView in the pull-to-refresh container, allowing a pull down only at the top of the
 * page and a pull up only once the view has scrolled to the bottom of the scaled content. A pull
 * reloads the page, and the refresh indicator is cleared when the page reports full load progress.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obdatia.cdfaner.widget.HxWebView;
import com.renvelor.dance.R;

public class HxPullToRefreshWebView extends PullToRefreshBase<HxWebView> {

	public HxPullToRefreshWebView(Context context) {
		super(context);
	}

	public HxPullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HxPullToRefreshWebView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	protected HxWebView createRefreshableView(Context context, AttributeSet attrs) {
		HxWebView webView;
		webView = new HxWebView(context, attrs);
		webView.setId(R.id.webview);
		return webView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Content height is in unscaled page units, so multiplying by the zoom scale gives
		// on-screen pixels; with height 1000, scale 1.5 and a view 800 high, a pull up is allowed
		// once scrollY reaches 700.
		float exactContentHeight = FloatMath.floor(mRefreshableView.getContentHeight() * mRefreshableView.getScale());
		return mRefreshableView.getScrollY() >= (exactContentHeight - mRefreshableView.getHeight());
	}

	private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			mRefreshableView.reload();
		}
	};
	private final WebChromeClient defaultWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				// Ends the pull-to-refresh state started by the reload; loads reaching 100 without
				// a pull also call it.
				onRefreshComplete();
			}
		}
	};

	// Runs after the super constructor, so mRefreshableView is already created
	{
		// Java runs field initializers and this block in textual order, so both defaults above are
		// assigned before use; setting another chrome client on the view later drops this
		// completion callback.
		setOnRefreshListener(defaultOnRefreshListener);
		mRefreshableView.setWebChromeClient(defaultWebChromeClient);
	}
}
