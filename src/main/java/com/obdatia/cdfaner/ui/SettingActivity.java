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
		// The fragment is added only on a first start; after recreation the fragment manager has
		// restored it under its tag.
		if (bundle == null) {
			settingFragment = new SettingFragment();
			ft.add(R.id.main_fragment, settingFragment, "setting_fragment");
		} else {
			settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("setting_fragment");
		}
		ft.show(settingFragment);
		// Allows the commit even after the state has been saved, at the cost of possibly losing
		// this transaction on restore.
		ft.commitAllowingStateLoss();

	}
}
