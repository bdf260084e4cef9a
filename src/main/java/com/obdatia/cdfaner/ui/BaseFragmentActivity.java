/*
 * Does the same lifecycle bookkeeping as BaseActivity for FragmentActivity screens, sharing
 * BaseActivity.activities so finishAll closes them too; that list is package-private, so this
 * class must stay in the same package.
 */
package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 带 Fragment 的界面的基类，做的事与 BaseActivity 相同。
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.activities.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		BaseActivity.activities.remove(this);
		super.onDestroy();
	}
}
