/*
 * Each screen adds itself to a static list on create and removes itself on destroy, and reports
 * resume and pause to Umeng.
 */
package com.obdatia.cdfaner.ui;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：友盟会话统计，并记下打开着的界面，退出程序时一并关闭。
 */
public class BaseActivity extends Activity {

	/** 打开着的界面，BaseFragmentActivity 也登记在这里 */
	static final List<Activity> activities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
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
		activities.remove(this);
		super.onDestroy();
	}

	/** 关闭所有打开着的界面 */
	public static void finishAll() {
		// The loop runs over a copy so it stays valid if the list changes while screens are
		// finishing; the isFinishing check skips ones already closing.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
