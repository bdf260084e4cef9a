/*
 * Stand-in for the Umeng social SDK: the user centre's item actions. b is the callback set of the
 * platform rows: a(platform) sign in, b(platform) share, c(platform) unbind, and
 * a(platform, isSuc) when an unbind started by d(platform) has ended.
 */
package com.umeng.socialize.view.abs;

import android.content.Context;

import com.umeng.socialize.bean.SnsPlatform;

public class UserCenterItems {

	public abstract static class b {

		public b(Context context) {
		}

		public abstract void a(SnsPlatform platform);

		public abstract void b(SnsPlatform platform);

		public abstract void c(SnsPlatform platform);

		/** The action on the platform has ended; isSuc tells whether it worked. */
		protected void a(SnsPlatform platform, boolean isSuc) {
		}

		/** Unbinds the platform through c and reports whether it is now unbound. */
		void d(SnsPlatform platform) {
			c(platform);
			a(platform, !platform.mOauth);
		}
	}
}
