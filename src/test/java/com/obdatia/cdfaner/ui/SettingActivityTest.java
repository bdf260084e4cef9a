/*
 * Covers the settings screen: login state and draft count, logout, the auto-download switch and
 * the image-loading rules it drives, the update, feedback and about rows, and binding a SINA
 * account. openSettings builds the screen and idles the main looper so work the screen posts has
 * run before any check. startProcess makes a second Application on the same base context, so
 * settings saved to files and preferences can be read again as after a restart. Static flags such
 * as DisplayImageOptions.isWifi and the SINA test account persist between tests, which is why the
 * @After method resets them.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.renvelor.dance.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.update.UmengUpdateAgent;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends ForumTestCase {

	/**
	 * Base picture that newImageUrl turns into thumbnail URLs.
	 */
	private static final String PIC = "http://forum.example/data/attachment/block/recommend_1.jpg";
	/**
	 * Static and never reset, so thumbnail sizes keep growing across all tests in the class:
	 * 101×101 first, then 102×102, and so on.
	 */
	private static final AtomicInteger sizes = new AtomicInteger(100);

	@After
	public void noWeiboAccount() {
		// A null account leaves nothing to bind in later tests, and isWifi goes back to false.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null, null, null);
		DisplayImageOptions.isWifi = false;
	}

	@Test
	public void loggedInShowsNameAndDraftsAndDraftsRowOpensDrafts() {
		login("alice", "alice123");
		ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class).setup();
		((EditText) post.get().findViewById(R.id.post_title)).setText("还没写完的帖子");
		// The editor holds a title when it is torn down; the settings screen is then expected to
		// count one draft.
		post.pause().stop().destroy();

		Activity settings = openSettings().get();
		assertEquals("alice", text(settings, R.id.user_name));
		assertEquals("1", text(settings, R.id.send_num));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.send_icon).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_logout).getVisibility());
		settings.findViewById(R.id.user_name_line).performClick();
		// While logged in, the name row starts nothing.
		assertNull(shadowOf(settings).getNextStartedActivity());

		settings.findViewById(R.id.drafts_line).performClick();
		assertEquals(DraftsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedOutNameRowLogsInAndScreenShowsUserOnReturn() {
		ActivityController<SettingActivity> controller = openSettings();
		Activity settings = controller.get();
		assertEquals("尚未登录", text(settings, R.id.user_name));
		assertEquals("0", text(settings, R.id.send_num));
		assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());

		settings.findViewById(R.id.user_name_line).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
		// The login screen is started with request code 40001, and the result is matched against
		// that code.
		assertEquals(40001, forResult.requestCode);
		Intent started = forResult.intent;
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		// Paused while the login screen is in front and resumed after the result, the same order
		// as the profile tests use.
		controller.pause();
		Activity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("bob");
		((EditText) login.findViewById(R.id.password)).setText("bob123");
		login.findViewById(R.id.btn_login).performClick();
		await(() -> login.isFinishing());
		shadowOf(settings).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.resume();
		assertEquals("bob", text(settings, R.id.user_name));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_logout).getVisibility());
	}

	/** Turned (recreated), the screen keeps one settings page. */
	@Test
	public void recreatedScreenHoldsOneSettingsPage() {
		ActivityController<SettingActivity> controller = openSettings();
		// After recreation the container must hold a single child; a settings fragment added again
		// on recreate would make it 2.
		controller.recreate();
		idle();
		SettingActivity settings = controller.get();
		assertEquals(1, ((ViewGroup) settings.findViewById(R.id.main_fragment)).getChildCount());
	}

	@Test
	public void logoutClearsLoginAndShowsLoggedOutState() throws Exception {
		login("alice", "alice123");
		// After login the push alias is the account's uid "1"; logout is expected to empty it.
		assertEquals("1", JPushInterface.getAlias());
		Activity settings = openSettings().get();

		settings.findViewById(R.id.btn_logout).performClick();
		assertFalse(CDFanerApplication.isLogin());
		assertEquals("", JPushInterface.getAlias());
		assertTrue(new PersistentCookieStore(app()).getCookies().isEmpty());
		// A fresh start must not bring the login back from saved cookies or preferences.
		startProcess();
		assertFalse(CDFanerApplication.isLogin());
		assertEquals("尚未登录", text(settings, R.id.user_name));
		assertEquals("0", text(settings, R.id.send_num));
		assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
		settings.findViewById(R.id.user_name_line).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void autoDownloadSwitchIsAppliedAndKeptAcrossProcessStart() throws Exception {
		Activity settings = openSettings().get();
		ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.save_flow_mode);
		// Auto-download is on by default.
		assertTrue(toggle.isChecked());

		toggle.performClick();
		assertFalse(app().isAutoDownloadImage());
		// Turning the switch off changes both the app setting and the static flag used by
		// DisplayImageOptions.
		assertFalse(DisplayImageOptions.autoDownloadImage);

		// Set back to true on purpose, so only the restart's onCreate can make it false again from
		// the saved setting.
		DisplayImageOptions.autoDownloadImage = true;
		CDFanerApplication restarted = startProcess();
		assertFalse(restarted.isAutoDownloadImage());
		assertFalse(DisplayImageOptions.autoDownloadImage);
		assertFalse(((ToggleButton) openSettings().get().findViewById(R.id.save_flow_mode)).isChecked());

		// The switch from the first screen turns the setting on again, and a new start must read
		// true.
		toggle.performClick();
		assertTrue(startProcess().isAutoDownloadImage());
	}

	@Test
	public void withAutoDownloadOffAndNoWifiOnlyOpenedPicturesAreDownloaded() {
		app().setAutoDownloadImage(false);
		DisplayImageOptions.isWifi = false;
		// Options with canDownLoad(true), unlike the app's list options.
		DisplayImageOptions opened = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.resetViewBeforeLoading().canDownLoad(true).build();

		// Each check uses a new URL, so a picture cached by an earlier call cannot answer it.
		String listImage = newImageUrl();
		assertNull(show(listImage, CDFanerApplication.getImageOptions()));
		// Nothing was written to the disc cache for the refused picture.
		assertNull(ImageLoader.getInstance().getDiscCache().get(listImage));
		assertNotNull(show(newImageUrl(), opened));

		DisplayImageOptions.isWifi = true;
		// On wifi the app's options download even with auto-download off.
		assertNotNull(show(newImageUrl(), CDFanerApplication.getImageOptions()));
		DisplayImageOptions.isWifi = false;
		app().setAutoDownloadImage(true);
		String shown = newImageUrl();
		assertNotNull(show(shown, CDFanerApplication.getImageOptions()));
		// With auto-download on, a picture loads without wifi and is kept in the disc cache.
		assertNotNull(ImageLoader.getInstance().getDiscCache().get(shown));
	}

	@Test
	public void updateFeedbackAndAboutRows() {
		Activity settings = openSettings().get();
		settings.findViewById(R.id.update_line).performClick();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		// With no newer version published, the version label stays hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.app_version).getVisibility());

		settings.findViewById(R.id.btn_feedback).performClick();
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("意见反馈", shadowOf(feedback).getTitle().toString());
		((EditText) shadowOf(feedback).getView()).setText("希望能离线看帖");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the send run before the recorded feedback is read.
		idle();
		assertEquals("希望能离线看帖", FeedbackAgent.getLastFeedback());

		settings.findViewById(R.id.about_line).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(WhatsNewActivity.class.getName(), about.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(WhatsNewActivity.class, about).setup().get();
		assertEquals("关于", text(page, R.id.tv_title));
		// The about page's version text contains the installed versionName.
		assertTrue(text(page, R.id.version).contains(HttpAPI.getPackageInfo(page).versionName));
		page.findViewById(R.id.btn_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void newerVersionShowsOnUpdateRowAndTapOpensDialogUntilACheckFindsNone() {
		// Publishes version "1.1" with code 2, which the screen shows as newer.
		UmengUpdateAgent.setPublishedVersion("1.1", 2);
		ActivityController<SettingActivity> controller = openSettings();
		Activity settings = controller.get();
		assertEquals("1.1", text(settings, R.id.app_version));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.app_version).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.has_new).getVisibility());
		settings.findViewById(R.id.update_line).performClick();
		assertEquals("最新版本：1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		UmengUpdateAgent.setPublishedVersion(null, 0);
		// A pause and resume make the screen check again, and it now finds no newer version.
		controller.pause().resume();
		idle();
		assertEquals(View.GONE, settings.findViewById(R.id.app_version).getVisibility());
		settings.findViewById(R.id.update_line).performClick();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindSinaWeiboThenUnbindAfterConfirm() {
		// With a test account set, the bind tap succeeds.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, "1900000004", "舞者小李", "wb-token");
		Activity settings = openSettings().get();
		assertEquals("未绑定", text(settings, R.id.weibo_bind));

		settings.findViewById(R.id.weibo_bind_line).performClick();
		idle();
		assertEquals("已绑定", text(settings, R.id.weibo_bind));
		assertTrue(OauthHelper.isAuthenticated(settings, SHARE_MEDIA.SINA));
		// A new settings screen also shows the bound state, so it is kept beyond the first screen.
		assertEquals("已绑定", text(openSettings().get(), R.id.weibo_bind));

		// Tapping a bound row asks for confirmation before unbinding.
		settings.findViewById(R.id.weibo_bind_line).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消新浪微博绑定？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("未绑定", text(settings, R.id.weibo_bind));
		assertFalse(OauthHelper.isAuthenticated(settings, SHARE_MEDIA.SINA));
	}

	@Test
	public void failedBindOrCancelledUnbindLeavesTheRowAsItWas() {
		Activity settings = openSettings().get();
		// No account is set (the @After method leaves none), so the bind fails and the row keeps
		// its text.
		settings.findViewById(R.id.weibo_bind_line).performClick();
		idle();
		assertEquals("未绑定", text(settings, R.id.weibo_bind));

		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, "1900000004", "舞者小李", "wb-token");
		settings.findViewById(R.id.weibo_bind_line).performClick();
		idle();
		settings.findViewById(R.id.weibo_bind_line).performClick();
		// The negative button cancels the unbind, so the account stays bound.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("已绑定", text(settings, R.id.weibo_bind));
		assertTrue(OauthHelper.isAuthenticated(settings, SHARE_MEDIA.SINA));
	}

	private static ActivityController<SettingActivity> openSettings() {
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		idle();
		return controller;
	}

	/** A new process: a new Application object on the same files and preferences. */
	private static CDFanerApplication startProcess() throws Exception {
		CDFanerApplication fresh = new CDFanerApplication();
		// attachBaseContext is protected on ContextWrapper, so it is reached by reflection.
		// Sharing the running app's base context gives the new object the same files and
		// preferences.
		Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(fresh, app().getBaseContext());
		// onCreate runs the startup code that reads those saved settings.
		fresh.onCreate();
		return fresh;
	}

	/** Shows the image as the app does and returns the bitmap it got (null: not downloaded). */
	private static Bitmap show(String uri, DisplayImageOptions options) {
		// One-element arrays let the anonymous listener hand results back to this method.
		final Bitmap[] result = new Bitmap[1];
		final boolean[] done = new boolean[1];
		ImageLoader.getInstance().displayImage(uri, new ImageView(app()), options, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Failure and cancel set done but leave the bitmap null, so callers get null for a
				// picture that was not loaded.
				done[0] = true;
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				result[0] = loadedImage;
				done[0] = true;
			}

			public void onLoadingCancelled(String imageUri, View view) {
				done[0] = true;
			}
		});
		// Returns once complete, failed or cancelled has run; onLoadingStarted leaves done false.
		await(() -> done[0]);
		return result[0];
	}

	/** A thumbnail URL not asked for before, so it is in no cache. */
	private static String newImageUrl() {
		int size = sizes.incrementAndGet();
		// Width and height are both the new counter value.
		return HttpAPI.getThumbUrl(PIC, size, size);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs every task due on the main looper at the current time.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
