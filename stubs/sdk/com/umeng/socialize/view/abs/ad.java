/*
 * Stand-in for the Umeng social SDK: the click handler of the user centre's switches. A switch
 * whose platform is unbound binds it (progress and result through ae); a bound one unbinds it
 * through the item actions (aj/ak). A switch is ignored while its request runs.
 */
package com.umeng.socialize.view.abs;

import android.view.View;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.view.wigets.SwitchImageView;

class ad implements View.OnClickListener {

	final aa a;

	ad(aa center) {
		a = center;
	}

	@Override
	public void onClick(View v) {
		SwitchImageView switchView = (SwitchImageView) v;
		SnsPlatform platform = (SnsPlatform) v.getTag();
		if (switchView.a) {
			return;
		}
		switchView.a = true;
		if (!platform.mOauth) {
			aa.access$4700(a, switchView, true);
			a.c.b(platform, new ae(this, switchView, platform));
		} else {
			aa.access$4700(a, switchView, false);
			a.b.d(platform);
		}
	}
}
