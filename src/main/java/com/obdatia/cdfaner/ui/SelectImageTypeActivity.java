/*
 * Shows a bottom menu for choosing where an avatar picture comes from and reports the choice
 * through the result Intent. Every exit goes through finishPage, which always sets RESULT_OK, so
 * the caller must read the action extra, not the result code, to tell a cancel.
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

/**
 * Bottom menu for the avatar picture: it always returns RESULT_OK with an "action" extra of
 * 1 (camera), 2 (gallery) or 0 (cancel, Back or a touch outside the menu).
 */
public class SelectImageTypeActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout line;
	private TextView btnCamera;
	private TextView btnGallery;
	private TextView btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_image_type);
		initView();
	}

	private void initView() {
		line = (LinearLayout) findViewById(R.id.more_line);
		btnCamera = (TextView) findViewById(R.id.tv_camera);
		btnGallery = (TextView) findViewById(R.id.tv_gallery);
		btnCancel = (TextView) findViewById(R.id.tv_cancel);

		// 拦截菜单区域的点击，避免触发onTouchEvent关闭页面
		line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		btnCamera.setOnClickListener(this);
		btnGallery.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击菜单以外的部分，退出页面
		finishPage(0);
		// Any touch event that reaches the activity, starting with the first press, ends the page;
		// returning true consumes it.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up and gives the same cancel result as a touch outside the menu,
		// not the default finish with no result set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPage(0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Stays 0 for the cancel button, so any view other than camera or gallery cancels.
		int action = 0;
		if (v == btnCamera) {
			action = 1;
		} else if (v == btnGallery) {
			action = 2;
		}
		finishPage(action);
	}

	private void finishPage(int action) {
		Intent data = new Intent();
		data.putExtra("action", action);
		// The result is set before finish so the caller receives it.
		setResult(RESULT_OK, data);
		finish();
	}
}
