package com.umeng.socialize.view.abs;

import android.content.Context;

import com.umeng.socialize.bean.SnsPlatform;

class aj extends UserCenterItems.b {
	
	final aa a;
	
	aj(aa userCenter, Context context) {
		super(context);
		this.a = userCenter;
	}
	
	@Override
	protected void a(SnsPlatform platform, boolean isSuc) {
		super.a(platform, isSuc);
		
		// Clears the item's switch flag only when the platform has an entry.
		if (this.a.s.containsKey(platform)) {
			((aa.a) this.a.s.get(platform)).a.a = false;
		}
		
		// On failure the switch is restored to the platform's current mOauth state, when the
		// platform has an entry.
		if (!isSuc && this.a.s.containsKey(platform)) {
			final aa.a row = (aa.a) this.a.s.get(platform);
			aa.access$4700(this.a, row.a, platform.mOauth);
		}
	}

	@Override
	public void a(SnsPlatform platform) {}

	@Override
	public void b(SnsPlatform platform) {}

	@Override
	public void c(SnsPlatform platform) {
		this.a.c.a(platform, new ak(this, platform));
	}
	
}
