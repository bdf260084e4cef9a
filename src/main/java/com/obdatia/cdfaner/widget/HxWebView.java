/*
 * WebView that hands every postUrl call, with its URL and body, to a registered listener instead
 * of loading it, and prints the URL to standard output. postUrl calls the listener without a null
 * check, so setPostListener must be called before any POST.
 */
package com.obdatia.cdfaner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
   * URL 链接经过这儿转发
   * 
   */
  public class HxWebView extends WebView{
	  
	  public HxWebView(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
	}

	public HxWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HxWebView(Context context) {
		super(context);
	}

	@Override
	public  void postUrl ( String url, byte[] postData ) {
		  System.out.println("HxWebView.postUrl:" + url);
		  postListener.onPostUrl(url, postData);
	  }
	  
	  private HxWebViewPostListener postListener ;
	  /**
	   * 事件监听
	   * 
	   */
	  public interface  HxWebViewPostListener {
		  void onPostUrl ( String url, byte[] postData );
	  }
	  
	  public void setPostListener(HxWebViewPostListener postListener){
		  this.postListener = postListener;
	  }
  }
