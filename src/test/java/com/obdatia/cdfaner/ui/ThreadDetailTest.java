/*
 * Robolectric tests of the thread screen: reading and paging, the menu, likes, pictures and links
 * inside posts. threadIntent names a thread by tid, and open builds the screen and waits for
 * posts. posts and pids read the adapter so tests can compare them with serverPids, a slice of the
 * server's own posts. Menu entries go through ThreadDetailMoreActivity, whose result is handed
 * back with receiveResult. Links are clicked through the ClickableSpans of ExtendedTextViews in
 * the list. Tests add posts to State under its monitor before opening the screen.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.cdfaner.widget.ExtendedTextView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ThreadDetailTest extends ForumTestCase {

	static Intent threadIntent(int tid) {
		Intent i = new Intent(app(), ThreadDetailActivity.class);
		// The tid travels as a string extra, the same form the banner test checks on intents that
		// open this screen.
		i.putExtra("tid", String.valueOf(tid));
		return i;
	}

	/** Opens the thread screen for the intent and waits for its posts. */
	static ActivityController<ThreadDetailActivity> open(Intent intent) {
		ActivityController<ThreadDetailActivity> c = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup();
		// a first load in a fresh JVM also loads (and instruments) the HTTP classes
		await(() -> !posts(c.get()).isEmpty());
		return c;
	}

	static ListView list(Activity detail) {
		return ((PullToRefreshListView) detail.findViewById(R.id.listview)).getRefreshableView();
	}

	static List<Post> posts(Activity detail) {
		List<Post> posts = new ArrayList<Post>();
		ListView list = list(detail);
		// Returns an empty list while the adapter is null and keeps only Post items, skipping
		// other row types.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Post) {
				posts.add((Post) list.getAdapter().getItem(i));
			}
		}
		return posts;
	}

	static List<String> pids(Activity detail) {
		List<String> pids = new ArrayList<String>();
		for (Post p : posts(detail)) {
			pids.add(p.getPid());
		}
		return pids;
	}

	static List<String> serverPids(int tid, int from, int to) {
		List<String> pids = new ArrayList<String>();
		List<State.Post> posts = ForumServer.postsOf(tid);
		// Server posts from index from (inclusive) to to (exclusive), with to clipped to the post
		// count. The call (1, 10, 13) gives the 11th to 13th posts, the start of page 2 at 10 per
		// page.
		for (int i = from; i < Math.min(to, posts.size()); i++) {
			pids.add(String.valueOf(posts.get(i).pid));
		}
		return pids;
	}

	/** Picks an entry of the thread menu and hands its result back to the thread screen. */
	private static void menu(ThreadDetailActivity detail, int item) {
		detail.findViewById(R.id.btn_more).performClick();
		// The menu is started for result. The test builds the menu activity from that intent,
		// clicks the entry, and passes its result code and intent to the thread screen with
		// receiveResult. Without that step the choice would never reach the thread screen.
		Intent menuIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		ThreadDetailMoreActivity more = Robolectric.buildActivity(ThreadDetailMoreActivity.class, menuIntent).setup().get();
		more.findViewById(item).performClick();
		assertTrue(more.isFinishing());
		shadowOf(detail).receiveResult(menuIntent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
	}

	private static TextView headerText(ThreadDetailActivity detail, int id) {
		// Header views are rows in the list, found through it. They can be null when scrolled off,
		// which is why the refresh wait checks for null.
		return (TextView) list(detail).findViewById(id);
	}

	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Same gesture as SquareTest.drag: DOWN, ten MOVEs 10 ms apart, then UP.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Drags the list up, loading the next pages, until the screen holds that many posts. */
	private static void dragUpUntil(Activity detail, int count) {
		ListView list = list(detail);
		// At most 40 drags, ending once the count is reached. The await then demands exactly
		// count, so loading past it fails.
		for (int i = 0; i < 40 && posts(detail).size() < count; i++) {
			drag(list, list.getHeight() - 10, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		await(() -> posts(detail).size() == count);
	}

	@Test
	public void readLoadMoreAndMenu() {
		login("舞者小李", "xiaoli123");
		ActivityController<ThreadDetailActivity> c = Robolectric.buildActivity(ThreadDetailActivity.class, threadIntent(1)).setup();
		ThreadDetailActivity detail = c.get();
		await(() -> !posts(detail).isEmpty());
		assertEquals(serverPids(1, 0, 10), pids(detail));
		// The first post is the thread's opening post.
		assertEquals("1", posts(detail).get(0).getFirst());
		assertEquals("最新广场舞《小苹果》分解教学", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());

		ListView list = list(detail);
		// 13 posts are the first page of 10 plus 3 from page 2.
		dragUpUntil(detail, 13);
		assertEquals(serverPids(1, 0, 13), pids(detail));

		// refresh brings the server's count again
		State s = ForumServer.state();
		synchronized (s) {
			// A 14th post is added after loading. The refresh reloads only the first page of 10,
			// and the header's reply count becomes 13: 14 posts minus the opening post.
			s.addPost(s.threads.get(1), 2, State.now(), "第十四楼", Collections.<Integer>emptyList());
		}
		menu(detail, R.id.tv_refresh);
		// Scrolls to the top so the header row is laid out and headerText can find it.
		list.setSelection(0);
		await(() -> posts(detail).size() == 10 && headerText(detail, R.id.reply_num) != null
				&& headerText(detail, R.id.reply_num).getText().toString().equals("13"));

		// page bar: to page 2
		menu(detail, R.id.tv_change_page);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.change_page_line).getVisibility());
		((EditText) detail.findViewById(R.id.go_page)).setText("2");
		detail.findViewById(R.id.btn_complete).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.change_page_line).getVisibility());
		await(() -> posts(detail).size() == 14);
		assertEquals(serverPids(1, 0, 14), pids(detail));

		// follow the author
		assertFalse(ForumServer.follows("舞者小李", "alice"));
		// Following the author through the menu is recorded on the server.
		menu(detail, R.id.tv_follow);
		await(() -> ForumServer.follows("舞者小李", "alice"));
	}

	@Test
	public void missingThreadShowsServerMessageAndMenuWaits() {
		// No thread has tid 999, so the server's message is shown as a toast. Until a load
		// succeeds, the menu button only toasts and starts no activity.
		ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, threadIntent(999)).setup().get();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("抱歉，指定的主题不存在或已被删除或正在被审核", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btn_more).performClick();
		assertEquals("请等待帖子内容加载成功", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void pictureOpensFullScreenAndSaves() {
		ThreadDetailActivity detail = open(threadIntent(1)).get();
		ViewGroup body = (ViewGroup) list(detail).findViewById(R.id.multiple_line);
		ImageView picture = null;
		// findViewById returns the first post body in the list, and the loop keeps the last
		// ImageView in it.
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChildAt(i) instanceof ImageView) {
				picture = (ImageView) body.getChildAt(i);
			}
		}
		picture.performClick();
		View large = detail.findViewById(R.id.large_iv);
		assertEquals(View.VISIBLE, large.getVisibility());
		// The save button appears only once the large image has loaded, so the wait comes before
		// checking the drawable.
		await(() -> detail.findViewById(R.id.btn_save_img).getVisibility() == View.VISIBLE);
		assertTrue(((ImageView) large).getDrawable() != null);

		detail.findViewById(R.id.btn_save_img).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("图片已保存至"));
		// The text after the toast's prefix is taken as the saved file's path, and the file must
		// be non-empty.
		File saved = new File(toast.substring("图片已保存至".length()));
		assertTrue(saved.length() > 0);
	}

	@Test
	public void likeOnThreadScreenCountsOnce() {
		login("alice", "alice123");
		ThreadDetailActivity detail = open(threadIntent(1)).get();
		State.ForumThread t = ForumServer.state().threads.get(1);
		// The thread starts with 3 likes. One like by the logged-in user raises it to 4 and adds
		// key 1 on the server. A repeat is refused and stays at 4.
		assertEquals("3", headerText(detail, R.id.like_num).getText().toString());
		detail.findViewById(R.id.bottom_icon_like).performClick();
		await(() -> t.likes.containsKey(1) && headerText(detail, R.id.like_num).getText().toString().equals("4"));

		ShadowToast.reset();
		detail.findViewById(R.id.bottom_icon_like).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.recommend_duplicate), ShadowToast.getTextOfLatestToast());
		assertEquals(4, t.likes.size());
	}

	/** Clicks the link whose text is given in the posts shown. */
	private static void clickLink(Activity detail, String text) {
		// the last post shows
		list(detail).setSelection(posts(detail).size());
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = new ArrayList<View>();
		collect(list(detail), views);
		for (View v : views) {
			CharSequence s = ((TextView) v).getText();
			if (s instanceof Spanned) {
				for (ClickableSpan span : ((Spanned) s).getSpans(0, s.length(), ClickableSpan.class)) {
					if (s.subSequence(((Spanned) s).getSpanStart(span), ((Spanned) s).getSpanEnd(span)).toString().equals(text)) {
						span.onClick(v);
						return;
					}
				}
			}
		}
		throw new AssertionError("no link " + text);
	}

	private static void collect(View v, List<View> into) {
		// Depth-first walk that collects every ExtendedTextView and descends only into ViewGroups.
		if (v instanceof ExtendedTextView) {
			into.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	@Test
	public void linksInPostOpenThreadPostPageAndSpace() {
		// The 12th post of thread 1, on page 2 at 10 posts per page. The findpost link below must
		// therefore open page 2.
		int target = ForumServer.postsOf(1).get(11).pid;
		State s = ForumServer.state();
		synchronized (s) {
			s.addPost(s.threads.get(2), 3, State.now(), "[url=http://forum.example/forum.php?mod=viewthread&tid=3]热身运动[/url] "
					+ "[url=http://forum.example/forum.php?mod=redirect&goto=findpost&ptid=1&pid=" + target + "]那一楼[/url] "
					+ "[url=http://forum.example/home.php?mod=space&uid=2]bob的空间[/url]", Collections.<Integer>emptyList());
		}
		ActivityController<ThreadDetailActivity> c = open(threadIntent(2));
		ThreadDetailActivity detail = c.get();

		// a thread link: the thread screen on top gets it (singleTop) and hands it to a new screen
		clickLink(detail, "热身运动");
		Intent link = shadowOf(detail).getNextStartedActivity();
		assertEquals("3", link.getStringExtra("tid"));
		// newIntent delivers the link to the screen already built. The screen then starts a new
		// thread screen for tid 3, which shows that thread's 3 posts.
		c.newIntent(link);
		Intent other = shadowOf(detail).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(serverPids(3, 0, 3), pids(open(other).get()));

		// findpost: getpostfloor gives the page that holds the post
		clickLink(detail, "那一楼");
		// The findpost link needs a server call before starting the screen, so the test waits. The
		// intent names page 2 and the pid, and the opened screen shows server posts 10 to 12.
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent post = shadowOf(detail).getNextStartedActivity();
		assertEquals(2, post.getIntExtra("page", 0));
		assertEquals(String.valueOf(target), post.getStringExtra("pid"));
		ThreadDetailActivity onPage = open(post).get();
		assertEquals(serverPids(1, 10, 13), pids(onPage));

		clickLink(detail, "bob的空间");
		// A space link opens PersonalPageActivity with the uid from the link.
		Intent space = shadowOf(detail).getNextStartedActivity();
		assertEquals(PersonalPageActivity.class.getName(), space.getComponent().getClassName());
		assertEquals("2", space.getStringExtra("uid"));
	}

	@Test
	public void findpostLinkToEarlierPageWithLaterPagesLoadedShowsThatPost() {
		// The third post, on page 1. With pages 1 and 2 loaded (14 posts), the link must scroll to
		// it in place instead of opening a new screen.
		String target = String.valueOf(ForumServer.postsOf(1).get(2).pid);
		State s = ForumServer.state();
		synchronized (s) {
			s.addPost(s.threads.get(1), 3, State.now(), "[url=http://forum.example/forum.php?mod=redirect&goto=findpost&ptid=1&pid="
					+ target + "]第三楼[/url]", Collections.<Integer>emptyList());
		}
		ThreadDetailActivity detail = open(threadIntent(1)).get();
		ListView list = list(detail);
		dragUpUntil(detail, 14);

		// the thread on screen moves to the post in place, with it as the first post on screen
		clickLink(detail, "第三楼");
		await(() -> shown(list).indexOf(target) == 0);
	}

	@Test
	public void tenRepliesLoadTheLastOnScroll() {
		State s = ForumServer.state();
		synchronized (s) {
			// Thread 3 has 3 posts. Adding 8 makes 11: a first page of 10 and a last page of 1
			// that only a scroll loads.
			for (int i = 4; i <= 11; i++) {
				s.addPost(s.threads.get(3), 2, State.now(), "第" + i + "楼", Collections.<Integer>emptyList());
			}
		}
		ThreadDetailActivity detail = open(threadIntent(3)).get();
		dragUpUntil(detail, 11);
		assertEquals(serverPids(3, 0, 11), pids(detail));
	}

	@Test
	public void leadingPictureKeepsEachPictureBeforeItsText() {
		State s = ForumServer.state();
		synchronized (s) {
			int a = s.addAttachment(2, State.image(64, 48, "#cc3333"), "a.jpg", State.now()).aid;
			int b = s.addAttachment(2, State.image(64, 48, "#3333cc"), "b.jpg", State.now()).aid;
			// Two attachments of the same size, placed as picture, text, picture, text. The
			// expected order marks each ImageView with the picture sign and appends each
			// TextView's text.
			s.addPost(s.threads.get(2), 2, State.now(), "[attach]" + a + "[/attach]前文[attach]" + b + "[/attach]后文", Arrays.asList(a, b));
		}
		ThreadDetailActivity detail = open(threadIntent(2)).get();
		list(detail).setSelection(posts(detail).size());
		shadowOf(Looper.getMainLooper()).idle();
		// Index 3, the fourth post of thread 2, is the post added here. Scrolling to the end first
		// makes its row laid out for rowOf.
		ViewGroup body = (ViewGroup) SquareTest.rowOf(list(detail), posts(detail).get(3)).findViewById(R.id.multiple_line);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < body.getChildCount(); i++) {
			order.append(body.getChildAt(i) instanceof ImageView ? "图" : ((TextView) body.getChildAt(i)).getText());
		}
		assertEquals("图前文图后文", order.toString());
	}

	@Test
	public void linksWithoutSchemeKeepTheirQuery() {
		State s = ForumServer.state();
		synchronized (s) {
			// One link has a host but no scheme, and one is a bare relative path. The first must
			// open the thread screen for tid 3. The second must start an intent whose data keeps
			// the query after being resolved against a base URL.
			s.addPost(s.threads.get(2), 3, State.now(), "[url=www.forum.example/forum.php?mod=viewthread&tid=3]热身[/url] "
					+ "[url=forum.php?mod=forumdisplay&fid=2]版块[/url]", Collections.<Integer>emptyList());
		}
		ThreadDetailActivity detail = open(threadIntent(2)).get();
		clickLink(detail, "热身");
		Intent thread = shadowOf(detail).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("3", thread.getStringExtra("tid"));
		clickLink(detail, "版块");
		assertEquals("http://home.app.example/forum.php?mod=forumdisplay&fid=2", shadowOf(detail).getNextStartedActivity().getDataString());
	}

	private static List<String> shown(ListView list) {
		List<String> pids = new ArrayList<String>();
		// Only rows between the first and last visible positions, skipping non-Post rows. Index 0
		// is the first post on screen.
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
			if (list.getItemAtPosition(i) instanceof Post) {
				pids.add(((Post) list.getItemAtPosition(i)).getPid());
			}
		}
		return pids;
	}
}
