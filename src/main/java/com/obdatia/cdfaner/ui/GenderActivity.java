/*
 * A gender chooser that returns its pick to the caller in the "gender" extra: "1" for male, "2"
 * for female, "0" for secret. Cancel, the back key and touches outside the panel all return null.
 * Every exit goes through finishPage with RESULT_OK, so callers must check the extra rather than
 * the result code.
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

public class GenderActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout line;
	private TextView btnMale;
	private TextView btnFemale;
	private TextView btnSecret;
	private TextView btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gender);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		line = (LinearLayout) findViewById(R.id.more_line);
		btnMale = (TextView) findViewById(R.id.tv_male);
		btnFemale = (TextView) findViewById(R.id.tv_female);
		btnSecret = (TextView) findViewById(R.id.tv_secret);
		btnCancel = (TextView) findViewById(R.id.tv_cancel);
		
		// A clickable panel consumes its own touches, so taps on it never reach onTouchEvent and
		// do not close the page.
		line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 空实现，防止点击布局时退出页面
			}
		});
		btnMale.setOnClickListener(this);
		btnFemale.setOnClickListener(this);
		btnSecret.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	/**
	 * The activity only receives touches that no view consumed, which here means touches outside
	 * the panel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击除了对话框外其他部分，退出页面
		finishPage(null);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up and returns null like cancel, consuming the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPage(null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Cancel and any unmatched view leave gender null.
		String gender = null;
		if (v == btnMale) {
			gender = "1";
		} else if (v == btnFemale) {
			gender = "2";
		} else if (v == btnSecret) {
			gender = "0";
		} else if (v == btnCancel) {
			gender = null;
		}
		finishPage(gender);
	}

	private void finishPage(String gender) {
		Intent data = new Intent();
		data.putExtra("gender", gender);
		setResult(RESULT_OK, data);
		finish();
	}

}
