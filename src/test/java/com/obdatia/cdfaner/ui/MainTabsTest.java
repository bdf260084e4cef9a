/*
 * Robolectric tests drive CDFanerActivity through an ActivityController and judge each screen by
 * which tagged fragment is visible and which bottom-bar tab has its label selected. A logged-out
 * tap is seen as a LoginActivity intent that the shadow activity recorded, and the test answers it
 * with callOnActivityResult or receiveResult. start fills the shared controller, main and tab
 * fields, so it must run before any helper that reads them. The server is controlled through
 * ForumServer's static stop, start and reset, and login and await come from ForumTestCase.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, links into it, Back, and a session the server has dropped. */
public class MainTabsTest extends ForumTestCase {

	/**
	 * Kept so a test can pause, resume, recreate or send a new intent to the same activity that
	 * start built.
	 */
	private ActivityController<CDFanerActivity> controller;
	private CDFanerActivity main;
	/**
	 * Set by each call to start, so they point into the activity from the latest start only.
	 */
	private View tabSquare, tabNotify, tabPost, tabMy, tabSearch;

	/** Starts the main screen; the tabs are taken from the bottom bar (the Messages tab has its own "tab_notify"). */
	private CDFanerActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume before the views are looked
		// up.
		controller = Robolectric.buildActivity(CDFanerActivity.class, intent).setup();
		main = controller.get();
		tabSquare = main.findViewById(R.id.tab_square);
		// The later lookups are made inside the bar so that each id resolves to the bar's own
		// view.
		View bar = (View) tabSquare.getParent();
		tabNotify = bar.findViewById(R.id.tab_notify);
		tabPost = bar.findViewById(R.id.tab_post);
		tabMy = bar.findViewById(R.id.tab_my);
		tabSearch = bar.findViewById(R.id.tab_search);
		await(() -> true);
		return main;
	}

	/**
	 * A fragment that was never added gives null and a hidden one is not visible, so both count as
	 * not shown.
	 */
	private boolean shown(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isVisible();
	}

	/** A selected tab has its label selected. */
	private static boolean selected(View tab) {
		// This relies on the label being the tab's second child; a tab laid out differently would
		// report the wrong view.
		return ((ViewGroup) tab).getChildAt(1).isSelected();
	}

	/**
	 * This takes only the next recorded result request, so calls must match the order of the
	 * clicks; the request code it returns lets the test later answer exactly that request.
	 */
	private int loginRequest(View tab) {
		tab.performClick();
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
		return r.requestCode;
	}

	@Test
	public void loggedOutTabsAskForLoginThenOpen() {
		// Each of the three tabs asks for login with its own request code, and the square stays on
		// screen throughout.
		start(new Intent());
		int notify = loginRequest(tabNotify);
		int post = loginRequest(tabPost);
		int my = loginRequest(tabMy);
		assertTrue(shown("tag_square"));

		login("alice", "alice123");
		// Answering the post request after logging in starts PostActivity instead of switching the
		// tab.
		shadowOf(main).callOnActivityResult(post, Activity.RESULT_OK, null);
		assertEquals(PostActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(main).callOnActivityResult(my, Activity.RESULT_OK, null);
		await(() -> shown("tag_my"));
		assertTrue(selected(tabMy));
		// The Messages request is answered after the My one, so switching must both show notify
		// and hide my.
		shadowOf(main).callOnActivityResult(notify, Activity.RESULT_OK, null);
		await(() -> shown("tag_notify") && !shown("tag_my"));
		assertTrue(selected(tabNotify) && !selected(tabMy));
	}

	/** The server forgets the session; the next screen that asks for my data clears the login. */
	@Test
	public void droppedSessionClearsLoginAndAsksForIt() {
		login("alice", "alice123");
		start(new Intent());
		// reset drops the server's sessions while the client still holds its login.
		ForumServer.reset();
		tabMy.performClick();
		// The tab's request fails on the server, and only then does the client clear its own login
		// flag.
		await(() -> !CDFanerApplication.isLogin());
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(40001, r.requestCode);
		assertNull(app().getLoginInfo());

		// Backing out of the login leaves the tab that needs it for the square.
		shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		// The check waits only after this resume, so by then the screen is expected to have
		// handled the cancelled login and gone back to the square.
		controller.pause().resume();
		await(() -> shown("tag_square") && !shown("tag_my"));
		assertTrue(selected(tabSquare) && !selected(tabMy));
	}

	@Test
	public void messageCenterExtraOpensTheMessagesTab() {
		login("alice", "alice123");
		// With msgCenter set at launch, the screen opens on Messages rather than the square, and
		// the test also waits for notices to arrive.
		start(new Intent().putExtra("msgCenter", true));
		await(() -> shown("tag_notify") && notices() > 0);
		assertTrue(selected(tabNotify));
		assertFalse(selected(tabSquare));
	}

	/** Notices held by the Messages tab's list. */
	private int notices() {
		// The cast chain needs the notify fragment and its view to exist. The wrapped adapter
		// leaves out the list's header rows, so the count covers data rows only.
		PullToRefreshListView list = (PullToRefreshListView) main.getSupportFragmentManager()
				.findFragmentByTag("tag_notify").getView().findViewById(R.id.notify_listview);
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void linksOpenTheirThread() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("cdfer://thread/5")));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("5", open.getStringExtra("tid"));
		assertEquals(1, open.getIntExtra("page", 0));
		assertEquals("随便聊聊：大家几点起床？", threadTitle(open));

		// A push names a post: the thread opens at the page that holds it.
		State.Post twelfth = ForumServer.postsOf(1).get(11);
		// newIntent goes to the running activity instead of launching a new one.
		controller.newIntent(new Intent().putExtra("toThreadDetail", true).putExtra("tid", "1")
				.putExtra("pid", String.valueOf(twelfth.pid)));
		// The thread is opened only after a lookup finishes, so the test waits for an intent to
		// appear.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("page", 0));
		assertEquals(String.valueOf(twelfth.pid), open.getStringExtra("pid"));
	}

	/** Opens ThreadDetailActivity with the intent and returns the title it shows once loaded. */
	private String threadTitle(Intent open) {
		assertEquals(ThreadDetailActivity.class.getName(), open.getComponent().getClassName());
		// A separate detail activity is built from the same intent, so the title proves that the
		// extras reach the right thread.
		Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.tv_title);
		await(() -> title.getText().length() > 0);
		return title.getText().toString();
	}

	/** Offline the boards are asked for once; with the network back, the screen's next resume loads them. */
	@Test
	public void boardsMissedOfflineLoadOnTheNextResume() throws Exception {
		login("alice", "alice123");
		// The server is down before start, so the first loads fail, and the toast shows that a
		// failure was reported.
		ForumServer.stop();
		try {
			start(new Intent());
			await(() -> ShadowToast.shownToastCount() > 0);
			// Gives any requests still in flight time to fail while the server is down.
			Thread.sleep(500);
		} finally {
			// Restarted in finally so that later steps and tests have a server even if a wait
			// fails.
			ForumServer.start();
		}
		ListView boards = (ListView) main.findViewById(R.id.category_list);
		// Refresh reloads only the thread list: once threads return, the boards are still empty,
		// and only a resume fills them with 3.
		main.findViewById(R.id.btn_refresh).performClick();
		await(() -> !SquareTest.threads(SquareTest.list(main)).isEmpty());
		assertEquals(0, boards.getCount());
		controller.pause().resume();
		await(() -> boards.getCount() == 3);
	}

	/** Turned (recreated), the main screen keeps one square page. */
	@Test
	public void recreatedMainScreenHoldsOneSquarePage() {
		start(new Intent());
		// recreate replaces the activity; controller.get() returns the new one while main still
		// refers to the old one.
		controller.recreate();
		await(() -> true);
		// Exactly one child shows that restoring did not add a second square page next to the
		// restored one.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.main_fragment)).getChildCount());
	}

	@Test
	public void backReturnsToSquareThenLeavesOnASecondPress() throws Exception {
		start(new Intent());
		// The search tab shows the fragment tagged tag_setting.
		tabSearch.performClick();
		await(() -> shown("tag_setting"));
		back();
		await(() -> shown("tag_square"));
		assertTrue(selected(tabSquare) && !selected(tabSearch));
		assertFalse(main.isFinishing());

		// The first Back on the square only shows the press-again toast.
		back();
		assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		// The sleep outlasts the exit window, so the next press counts as a first press again, and
		// only the press after it finishes the activity.
		Thread.sleep(3300);
		back();
		assertFalse("the interval has passed", main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	private void back() {
		// A full press, key down then key up, is sent, as a hardware key would send it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
