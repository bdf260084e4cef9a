package com.obdatia.cdfaner.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obdatia.cdfaner.fragment.SettingFragment;
import com.renvelor.dance.R;

public class SettingActivity extends BaseFragmentActivity {

	private SettingFragment settingFragment;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_setting);
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// settingFragment is always null on a fresh instance, so a new fragment is added on every
		// onCreate, including after recreation.
		if (settingFragment == null) {
			settingFragment = new SettingFragment();
			ft.add(R.id.main_fragment, settingFragment, "setting_fragment");
		}
		ft.show(settingFragment);
		// Allows the commit even after the state has been saved, at the cost of possibly losing
		// this transaction on restore.
		ft.commitAllowingStateLoss();

	}
}
