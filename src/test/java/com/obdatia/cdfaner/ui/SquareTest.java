/*
 * Robolectric tests of the main screen's Square tab, run against the in-process ForumServer, whose
 * State the tests change directly. openMain builds the real activity and waits through await until
 * the list holds threads. threads, subjects and rowOf read the inner ListView's adapter and its
 * laid-out rows, and drag sends a synthetic vertical finger gesture. Each test edits the server
 * state under its monitor before it opens or refreshes the screen. It then compares the list with
 * that state.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.square.ForumRecommend;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SquareTest extends ForumTestCase {

	/** The main screen on the Square tab once its first page is listed. */
	static CDFanerActivity openMain() {
		// setup() takes the activity through create, start and resume, which starts the first page
		// load. The await means callers never get a screen whose list is still empty.
		CDFanerActivity main = Robolectric.buildActivity(CDFanerActivity.class).setup().get();
		await(() -> !threads(list(main)).isEmpty());
		return main;
	}

	static ListView list(CDFanerActivity main) {
		// The pull-to-refresh widget wraps an inner ListView that holds the adapter and rows.
		// Pull-down drags go to the wrapper, while scroll drags go to this inner list.
		return ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
	}

	/** The threads the square list holds, in order. */
	static List<ForumVO> threads(ListView list) {
		List<ForumVO> s = new ArrayList<ForumVO>();
		// The adapter is null until the first answer arrives, so the guard returns an empty list
		// instead of throwing. Non-ForumVO items are skipped, such as the ForumRecommend banner at
		// position 1, so only threads are counted.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ForumVO) {
				s.add((ForumVO) o);
			}
		}
		return s;
	}

	static List<String> subjects(ListView list) {
		List<String> s = new ArrayList<String>();
		for (ForumVO f : threads(list)) {
			s.add(f.getSubject());
		}
		return s;
	}

	static String title(CDFanerActivity main) {
		return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
	}

	/**
	 * Holding the State monitor keeps the new thread and its post from being seen half-built by
	 * the server. The post time is 60 past State.now(), later than posts stamped with now, so this
	 * thread sorts first by last post.
	 */
	private static State.ForumThread postThread(String fid, String subject) {
		State s = ForumServer.state();
		synchronized (s) {
			State.ForumThread t = s.addThread(fid, "0", "0", subject, 2);
			s.addPost(t, 2, State.now() + 60, "大家早上好", Collections.<Integer>emptyList());
			return t;
		}
	}

	/**
	 * Sends one DOWN, ten evenly spaced MOVEs 10 ms apart and one UP at a fixed x of 100. From 20
	 * to 600, the moves land at 78, 136, … 600.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pullRefreshesScrollLoadsNextPageAndOfflineUsesCache() {
		CDFanerActivity main = openMain();
		ListView list = list(main);
		// The first page holds 10 threads.
		assertEquals(10, threads(list).size());
		postThread("37", "晨练打卡第一天");

		// A downward drag on the wrapper triggers pull-to-refresh. The thread just posted has the
		// newest post, so it comes back first while the page stays at 10.
		drag(main.findViewById(R.id.listview), 20, 600);
		await(() -> subjects(list).get(0).equals("晨练打卡第一天"));
		assertEquals(10, threads(list).size());

		// the finger pushes the list up until its end shows
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			// Each drag moves the list up by nearly its height. Idling 500 ms lets the scroll
			// settle and the next-page request run. There are at most 30 tries, ending once the
			// last row is visible.
			drag(list, list.getHeight() - 10, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		await(() -> threads(list).size() == 14);
		// 14 threads with 14 distinct subjects show that the second page added 4 threads without
		// repeating any from the first.
		assertEquals(14, new java.util.HashSet<String>(subjects(list)).size());

		// no network: the first page comes from the file cache of the last answer
		postThread("38", "离线时发的帖");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection on the next start.
		shadowOf(cm).setActiveNetworkInfo(null);

		CDFanerActivity offline = openMain();
		assertEquals("晨练打卡第一天", subjects(list(offline)).get(0));
		assertFalse(subjects(list(offline)).contains("离线时发的帖"));
	}

	@Test
	public void boardFromSideMenuAndAllBoards() {
		CDFanerActivity main = openMain();
		// The category button opens the slide menu, and picking board 0 closes it and loads that
		// board.
		main.findViewById(R.id.btn_category).performClick();
		assertTrue(main.getSlideHoder().isOpened());
		ListView boards = (ListView) main.findViewById(R.id.category_list);
		boards.performItemClick(boards.getChildAt(0), 0, 0);
		assertFalse(main.getSlideHoder().isOpened());
		// Fewer than 10 rows shows that the all-board page was replaced. The expected subjects are
		// every server thread with fid 36, compared in sorted order because the list order isn't
		// checked here.
		await(() -> threads(list(main)).size() < 10);
		assertEquals("广场舞", title(main));
		List<String> subjects = subjects(list(main));
		Collections.sort(subjects);
		List<String> expected = new ArrayList<String>();
		for (State.ForumThread t : ForumServer.state().threads.values()) {
			if (t.fid.equals("36")) {
				expected.add(t.subject);
			}
		}
		Collections.sort(expected);
		assertEquals(expected, subjects);

		main.findViewById(R.id.btn_all_category).performClick();
		// The title check stops the wait from passing on a stale list of 10. The all-boards list
		// must mix threads from fids 2, 36, 37 and 38.
		await(() -> threads(list(main)).size() == 10 && !title(main).equals("广场舞"));
		assertEquals("聚精彩", title(main));
		List<String> fids = new ArrayList<String>();
		for (ForumVO f : threads(list(main))) {
			fids.add(f.getFid());
		}
		assertTrue(fids.containsAll(java.util.Arrays.asList("2", "36", "37", "38")));
	}

	@Test
	public void orderFromPopupIsUsedAndKept() {
		State s = ForumServer.state();
		synchronized (s) {
			// the oldest thread gets the newest reply
			s.addPost(s.threads.get(1), 3, State.now(), "再顶一下", Collections.<Integer>emptyList());
		}
		CDFanerActivity main = openMain();
		assertEquals("1", threads(list(main)).get(0).getTid());
		assertSorted(threads(list(main)), false);
		main.findViewById(R.id.btn_order).performClick();
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView orders = (ListView) popup.getContentView().findViewById(R.id.order_listview);
		// Order item 0 selects dateline. It closes the popup, reloads the list, and is stored
		// under square_order in the "ad" preferences, which a new main screen reads back.
		orders.performItemClick(null, 0, 0);
		assertFalse(popup.isShowing());
		await(() -> !threads(list(main)).get(0).getTid().equals("1"));
		assertSorted(threads(list(main)), true);
		assertEquals("dateline", main.getSharedPreferences("ad", Context.MODE_PRIVATE).getString("square_order", null));

		CDFanerActivity again = openMain();
		assertSorted(threads(list(again)), true);
	}

	/**
	 * Looks up each listed thread in the server state by tid and requires a non-increasing
	 * dateline or lastpost. Equal neighbours pass: lastposts 50, 50, 40 are sorted, and 40, 50 is
	 * not.
	 */
	private static boolean isSorted(List<ForumVO> threads, boolean byDateline) {
		for (int i = 1; i < threads.size(); i++) {
			State.ForumThread a = ForumServer.state().threads.get(Integer.parseInt(threads.get(i - 1).getTid()));
			State.ForumThread b = ForumServer.state().threads.get(Integer.parseInt(threads.get(i).getTid()));
			if (byDateline ? a.dateline < b.dateline : a.lastpost < b.lastpost) {
				return false;
			}
		}
		return true;
	}

	private static void assertSorted(List<ForumVO> threads, boolean byDateline) {
		assertTrue(isSorted(threads, byDateline));
	}

	@Test
	public void bannerOpensItsThreadAndCloses() {
		CDFanerActivity main = openMain();
		ListView list = list(main);
		// Position 1 holds the banner. Clicking its image starts ThreadDetailActivity with the
		// banner's id as the tid extra.
		ForumRecommend adv = (ForumRecommend) list.getAdapter().getItem(1);
		list.findViewById(R.id.top_adv_iv).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(adv.getId(), detail.getStringExtra("tid"));

		list.findViewById(R.id.iv_close).performClick();
		// Idling runs the work the close button posts. The banner then leaves the adapter, and a
		// ForumVO moves up to position 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.getAdapter().getItem(1) instanceof ForumRecommend);
		assertEquals(ForumVO.class, list.getAdapter().getItem(1).getClass());
	}

	@Test
	public void likeFromListCountsOnceThenShowsRefusal() {
		login("alice", "alice123");
		CDFanerActivity main = openMain();
		ListView list = list(main);
		ForumVO first = null;
		for (ForumVO f : threads(list)) {
			// Picks the first thread the list shows as not liked ("0"), so that the first like can
			// succeed.
			if (first == null && "0".equals(f.getLike())) {
				first = f;
			}
		}
		int before = first.getRecommendAdd();
		State.ForumThread t = ForumServer.state().threads.get(Integer.parseInt(first.getTid()));
		View row = rowOf(list, first);
		row.findViewById(R.id.like_icon).performClick();
		// The wait expects key 1 in the server's likes and the row's count raised by one. Both are
		// needed because the request and the view update finish separately.
		await(() -> t.likes.containsKey(1) && ((TextView) row.findViewById(R.id.like_num)).getText().toString().equals(String.valueOf(before + 1)));
		assertEquals(before + 1, t.likes.size());

		ShadowToast.reset();
		// A second like on the same thread is refused with the duplicate toast, and the server
		// count stays at before + 1.
		row.findViewById(R.id.like_icon).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.recommend_duplicate), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, t.likes.size());
	}

	@Test
	public void likeAsGuestAsksForLogin() {
		CDFanerActivity main = openMain();
		ListView list = list(main);
		ForumVO first = threads(list).get(0);
		// A guest's like opens LoginActivity for result with request code 40001 and shows the
		// unlogin toast. The server's like count stays equal to what the list showed.
		rowOf(list, first).findViewById(R.id.like_icon).performClick();
		await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(40001, login.requestCode);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.unlogin)));
		assertEquals(first.getRecommendAdd(), ForumServer.state().threads.get(Integer.parseInt(first.getTid())).likes.size());
	}

	/** The row view showing a thread (the list is laid out). */
	static View rowOf(ListView list, Object item) {
		// Compares by identity with the laid-out children only. A child's index is offset by the
		// first visible position, so an item scrolled off screen throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == item) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("row not shown");
	}
}
