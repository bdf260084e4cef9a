/*
 * Each test drives the sign-in screens against ForumServer and checks three outcomes: the app's
 * stored login, the push alias (the member's uid as a string), and the activity results and
 * finishing that return control to the caller. Failures are checked by toast or dialog text and by
 * nothing being stored. The QQ and registration pages are web pages. Helpers fetch them with
 * HttpURLConnection, pull out the form action with a regex and post the fields, then hand
 * redirects to the app's WebViewClient or HxWebView as a browser would.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.HxPullToRefreshWebView;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.constants.URLs;
import com.obdatia.cdfaner.httpclient.HttpRequest;
import com.obdatia.cdfaner.listener.AbstractHttpRequestCallBack;
import com.obdatia.cdfaner.util.Utils;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.widget.HxWebView;
import com.obdatia.standin.ForumServer;
import com.renvelor.dance.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in by password, security question, Sina Weibo, QQ web flow and registration. */
public class LoginTest extends ForumTestCase {

	/**
	 * Before each test the push alias and the Weibo test account are cleared. Without an account,
	 * Weibo auth fails with the unknown-error toast.
	 */
	@Before
	public void noAccounts() {
		JPushInterface.setAliasAndTags(null, null, null);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null, null, null);
	}

	@Test
	public void passwordLoginIsStoredSavedAndAliased() {
		Activity login = submit("alice", "alice123");
		// The login answer arrives on a loopj thread and is posted to the main looper, hence the
		// wait.
		await(() -> CDFanerApplication.isLogin());
		assertEquals("alice", app().getLoginInfo().getVariables().getMemberUsername());
		assertEquals("1", JPushInterface.getAlias());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		// A non-empty login_user file shows the login was also saved for the next start.
		assertTrue(app().getFileStreamPath("login_user").length() > 0);
	}

	@Test
	public void loginAnswerIsNotWrittenToTheLog() {
		submit("alice", "alice123");
		await(() -> CDFanerApplication.isLogin());
		// The formhash comes from the login answer. Every captured log message is searched for it,
		// so logging the raw answer would fail the test.
		String formhash = app().getLoginInfo().getVariables().getFormhash();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(formhash));
		}
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStoresNothing() {
		Activity login = submit("alice", "nope");
		// The refusal arrives asynchronously, so the test waits for any toast before comparing its
		// text.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登录失败，用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(CDFanerApplication.isLogin());
		assertNull(app().getLoginInfo());
		assertFalse("1".equals(JPushInterface.getAlias()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void securityQuestionLoginThroughSafeQuestionActivity() {
		Activity login = submit("carol", "carol123");
		Intent intent = awaitStarted(login, SafeQuestionActivity.class);
		// The question screen is started for a result with LoginActivity's own request code.
		assertEquals(LoginActivity.REQUESTCODE_SAFE_QUESTION, shadowOf(login).getNextStartedActivityForResult().requestCode);
		Activity safe = Robolectric.buildActivity(SafeQuestionActivity.class, intent).setup().get();
		// Question 0 with its correct answer completes the login as member 3.
		answer(safe, 0, "王芳");
		await(() -> CDFanerApplication.isLogin());
		assertEquals("3", app().getLoginInfo().getVariables().getMemberUid());
		assertEquals("3", JPushInterface.getAlias());
		assertEquals(Activity.RESULT_OK, shadowOf(safe).getResultCode());
		// Passing RESULT_OK back is what makes the login screen set its result and finish.
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongSecurityQuestionOrAnswerIsRefused() {
		Activity login = submit("carol", "carol123");
		Intent intent = awaitStarted(login, SafeQuestionActivity.class);
		Activity safe = Robolectric.buildActivity(SafeQuestionActivity.class, intent).setup().get();
		// A wrong answer to the right question is refused first.
		answer(safe, 0, "李四");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Cleared so the next wait sees only the second refusal's toast.
		ShadowToast.reset();
		// Then the right answer under the wrong question is refused with the message checked
		// below.
		answer(safe, 1, "王芳");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请回答安全提问后登录", ShadowToast.getTextOfLatestToast());
		assertFalse(CDFanerApplication.isLogin());
		assertFalse(safe.isFinishing());
	}

	@Test
	public void weiboLoginReachesCallbackAndLogsInBoundUser() {
		// The Weibo uid is bound on the server to member 4, who is logged in.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, "1900000004", "舞者小李", "wb-token");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_wb_login).performClick();
		await(() -> CDFanerApplication.isLogin());
		assertEquals("4", app().getLoginInfo().getVariables().getMemberUid());
		assertEquals("4", JPushInterface.getAlias());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void weiboAuthFailuresStoreNothing() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_wb_login).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("新浪微博登录发生未知异常", ShadowToast.getTextOfLatestToast());

		// A test account with an empty name makes authorisation fail with a dialog instead of a
		// toast.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, "1900000099", "", "wb-token");
		login.findViewById(R.id.btn_wb_login).performClick();
		// ProgressDialog extends AlertDialog, so it is excluded to get the failure dialog rather
		// than the progress one.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Shown on the login screen: a dialog of the application context has no window to show in.
		assertSame(login, ((ContextWrapper) dialog.getContext()).getBaseContext());
		assertEquals("新浪微博授权失败！", shadowOf(dialog).getMessage().toString());
		assertFalse(CDFanerApplication.isLogin());
	}

	@Test
	public void qqWebFlowEndsInStoredLogin() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity qq = qqLogin(login);
		assertEquals("小王", app().getLoginInfo().getVariables().getMemberUsername());
		// The QQ flow records the openid on the server's user.
		assertEquals("777001", ForumServer.user("小王").qqOpenid);
		assertEquals(String.valueOf(ForumServer.user("小王").uid), JPushInterface.getAlias());
		assertEquals(Activity.RESULT_OK, shadowOf(qq).getResultCode());
		shadowOf(login).receiveResult(qq.getIntent(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void qqLoginPageAndLoginCallGoOverHttps() throws Exception {
		qqLogin(Robolectric.buildActivity(LoginActivity.class).setup().get());
		// Every listed request went over TLS. The three checks cover the connect page, the connect
		// call and the login call.
		String tls = ForumServer.tlsRequests().toString();
		assertTrue(tls, tls.contains("GET /connect.php?mod=login&op=init&"));
		assertTrue(tls, tls.contains("GET /api/mobile/index.php?module=connect&"));
		assertTrue(tls, tls.contains("POST /api/mobile/?version=3&module=login&"));
	}

	@Test
	public void logoutAfterQqLoginEndsTheSession() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		qqLogin(login);
		// Logging out ends the server session, and the next call shows it.
		Utils.clearLoginInfo(login);
		// The QQ screen's own login call: with no session the server refuses it.
		final String[] messageval = new String[1];
		HttpRequest.doLogin(login, null, "", "", false, "", "", new AbstractHttpRequestCallBack<CDFanerVO>(login) {
			@Override
			public void onSuccess(CDFanerVO result) {
				messageval[0] = result.getMessage().getMessageval();
			}
		});
		await(() -> messageval[0] != null);
		assertEquals("login_invalid", messageval[0]);
	}

	@Test
	public void registerLogsInNewUserWhoCanLogInAgain() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		// Registration is started for a result, and that intent builds RegisterActivity.
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		postForm(register, "新舞友", "dance456", "dance456", "new@example.com");
		await(() -> CDFanerApplication.isLogin());
		assertNotNull(ForumServer.user("新舞友"));
		assertEquals("新舞友", app().getLoginInfo().getVariables().getMemberUsername());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// Dropped so that login()'s wait for isLogin cannot pass on the registration's login.
		app().setLoginInfo(null);
		login("新舞友", "dance456");
		assertEquals(String.valueOf(ForumServer.user("新舞友").uid), app().getLoginInfo().getVariables().getMemberUid());
	}

	@Test
	public void registerRefusedShowsServerMessage() throws Exception {
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A taken name is refused with the server's message.
		postForm(register, "alice", "pw", "pw", "other@example.com");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该用户名已被注册", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Mismatched passwords are refused too, and no user is created.
		postForm(register, "新舞友", "pw", "pw2", "new@example.com");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("两次输入的密码不一致，请检查后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(CDFanerApplication.isLogin());
		assertNull(ForumServer.user("新舞友"));
		assertFalse(register.isFinishing());
	}

	@Test
	public void termsPageShowsServicesHtml() {
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.btn_services).performClick();
		Intent intent = shadowOf(register).getNextStartedActivity();
		Activity terms = Robolectric.buildActivity(CDFanerServicesActivity.class, intent).setup().get();
		// The terms text is rendered from HTML, so the test checks its start and one sentence of
		// it.
		String text = ((TextView) terms.findViewById(R.id.tv)).getText().toString();
		assertTrue(text, text.startsWith("聚精彩服务条款"));
		assertTrue(text, text.contains("“设置—意见反馈”与我们联系。"));
	}

	// ------------------------------------------------------------------ steps

	private static Activity submit(String username, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** LoginActivity's QQ button, then QQLogin2Activity's web flow as the browser drives it, to the stored login. */
	private static Activity qqLogin(Activity login) throws IOException {
		login.findViewById(R.id.btn_qq_login).performClick();
		// The QQ button starts QQLogin2Activity for a result.
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(QQLogin2Activity.class.getName(), intent.getComponent().getClassName());
		Activity qq = Robolectric.buildActivity(QQLogin2Activity.class, intent).setup().get();
		WebView webView = (WebView) qq.findViewById(R.id.webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The connect page; the user authorises; the server sets its cookie and redirects.
		String page = body(http(shadowOf(webView).getLastLoadedUrl(), null, null));
		// Posts the openid and nickname to the page's form as the user's authorisation.
		HttpURLConnection authorised = http(absolute(formAction(page)), null, "openid=777001&nickname=" + enc("小王"));
		// Copies the server's cookie into CookieManager, as the browser would keep it.
		CookieManager.getInstance().setCookie("https://bbs.example/", authorised.getHeaderField("Set-Cookie"));
		// The app's client must take over the redirect; it then loads the connect URL read next.
		assertTrue(client.shouldOverrideUrlLoading(webView, authorised.getHeaderField("Location")));
		String connect = shadowOf(webView).getLastLoadedUrl();
		// The connect request carries the stored cookie and answers with the final redirect.
		HttpURLConnection end = http(connect, CookieManager.getInstance().getCookie(connect), null);
		// Handing over the final redirect is what makes the app log in, so the login is awaited.
		assertTrue(client.shouldOverrideUrlLoading(webView, end.getHeaderField("Location")));
		await(() -> CDFanerApplication.isLogin());
		return qq;
	}

	private static Intent awaitStarted(Activity from, Class<?> screen) {
		// Peeks without consuming, so callers can still read the same start through
		// getNextStartedActivityForResult.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void answer(Activity safe, int question, String answer) {
		((Spinner) safe.findViewById(R.id.question)).setSelection(question);
		((EditText) safe.findViewById(R.id.answer)).setText(answer);
		safe.findViewById(R.id.btn_login).performClick();
	}

	/** What the register page's script does on submit: the form's fields posted through HxWebView. */
	private static void postForm(Activity register, String username, String password, String password2, String email)
			throws IOException {
		HxWebView webView = ((HxPullToRefreshWebView) register.findViewById(R.id.pull_webview)).getRefreshableView();
		// The page must have loaded the register URL; the form is fetched from that same URL.
		assertEquals(URLs.REGISTER_URL, shadowOf(webView).getLastLoadedUrl());
		String action = formAction(body(http(URLs.REGISTER_URL, null, null)));
		String data = "username=" + enc(username) + "&password=" + enc(password) + "&password2=" + enc(password2)
				+ "&email=" + enc(email);
		// HxWebView posts the fields as the page's script would, sending the UTF-8 form body.
		webView.postUrl(action, data.getBytes(StandardCharsets.UTF_8));
	}

	private static String formAction(String html) {
		// Takes the action of the first form tag, needing a space before the attribute. A miss
		// fails with the page's HTML as the message.
		Matcher m = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		// Undoes the HTML escaping of ampersands, so a=1&amp;b=2 becomes a=1&b=2.
		return m.group(1).replace("&amp;", "&");
	}

	private static String absolute(String action) {
		// A path starting with a slash gets the server's origin. Full URLs pass through unchanged.
		return action.startsWith("/") ? "https://bbs.example" + action : action;
	}

	/** A browser's request: no redirects followed, GET or a form POST. */
	private static HttpURLConnection http(String url, String cookie, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so callers can read the Location and Set-Cookie headers
		// themselves.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = c.getOutputStream();
			os.write(form.getBytes(StandardCharsets.UTF_8));
			os.close();
		}
		// Sends the request and waits for the status line. Callers read the headers or body
		// afterwards.
		c.getResponseCode();
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns at least 1 byte or -1 at the end of the stream, so the loop stops only at
		// the end.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String enc(String s) throws IOException {
		// Form encoding turns spaces into '+' and other characters into UTF-8 %XX escapes.
		return URLEncoder.encode(s, "UTF-8");
	}
}
