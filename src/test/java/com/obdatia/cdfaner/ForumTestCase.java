package com.obdatia.cdfaner;

import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.widget.EditText;

import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.ui.LoginActivity;
import com.obdatia.standin.Await;
import com.obdatia.standin.ForumServer;
import com.renvelor.dance.R;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in forum server runs for each test class and is back at its seed
 * before each test; the process-wide statics that a real process would start without are cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {

	/**
	 * One server for all tests of a class; freshProcess resets its data per test.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		ForumServer.start();
	}

	@AfterClass
	public static void stopServer() {
		ForumServer.stop();
	}

	@Before
	public void freshProcess() throws Exception {
		// Back to the seed, so no test sees another's threads, users or sessions.
		ForumServer.reset();
		// Each test gets a new Application but keeps the statics, which would otherwise carry the
		// previous test's client, cookies, login and boards.
		setStatic(HttpAPI.class, "ahc", null);
		setStatic(HttpAPI.class, "persistentCookieStore", null);
		setStatic(CDFanerApplication.class, "loginInfo", null);
		setStatic(CDFanerApplication.class, "boardList", null);
		// The update agent's listener, auto-popup flag and published version would leak from a
		// test that set them.
		setStatic(UmengUpdateAgent.class, "listener", null);
		setStatic(UmengUpdateAgent.class, "updateAutoPopup", true);
		UmengUpdateAgent.setPublishedVersion(null, 0);
	}

	protected static CDFanerApplication app() {
		// The cast holds because the manifest names CDFanerApplication; AppStartTest checks this.
		return (CDFanerApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; loopj answers on its own thread, then posts here. */
	protected static void await(BooleanSupplier condition) {
		// Gives up after 15000 ms with "timed out" instead of hanging the build.
		assertTrue("timed out", Await.until(condition, 15000));
	}

	/** Logs in through LoginActivity as a user would, and waits for the stored login. */
	protected static void login(String username, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Waits on the stored login, not on the screen closing.
		await(() -> CDFanerApplication.isLogin());
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
