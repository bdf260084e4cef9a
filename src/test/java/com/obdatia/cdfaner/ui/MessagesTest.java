/*
 * Robolectric tests cover the Messages tab of CDFanerActivity and the conversation, user-picker,
 * user-search and send screens it leads to. Seed data lives in ForumServer's State, which tests
 * extend under its lock before any screen loads, and bobReplies also acts as a second user over
 * plain HTTP. Helpers reach data rows through the HeaderViewListAdapter wrapper, shifting past the
 * pull header. They also follow each started intent by building the next activity from it. Sends
 * are checked against the PMs stored on the server as well as against the screen.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.message.Message;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Messages tab: notices, its badges, conversations and new private messages. */
public class MessagesTest extends ForumTestCase {

	/**
	 * Set by messagesTab or directly by a test; the shadow started-activity checks read from it.
	 */
	private CDFanerActivity main;

	/** Logs alice in, opens the main screen and its Messages tab; returns the tab's view. */
	private View messagesTab() {
		// Logging in first keeps the Messages tab from asking for login the way it does when
		// logged out.
		login("alice", "alice123");
		main = Robolectric.buildActivity(CDFanerActivity.class).setup().get();
		main.findViewById(R.id.tab_notify).performClick();
		// The click does not show the fragment at once, so the test waits until it is visible.
		await(() -> main.getSupportFragmentManager().findFragmentByTag("tag_notify").isVisible());
		return main.getSupportFragmentManager().findFragmentByTag("tag_notify").getView();
	}

	private static Adapter rows(PullToRefreshListView list) {
		// The wrapped adapter leaves out header and footer rows, so its positions and count cover
		// data rows only.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** Taps a data row (row 0 of the list is the pull header). */
	private static void tap(PullToRefreshListView list, int row) {
		ListView lv = list.getRefreshableView();
		// The ListView positions are one past the data index because position 0 is the pull
		// header; for example, tap(list, 0) clicks ListView position 1 with a freshly built row
		// view.
		lv.performItemClick(lv.getAdapter().getView(row + 1, null, lv), row + 1, row + 1);
	}

	private static void tapChild(ExpandableListView list, int group, int child) {
		// performItemClick takes a flat position, which counts group rows and expanded child rows,
		// so the packed group and child pair is converted first.
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, pos, 0);
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// This takes the next started intent, checks its target, and builds that activity from the
		// same intent so that its extras carry over.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** bob replies to a thread through the forum API, as his own client would; returns the new pid. */
	private static int bobReplies(int tid, String text) throws Exception {
		// The session cookie is the name=value part before the first ';' of Set-Cookie, and the
		// login reply's formhash has to be sent back with the reply.
		HttpURLConnection c = post("module=login&loginsubmit=yes", null, "username=bob&password=bob123");
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		String formhash = json(c).getJSONObject("Variables").getString("formhash");
		c = post("module=sendreply&replysubmit=yes&tid=" + tid + "&formhash=" + formhash, cookie,
				"message=" + URLEncoder.encode(text, "UTF-8"));
		return json(c).getJSONObject("Variables").getInt("pid");
	}

	private static HttpURLConnection post(String query, String cookie, String form) throws Exception {
		// The query selects the API module, and cookie is null only for the login call.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ForumServer.API_HOST
				+ "/api/mobile/?version=3&" + query).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.setDoOutput(true);
		// With doOutput set, HttpURLConnection sends a POST, and the request completes when the
		// response is first read through getHeaderField or getInputStream.
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	private static JSONObject json(HttpURLConnection c) throws Exception {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is read before parsing and is decoded as UTF-8.
		in.transferTo(out);
		return new JSONObject(out.toString("UTF-8"));
	}

	@Test
	public void replyToMyThreadShowsAsNoticeAndOpensThatPost() throws Exception {
		// The reply is made before the tab opens, so the first notice load already holds it: three
		// seeded notices plus this one make four.
		int pid = bobReplies(1, "我也跟着学会了");
		View tab = messagesTab();
		PullToRefreshListView notices = (PullToRefreshListView) tab.findViewById(R.id.notify_listview);
		await(() -> rows(notices).getCount() == 4);
		View row = rows(notices).getView(0, null, notices.getRefreshableView());
		String note = ((TextView) row.findViewById(R.id.note)).getText().toString();
		// Only the start of the note is compared, so any text after the thread title is not
		// checked.
		assertTrue(note, note.startsWith("bob 回复了您的帖子 最新广场舞《小苹果》分解教学"));

		tap(notices, 0);
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("tid"));
		assertEquals(String.valueOf(pid), open.getStringExtra("pid"));
		// The new reply comes after thread 1's existing posts and lands on page 2, so the notice
		// opens that page with the pid set.
		assertEquals(2, open.getIntExtra("page", 0));
	}

	/** Notices come ten at a time; flinging to the end of the list loads the rest. */
	@Test
	public void moreNoticesLoadAtTheEndOfTheList() throws Exception {
		State s = ForumServer.state();
		// Changes are made while holding the state's lock so the server does not read it
		// mid-change.
		synchronized (s) {
			// Nine like notices for threads 2 to 10 plus the three seeded ones make 12, so the
			// first page of ten leaves two to load.
			for (int tid = 2; tid <= 10; tid++) {
				s.noticeLike(1, 4, s.threads.get(tid));
			}
		}
		View tab = messagesTab();
		PullToRefreshListView notices = (PullToRefreshListView) tab.findViewById(R.id.notify_listview);
		await(() -> rows(notices).getCount() == 10);
		ListView lv = notices.getRefreshableView();
		// This flings on every twentieth pass and otherwise runs the main looper 100 ms at a time,
		// with a short real sleep for work off the main thread. It gives up after 300 passes and
		// stops as soon as 12 rows are held.
		for (int i = 0; i < 300 && rows(notices).getCount() < 12; i++) {
			if (i % 20 == 0) {
				lv.fling(20000);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertEquals(12, rows(notices).getCount());
	}

	/** A like notice opens the thread liked; a new follower's notice opens that user's page. */
	@Test
	public void likeAndFollowerNoticesOpenTheirPages() {
		View tab = messagesTab();
		PullToRefreshListView notices = (PullToRefreshListView) tab.findViewById(R.id.notify_listview);
		await(() -> rows(notices).getCount() == 3);
		// Rows are found by type, so the order of the seeded notices does not matter.
		tap(notices, row(notices, "like"));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("tid"));

		tap(notices, row(notices, "follower"));
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalPageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(ForumServer.user("carol").uid), open.getStringExtra("uid"));
	}

	/** The footer row under the last notice, and under the last conversation, opens nothing. */
	@Test
	public void footerRowsOpenNothing() {
		View tab = messagesTab();
		PullToRefreshListView notices = (PullToRefreshListView) tab.findViewById(R.id.notify_listview);
		await(() -> rows(notices).getCount() == 3);
		// With three data rows, tap(notices, 3) clicks ListView position 4, the footer; tap(pms,
		// 2) below clicks the footer under two conversations in the same way.
		tap(notices, 3);
		tab.findViewById(R.id.tab_private).performClick();
		PullToRefreshListView pms = (PullToRefreshListView) tab.findViewById(R.id.private_listview);
		await(() -> rows(pms).getCount() == 2);
		tap(pms, 2);
		// A single check covers both taps, since neither may have started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static int row(PullToRefreshListView notices, String type) {
		for (int i = 0; i < rows(notices).getCount(); i++) {
			// Every item is cast to Message, and the first one of the given type wins.
			if (type.equals(((Message) rows(notices).getItem(i)).getType())) {
				return i;
			}
		}
		// Failing with an AssertionError makes a missing notice fail the test, not just return a
		// bad index.
		throw new AssertionError("no " + type + " notice");
	}

	@Test
	public void badgesFollowTheUnreadCounts() throws Exception {
		login("alice", "alice123");
		main = Robolectric.buildActivity(CDFanerActivity.class).setup().get();
		TextView all = (TextView) main.findViewById(R.id.msg_num);
		// Two unread notices and one unread message from the seed.
		await(() -> all.getVisibility() == View.VISIBLE && "3".equals(all.getText().toString()));

		// A reply without counts leaves the badge as it is.
		CDFanerVO.convert(main, new JSONObject("{\"Variables\":{\"member_uid\":\"1\"}}"), null);
		// The await gives any update from convert a chance to run before the badge is read.
		await(() -> true);
		assertEquals("3", all.getText().toString());

		main.findViewById(R.id.tab_notify).performClick();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("tag_notify").isVisible());
		View tab = main.getSupportFragmentManager().findFragmentByTag("tag_notify").getView();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.notify_num).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.private_num).getVisibility());
		// The notices served are read now: only the message is left.
		await(() -> "1".equals(all.getText().toString()));

		// Opening the conversation with bob reads the last unread message, so the badge hides.
		Robolectric.buildActivity(PmlistActivity.class,
				new Intent().putExtra("uid", "2").putExtra("username", "bob")).setup();
		await(() -> all.getVisibility() == View.GONE);
	}

	@Test
	public void conversationListsAndSendsAReply() {
		View tab = messagesTab();
		tab.findViewById(R.id.tab_private).performClick();
		PullToRefreshListView pms = (PullToRefreshListView) tab.findViewById(R.id.private_listview);
		// Two conversations are expected: tap(pms, 1) below picks the second row.
		await(() -> rows(pms).getCount() == 2);
		// The newest conversation first: 舞者小李's, then bob's.
		tap(pms, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("2", intent.getStringExtra("uid"));
		assertEquals("bob", intent.getStringExtra("username"));
		PmlistActivity pm = Robolectric.buildActivity(PmlistActivity.class, intent).setup().get();
		// The field beside the send button (the message rows use the id "msg" too).
		EditText field = (EditText) ((ViewGroup) pm.findViewById(R.id.btn_send).getParent()).getChildAt(0);
		ExpandableListView list = ((PullToRefreshExpandableListView) pm.findViewById(R.id.listview)).getRefreshableView();
		// The seeded conversation with bob is one year group of three messages.
		await(() -> list.getExpandableListAdapter().getGroupCount() == 1
				&& list.getExpandableListAdapter().getChildrenCount(0) == 3);

		// With the field empty, sending shows a toast and nothing reaches the server, whose count
		// stays at 3.
		pm.findViewById(R.id.btn_send).performClick();
		assertEquals(pm.getString(R.string.please_input_pm_content), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ForumServer.pmsOf("bob").size());

		field.setText("好的，八点见");
		pm.findViewById(R.id.btn_send).performClick();
		// Reloaded: the reply comes under this year, after the seed's year.
		await(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		// The new group at index 1 holds only the reply.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
		List<State.Pm> bobs = ForumServer.pmsOf("bob");
		State.Pm sent = bobs.get(bobs.size() - 1);
		assertEquals("好的，八点见", sent.message);
		assertEquals(ForumServer.user("alice").uid, sent.authorid);
		// The field is emptied after a successful send.
		assertEquals("", field.getText().toString());
	}

	/** Offline the conversation does not load; back online, a reply sent from it still reaches bob. */
	@Test
	public void replyWhenTheConversationHasNotLoaded() {
		login("alice", "alice123");
		ForumServer.stop();
		PmlistActivity pm;
		try {
			// Built while the server is down, the conversation's load fails, and the toast shows
			// it.
			pm = Robolectric.buildActivity(PmlistActivity.class,
					new Intent().putExtra("uid", "2").putExtra("username", "bob")).setup().get();
			await(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			ForumServer.start();
		}
		((EditText) ((ViewGroup) pm.findViewById(R.id.btn_send).getParent()).getChildAt(0)).setText("马上到");
		pm.findViewById(R.id.btn_send).performClick();
		await(() -> ForumServer.pmsOf("bob").size() == 4);
		assertEquals("马上到", ForumServer.pmsOf("bob").get(3).message);
		// The conversation reloads with the reply, under this year (no answer is left in flight for the next test).
		ExpandableListView list = ((PullToRefreshExpandableListView) pm.findViewById(R.id.listview)).getRefreshableView();
		await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
	}

	@Test
	public void newMessageToSomeoneIFollow() {
		View tab = messagesTab();
		// The new-message button opens SelectUserActivity, which next() follows.
		tab.findViewById(R.id.btn_send_private).performClick();
		SelectUserActivity select = next(main, SelectUserActivity.class);
		ExpandableListView users = ((PullToRefreshExpandableListView) select.findViewById(R.id.listview)).getRefreshableView();
		// Two groups are expected, one per first-letter group of the followed users.
		await(() -> users.getExpandableListAdapter().getGroupCount() == 2);
		// alice follows bob and 舞者小李, grouped by the first letter ("#" for others).
		assertEquals("舞者小李", name(users, 0));
		assertEquals("bob", name(users, 1));

		// The search bar is the list's last header.
		ListView asList = users;
		// The header row is built through the list's own adapter and clicked; it opens
		// SearchUserActivity.
		asList.getAdapter().getView(asList.getHeaderViewsCount() - 1, null, asList).performClick();
		SearchUserActivity search = next(select, SearchUserActivity.class);
		((EditText) search.findViewById(R.id.et_keyword)).setText("BO");
		ExpandableListView found = (ExpandableListView) search.findViewById(R.id.listview);
		// The result is read right after setText with no wait, and "BO" matches bob, so the filter
		// is case-insensitive and runs synchronously.
		assertEquals(1, found.getExpandableListAdapter().getChildrenCount(0));

		tapChild(found, 0, 0);
		// Tapping the single result opens SendPmActivity for that user.
		SendPmActivity send = next(search, SendPmActivity.class);
		((EditText) send.findViewById(R.id.content)).setText("周末一起去公园跳舞吗？");
		send.findViewById(R.id.btn_send).performClick();
		// A successful send finishes the screen, and the stored PM is then checked for its text
		// and recipient.
		await(() -> send.isFinishing());
		List<State.Pm> bobs = ForumServer.pmsOf("bob");
		assertEquals("周末一起去公园跳舞吗？", bobs.get(bobs.size() - 1).message);
		assertEquals(ForumServer.user("bob").uid, bobs.get(bobs.size() - 1).touid);
	}

	/** User name of the first member of a group of the picker. */
	private static String name(ExpandableListView list, int group) {
		Object user = list.getExpandableListAdapter().getChild(group, 0);
		// The picker's children are Userinfo objects.
		return ((com.obdatia.cdfaner.vo.user.Userinfo) user).getUsername();
	}

	/** Older messages come a page at a time as the conversation is pulled down, to the very first. */
	@Test
	public void pullingAConversationLoadsOlderMessages() {
		State s = ForumServer.state();
		synchronized (s) {
			// Eight messages with timestamps one second apart join the three seeded ones, for
			// eleven in all.
			for (int i = 1; i <= 8; i++) {
				s.addPm(1, 2, "第" + i + "条", 1399250000L + i);
			}
		}
		login("alice", "alice123");
		PmlistActivity pm = Robolectric.buildActivity(PmlistActivity.class,
				new Intent().putExtra("uid", "2").putExtra("username", "bob")).setup().get();
		PullToRefreshExpandableListView wrapper = (PullToRefreshExpandableListView) pm.findViewById(R.id.listview);
		ExpandableListView list = wrapper.getRefreshableView();
		// The newest page holds the eleventh message alone.
		await(() -> messages(list) == 1);
		// Every event shares one timestamp; a press at y 10, moves down in 20-pixel steps to 800,
		// then a release make the pull that loads older pages.
		long t = SystemClock.uptimeMillis();
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 800; y += 20) {
			wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
		// All eleven messages end up loaded, and the first child of group 0 is the oldest, the
		// seed's first message.
		await(() -> messages(list) == 11);
		Message first = (Message) list.getExpandableListAdapter().getChild(0, 0);
		assertEquals("明天的排练你来吗？", first.getMessage());
	}

	private static int messages(ExpandableListView list) {
		int n = 0;
		// A null adapter counts as zero; otherwise the children of every group are summed.
		for (int g = 0; list.getExpandableListAdapter() != null && g < list.getExpandableListAdapter().getGroupCount(); g++) {
			n += list.getExpandableListAdapter().getChildrenCount(g);
		}
		return n;
	}
}
