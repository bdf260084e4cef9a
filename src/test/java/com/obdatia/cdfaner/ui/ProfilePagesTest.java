/*
 * Drives the profile screens in Robolectric against ForumServer data and checks both the redrawn
 * list rows and the server state after each action. Screens are built from the intents the
 * previous screen started: next builds a plain start, and a start for result is answered by
 * handing the result back with receiveResult. rows unwraps the list's adapter and row redraws a
 * single position from it, so every check reads the adapter's current data. Each test logs in
 * before opening a page, except the one that checks the logged-out case.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** My page, another user's page and the following / followers lists. */
public class ProfilePagesTest extends ForumTestCase {

	/**
	 * The ListView holds a HeaderViewListAdapter around the list's own adapter. Unwrapping it
	 * leaves out the ListView's header and footer views, so position 0 is the profile header row
	 * these tests read.
	 */
	private static Adapter rows(PullToRefreshListView list) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** A row of the list as its adapter draws it now. */
	private static View row(PullToRefreshListView list, int position) {
		// A null convertView makes the adapter build a new view on every call. A view fetched
		// before a data change keeps its old text, so checks after a change call row again.
		return rows(list).getView(position, null, list.getRefreshableView());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Flings the list up to its end, as a finger would, until the condition holds. */
	private static void scrollToEnd(PullToRefreshListView list, BooleanSupplier until) throws Exception {
		ListView lv = list.getRefreshableView();
		// At most 300 rounds of 100 ms of main-looper time, which is 30 s in all. A new fling
		// every 20th round (15 flings) restarts scrolling once the previous one has died out.
		for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
			if (i % 20 == 0) {
				lv.fling(20000);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// idleFor only moves the main looper's clock, so the real sleep gives work running off
			// the main thread time to progress.
			Thread.sleep(10);
		}
		// Reached with the condition still false only when all 300 rounds ran out.
		assertTrue("nothing more loaded", until.getAsBoolean());
	}

	private static PersonalPageActivity page(String uid) {
		// setup() takes the activity through create, start and resume. The "uid" extra picks whose
		// page is shown.
		return Robolectric.buildActivity(PersonalPageActivity.class, new Intent().putExtra("uid", uid)).setup().get();
	}

	private static PullToRefreshListView loadedList(Activity page) {
		// Looks up the list in the activity's whole window.
		return loadedList(page.getWindow().getDecorView());
	}

	private static PullToRefreshListView loadedList(View page) {
		PullToRefreshListView list = (PullToRefreshListView) page.findViewById(R.id.listview);
		// A count above 1 means rows beyond the profile header have arrived.
		await(() -> rows(list).getCount() > 1);
		return list;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so two calls on the
		// same activity read two separate starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the click started a different screen than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Presses the positive button of the most recent dialog, which is how the unfollow taps below
	 * are confirmed.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void myPageShowsMeMyThreadsAndMyNewSignature() throws Exception {
		login("alice", "alice123");
		ActivityController<CDFanerActivity> controller = Robolectric.buildActivity(CDFanerActivity.class).setup();
		CDFanerActivity main = controller.get();
		// The tab's fragment view exists only after the click has been handled, hence the wait
		// before reading it.
		main.findViewById(R.id.tab_my).performClick();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("tag_my").getView() != null);
		PullToRefreshListView list = loadedList(main.getSupportFragmentManager().findFragmentByTag("tag_my").getView());
		View header = row(list, 0);
		assertEquals("alice", text(header, R.id.username));
		assertEquals("2", text(header, R.id.following));
		assertEquals("2", text(header, R.id.follower));
		assertEquals("每天跳舞一小时，健康生活一辈子", text(header, R.id.motion));
		// Header, the first 10 of my 14 threads, replies and likes, and the joined row.
		assertEquals(12, rows(list).getCount());
		// The next page brings the remaining 4 of the 14 threads (14 − 10 = 4), so the count goes
		// from 12 to 16.
		scrollToEnd(list, () -> rows(list).getCount() == 16);

		header.findViewById(R.id.btn_write_motion).performClick();
		IntentForResult write = shadowOf(main).getNextStartedActivityForResult();
		// The main screen is paused while the write screen is in front and resumed only after
		// receiveResult, matching the order Android uses: the result arrives before onResume.
		controller.pause();
		Activity motion = Robolectric.buildActivity(WriteMotionActivity.class, write.intent).setup().get();
		assertEquals("每天跳舞一小时，健康生活一辈子", ((EditText) motion.findViewById(R.id.et_motion)).getText().toString());
		((EditText) motion.findViewById(R.id.et_motion)).setText("周末公园见");
		motion.findViewById(R.id.btn_save).performClick();
		await(() -> motion.isFinishing());
		// The save must reach the server's user record, not only the screen.
		assertEquals("周末公园见", ForumServer.user("alice").sightml);
		shadowOf(main).receiveResult(write.intent, shadowOf(motion).getResultCode(), shadowOf(motion).getResultIntent());
		controller.resume();
		// The header is redrawn on each check until it shows the new signature.
		await(() -> rows(list).getCount() > 0 && "周末公园见".equals(text(row(list, 0), R.id.motion)));

		row(list, 0).findViewById(R.id.modify_userinfo).performClick();
		Intent modify = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyinfoActivity.class.getName(), modify.getComponent().getClassName());
		// uid "1" is the logged-in account, passed along as the serialized Userinfo extra.
		assertEquals("1", ((com.obdatia.cdfaner.vo.my.Userinfo) modify.getSerializableExtra("userinfo")).getUid());
	}

	@Test
	public void anotherUsersPageFollowsSendsAndShowsInfo() {
		login("alice", "alice123");
		// Page of the account with uid 3, seen by the logged-in account.
		PersonalPageActivity page = page("3");
		PullToRefreshListView list = loadedList(page);
		View header = row(list, 0);
		assertEquals("carol", text(header, R.id.username));
		assertEquals("新人一枚", text(header, R.id.motion));
		assertEquals("1", text(header, R.id.following));
		assertEquals("0", text(header, R.id.follower));
		// 12 rows again: the header, the first page of the user's items and the last row.
		assertEquals(12, rows(list).getCount());

		header.findViewById(R.id.btn_add_follow).performClick();
		// The follow tap must change the server's relation first; the follower count then goes
		// from 0 to 1.
		await(() -> ForumServer.follows("alice", "carol"));
		await(() -> "1".equals(text(row(list, 0), R.id.follower)));
		// A second tap on the same button now unfollows and asks for confirmation before anything
		// changes.
		row(list, 0).findViewById(R.id.btn_add_follow).performClick();
		confirm();
		await(() -> !ForumServer.follows("alice", "carol"));
		await(() -> "0".equals(text(row(list, 0), R.id.follower)));

		// The header view fetched earlier is still used for clicks; only text checks need a fresh
		// row.
		header.findViewById(R.id.btn_send_msg).performClick();
		SendPmActivity send = next(page, SendPmActivity.class);
		((EditText) send.findViewById(R.id.content)).setText("欢迎新人！");
		send.findViewById(R.id.btn_send).performClick();
		await(() -> send.isFinishing());
		List<State.Pm> carols = ForumServer.pmsOf("carol");
		// The last message in the recipient's list is the one just sent.
		assertEquals("欢迎新人！", carols.get(carols.size() - 1).message);

		header.findViewById(R.id.modify_userinfo).performClick();
		TainfoActivity info = next(page, TainfoActivity.class);
		assertEquals("carol", text(info.getWindow().getDecorView(), R.id.nickname));
	}

	/** Logged out, another user's page asks for a login; backing out of it closes the page. */
	@Test
	public void anotherUsersPageNeedsALogin() {
		PersonalPageActivity page = page("3");
		// The page starts the login screen for a result as soon as it is set up.
		IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A cancelled result with no data is what makes the page finish.
		shadowOf(page).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void myFollowListsFollowAndUnfollow() {
		login("alice", "alice123");
		// uid 1 is the logged-in account, so this is the user's own page.
		PersonalPageActivity page = page("1");
		PullToRefreshListView mine = loadedList(page);
		row(mine, 0).findViewById(R.id.btn_follower).performClick();
		PersonalFollowActivity followers = next(page, PersonalFollowActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) followers.findViewById(R.id.listview);
		// Two followers are expected here.
		await(() -> rows(list).getCount() == 2);
		// Newest first: carol, whom I do not follow yet, then bob.
		View carol = row(list, 0);
		assertEquals("carol", text(carol, R.id.username));
		assertEquals("收听", text(carol, R.id.tv_follow));
		carol.findViewById(R.id.btn_follow).performClick();
		// Following the user updates both the server and the row's label.
		await(() -> ForumServer.follows("alice", "carol") && "已收听".equals(text(row(list, 0), R.id.tv_follow)));

		row(mine, 0).findViewById(R.id.btn_following).performClick();
		PersonalFollowActivity following = next(page, PersonalFollowActivity.class);
		PullToRefreshListView list2 = (PullToRefreshListView) following.findViewById(R.id.listview);
		// Three followed users are expected, with the one checked below in the last place.
		await(() -> rows(list2).getCount() == 3);
		assertEquals("bob", text(row(list2, 2), R.id.username));
		row(list2, 2).findViewById(R.id.btn_follow).performClick();
		confirm();
		// Confirming the unfollow removes the relation and the row, so the count drops from 3 to
		// 2.
		await(() -> !ForumServer.follows("alice", "bob") && rows(list2).getCount() == 2);
	}

	@Test
	public void anotherUsersListOpensPages() {
		login("alice", "alice123");
		PersonalPageActivity page = page("2");
		row(loadedList(page), 0).findViewById(R.id.btn_follower).performClick();
		PersonalFollowActivity followers = next(page, PersonalFollowActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) followers.findViewById(R.id.listview);
		await(() -> rows(list).getCount() == 1);
		View alice = row(list, 0);
		assertEquals("alice", text(alice, R.id.username));
		// The row for the viewer's own account has no follow button.
		assertEquals(View.GONE, alice.findViewById(R.id.btn_follow).getVisibility());

		ListView lv = list.getRefreshableView();
		// the footer row under the last user opens nothing
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		assertNull(shadowOf(followers).getNextStartedActivity());
		lv.performItemClick(alice, 1, 0);
		Intent open = shadowOf(followers).getNextStartedActivity();
		assertEquals(PersonalPageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("uid"));
		// The opened user is the logged-in one, so the intent marks the page as the viewer's own.
		assertTrue(open.getBooleanExtra("is_mine", false));
		PersonalPageActivity mine = Robolectric.buildActivity(PersonalPageActivity.class, open).setup().get();
		assertEquals("alice", text(row(loadedList(mine), 0), R.id.username));
		// Opened as the viewer's own page, it adds a fragment tagged "my_fragment".
		assertFalse(mine.getSupportFragmentManager().findFragmentByTag("my_fragment") == null);
	}

	@Test
	public void myPageInPersonalPageTakesBackTheSavedProfile() {
		login("alice", "alice123");
		PersonalPageActivity mine = page("1");
		PullToRefreshListView list = loadedList(mine);
		row(list, 0).findViewById(R.id.modify_userinfo).performClick();
		IntentForResult modify = shadowOf(mine).getNextStartedActivityForResult();
		// Another process gets its own copy of the extras, as a phone would hand them over.
		Parcel parcel = Parcel.obtain();
		modify.intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Built from the parcel, MyinfoActivity edits its own Userinfo object. The page can only
		// learn of the change through the returned result.
		Activity info = Robolectric.buildActivity(MyinfoActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		((EditText) info.findViewById(R.id.et_motion)).setText("周末公园见");
		info.findViewById(R.id.btn_save).performClick();
		await(() -> info.isFinishing());
		shadowOf(mine).receiveResult(modify.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// Checked with no await, so the row must change while the result is being handled.
		assertEquals("周末公园见", text(row(list, 0), R.id.motion));
	}
}
