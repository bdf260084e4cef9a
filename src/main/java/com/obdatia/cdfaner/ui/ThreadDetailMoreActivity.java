/*
 * A menu screen that returns the user's choice to its caller as an "action" result extra, using
 * the action constants of ThreadDetailActivity, then closes. Taps outside the menu and the back
 * key both report ACTION_CANCEL.
 */
package com.obdatia.cdfaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvelor.dance.R;

public class ThreadDetailMoreActivity extends BaseActivity implements View.OnClickListener {
	private TextView btnRefresh;
	private TextView btnChangePage;
	private TextView btnFollow;
	private TextView btnCancel;
	private LinearLayout line;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_detail_more);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initView() {
		line = (LinearLayout) findViewById(R.id.more_line);
		btnRefresh = (TextView) findViewById(R.id.tv_refresh);
		btnChangePage = (TextView) findViewById(R.id.tv_change_page);
		btnFollow = (TextView) findViewById(R.id.tv_follow);
		btnCancel = (TextView) findViewById(R.id.tv_cancel);
		
		// 拦截菜单区域的点击，避免触发onTouchEvent关闭页面
		line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		btnRefresh.setOnClickListener(this);
		btnChangePage.setOnClickListener(this);
		btnFollow.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called for touches no child view consumed; it closes on the first such event, so a tap
		// outside the menu cancels.
		finishPage(ThreadDetailActivity.ACTION_CANCEL);
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the back key here returns ACTION_CANCEL with the result rather than leaving
		// the default back handling to close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPage(ThreadDetailActivity.ACTION_CANCEL);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onClick(View v) {
		// A view not matched below leaves action 0.
		int action = 0;
		if (v == btnRefresh) {
			action = ThreadDetailActivity.ACTION_REFRESH;
		} else if (v == btnChangePage) {
			action = ThreadDetailActivity.ACTION_CHANGE_PAGE;
		} else if (v == btnFollow) {
			action = ThreadDetailActivity.ACTION_ADD_FOLLOW;
		} else if (v == btnCancel) {
			action = ThreadDetailActivity.ACTION_CANCEL;
		}
		finishPage(action);
	}
	
	private void finishPage(int action){
		Intent data = new Intent();
		data.putExtra("action", action);
		// RESULT_OK is sent for every choice, cancel included, so the caller must tell them apart
		// by the "action" extra.
		setResult(RESULT_OK, data);
		finish();
	}
}
