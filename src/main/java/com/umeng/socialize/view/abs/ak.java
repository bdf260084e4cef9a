/*
 * Handles the result of the request started from aj's c(platform). On SUCCESS the platform's row
 * shows its gray icon, and otherwise the switch is reset with true.
 */
package com.umeng.socialize.view.abs;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.view.controller.UserCenterController;

class ak implements UserCenterController.ASYNCListener {
	
	private final SnsPlatform b;
	
	final aj item;
	
	ak(aj item, SnsPlatform platform) {
		this.item = item;
		this.b = platform;
	}

	@Override
	public void a() {}

	@Override
	public void a(com.umeng.socom.net.o.a status) {

		aa.a row = (aa.a) item.a.s.get(this.b);

		// A platform without a row has nothing to update.
		if (row == null) {
			return;
		}

		if (status == com.umeng.socom.net.o.a.SUCCESS) {
			row.c.setImageResource(this.b.mGrayIcon);
		} else {
			aa.access$4700(item.a, row.a, true);
		}
	}
}
