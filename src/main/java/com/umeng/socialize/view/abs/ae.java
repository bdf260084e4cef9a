/*
 * Listens for an asynchronous request on one platform's switch. a() shows a view held by the
 * parent's owner, and a(status) hides it again, clears the switch's flag and updates the row.
 */
package com.umeng.socialize.view.abs;

import android.view.View;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.view.controller.UserCenterController;
import com.umeng.socialize.view.wigets.SwitchImageView;

class ae implements UserCenterController.ASYNCListener {

	private final SnsPlatform c;
	private final SwitchImageView b;
	
	final ad parent;

	ae(ad parent, SwitchImageView switchView, SnsPlatform platform) {
		this.parent = parent;
		this.b = switchView;
		this.c = platform;
	}
	
	@Override
	public void a() {
		this.parent.a.a.setVisibility(View.VISIBLE);
	}

	@Override
	public void a(com.umeng.socom.net.o.a status) {
		this.parent.a.a.setVisibility(View.GONE);
		this.b.a = false;
		// On success the platform's row shows its normal icon and the owner's a() runs. Otherwise
		// the switch is reset through access$4700 with false.
		if (status == com.umeng.socom.net.o.a.SUCCESS) {
			((aa.a) this.parent.a.s.get(this.c)).c.setImageResource(this.c.mIcon);	
			this.parent.a.a();
		} else {
			aa.access$4700(this.parent.a, this.b, false);
		}
	}
}
