/*
 * Tests that the Application named in the manifest sets up image loading, and that a saved login,
 * the auto-download choice and the session cookie survive a simulated restart. It also tests that
 * logging out clears the login, the push alias and the cookies, so a restart finds no user.
 * newProcess makes the restart by nulling the statics a fresh process would lack. It then attaches
 * a new CDFanerApplication to the running app's base context and calls onCreate, so only what was
 * written to files comes back.
 */
package com.obdatia.cdfaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The process start (CDFanerApplication from the manifest) and logging out. */
public class AppStartTest extends ForumTestCase {

	@Test
	public void startFromManifestSetsUpAndRestoresSavedUser() throws Exception {
		assertSame(CDFanerApplication.class, app().getClass());
		assertNotNull(CDFanerApplication.getImageOptions());
		assertNotNull(ImageLoader.getInstance().getDiscCache());
		assertFalse(CDFanerApplication.isLogin());

		login("alice", "alice123");
		// Switched off before the restart, so reading false afterwards shows the choice was stored
		// and read back.
		app().setAutoDownloadImage(false);
		CDFanerApplication next = newProcess();
		assertEquals("1", next.getLoginInfo().getVariables().getMemberUid());
		assertEquals("alice", next.getLoginInfo().getVariables().getMemberUsername());
		assertFalse(next.isAutoDownloadImage());
		// onCreate copies the setting into this static flag, which image display reads.
		assertFalse(DisplayImageOptions.autoDownloadImage);
		assertNotNull(CDFanerApplication.getImageOptions());
		// The saved session cookie comes back too: the server still knows the user.
		assertTrue(HttpAPI.getCookieString(next).contains("standin_auth="));
		next.setAutoDownloadImage(true);
	}

	@Test
	public void logoutClearsCookiesLoginAndAlias() throws Exception {
		login("alice", "alice123");
		// The push alias is the member's uid as a string, "1" for the first user.
		assertEquals("1", JPushInterface.getAlias());
		Utils.clearLoginInfo(Robolectric.buildActivity(Activity.class).setup().get());
		assertFalse(CDFanerApplication.isLogin());
		assertEquals("", JPushInterface.getAlias());
		// Both the client's cookie string and the persisted cookie store must be empty, or a
		// restart would bring the session back.
		assertEquals("", HttpAPI.getCookieString(app()));
		assertTrue(new PersistentCookieStore(app()).getCookies().isEmpty());
		assertFalse(newProcess().isLogin());
	}

	/** A new process on the same files: statics gone, then the Application's onCreate runs again. */
	private static CDFanerApplication newProcess() throws Exception {
		clearStatic(HttpAPI.class, "ahc");
		clearStatic(HttpAPI.class, "persistentCookieStore");
		clearStatic(CDFanerApplication.class, "loginInfo");
		clearStatic(CDFanerApplication.class, "boardList");
		CDFanerApplication next = new CDFanerApplication();
		// attachBaseContext is protected, hence reflection. Without a base context, onCreate could
		// not reach the saved files.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(next, app().getBaseContext());
		next.onCreate();
		return next;
	}

	/**
	 * getDeclaredField finds only fields declared on that class itself. A renamed field fails here
	 * with NoSuchFieldException.
	 */
	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
