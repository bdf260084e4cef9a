/*
 * Covers the post editor's drafts. A post left unsent becomes a row in DraftsActivity. From there
 * it can be reopened, resent from the row's send icon, or deleted by a long press. The send's
 * outcome decides whether the draft stays, with send state 4 after a failure, or is removed.
 * compose() keeps its controller in a field, so leave() always ends the most recent compose().
 * openDrafts() waits for the given number of rows. idle, longPress, runSendService, loadBoards and
 * text come from PostActivityTest.
 */
package com.obdatia.cdfaner.ui;

import static com.obdatia.cdfaner.ui.PostActivityTest.idle;
import static com.obdatia.cdfaner.ui.PostActivityTest.loadBoards;
import static com.obdatia.cdfaner.ui.PostActivityTest.longPress;
import static com.obdatia.cdfaner.ui.PostActivityTest.runSendService;
import static com.obdatia.cdfaner.ui.PostActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.httpclient.HttpAPI;
import com.obdatia.cdfaner.service.NewThreadService;
import com.obdatia.cdfaner.vo.Draft;
import com.obdatia.standin.Await;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DraftsActivityTest extends ForumTestCase {

	@Test
	public void leftPostIsListedEditedAndDeletedByLongPress() {
		login("alice", "alice123");
		// Cancelling and then destroying the editor is what leaves the typed post behind as a
		// draft.
		compose("草稿标题", "草稿内容").get().findViewById(R.id.btn_cancel).performClick();
		leave();
		// Waits for exactly one row, this draft.
		DraftsActivity drafts = openDrafts(1);
		ListView list = (ListView) drafts.findViewById(R.id.listview);
		assertEquals("草稿标题", rowText(list, 0, R.id.title));
		assertEquals("草稿内容", rowText(list, 0, R.id.message));

		// The row's click starts PostActivity with the draft, and its title and content come back
		// in the fields.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent edit = shadowOf(drafts).getNextStartedActivity();
		PostActivity post = Robolectric.buildActivity(PostActivity.class, edit).setup().get();
		assertEquals("草稿标题", text(post, R.id.post_title));
		assertEquals("草稿内容", text(post, R.id.post_content));

		// never sent, so no board yet: the send icon asks for one in the editor
		list.getChildAt(0).findViewById(R.id.send_state).performClick();
		assertEquals("请选择帖子分类", ShadowToast.getTextOfLatestToast());
		// The tap both warns and opens the editor, and starts no send service.
		assertEquals(PostActivity.class.getName(), shadowOf(drafts).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(drafts).getNextStartedService());

		longPress(list, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除草稿？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes on the main looper, so it is idled before counting rows.
		idle(100);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(Draft.getDrafts(app()).isEmpty());
	}

	@Test
	public void sendRefusedForLostSessionLeavesDraftFailedAndResendPostsIt() {
		login("alice", "alice123");
		// Boards are loaded so the post can carry one. The resent thread later lands in fid "2".
		loadBoards();
		PostActivity post = compose("今晚的活动", "八点开始").get();
		post.findViewById(R.id.btn_send).performClick();
		State state = ForumServer.state();
		synchronized (state) {
			// With every session gone, the server refuses the post. The draft is then marked
			// failed (4) and the app drops its login.
			state.sessions.clear();
		}
		runSendService(post);
		assertNull(ForumServer.threadBySubject("今晚的活动"));
		assertEquals(4, Draft.getDrafts(app()).get(0).getSendState());
		assertFalse(CDFanerApplication.isLogin());

		// A new login gives the resend a valid session.
		login("alice", "alice123");
		DraftsActivity drafts = openDrafts(1);
		ListView list = (ListView) drafts.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.send_state).performClick();
		// Right after the tap, before any service runs, the draft shows state 2.
		assertEquals(2, Draft.getDrafts(app()).get(0).getSendState());
		runSendService(drafts);
		State.ForumThread thread = ForumServer.threadBySubject("今晚的活动");
		assertEquals("2", thread.fid);
		assertEquals("八点开始", ForumServer.postsOf(thread.tid).get(0).message);
		// Rows leave the list asynchronously after the send succeeds, so the test waits for the
		// empty list.
		await(() -> list.getAdapter().getCount() == 0);
		assertTrue(Draft.getDrafts(app()).isEmpty());
	}

	@Test
	public void timedOutSendIsNotResentSoTheThreadIsStoredOnce() {
		login("alice", "alice123");
		loadBoards();
		PostActivity post = compose("慢网发帖", "只发一次").get();
		post.findViewById(R.id.btn_send).performClick();
		// One second is the app client's limit for this send.
		HttpAPI.getAsyncHttpClient(app()).setTimeout(1000);
		// the server takes the post but answers only after the app has stopped waiting
		State state = ForumServer.state();
		// runSendService runs while the test holds the server's state lock. The thread is checked
		// for only after the lock is released.
		synchronized (state) {
			runSendService(post);
		}
		await(() -> ForumServer.threadBySubject("慢网发帖") != null);
		// Gives a second copy up to 2 s to appear. The result is ignored; the next line demands
		// exactly one.
		Await.until(() -> threads("慢网发帖") > 1, 2000);
		assertEquals(1, threads("慢网发帖"));
		// The timed-out send leaves the draft marked failed (4) and not resent.
		assertEquals(4, Draft.getDrafts(app()).get(0).getSendState());
	}

	@Test
	public void emptiedDraftIsDroppedAndLaterTextKeptAsNewDraft() {
		login("alice", "alice123");
		compose("标题", "内容");
		leave();
		// Reopens the saved draft by passing it as the "draft" extra.
		Intent edit = new Intent(app(), PostActivity.class).putExtra("draft", Draft.getDrafts(app()).get(0));
		ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class, edit).setup();
		PostActivity post = controller.get();
		((EditText) post.findViewById(R.id.post_title)).setText("");
		((EditText) post.findViewById(R.id.post_content)).setText("");
		// Pausing with both fields empty deletes the draft. Resuming, typing and leaving then
		// saves a new one.
		controller.pause();
		assertTrue(Draft.getDrafts(app()).isEmpty());
		controller.resume();
		((EditText) post.findViewById(R.id.post_content)).setText("重新写的");
		controller.pause().stop().destroy();
		List<Draft> left = Draft.getDrafts(app());
		assertEquals(1, left.size());
		// getDesc holds the content text.
		assertEquals("重新写的", left.get(0).getDesc());
	}

	@Test
	public void sendReceiverStartsServiceForItsDraft() {
		login("alice", "alice123");
		loadBoards();
		PostActivity post = compose("定时发送", "到点再发").get();
		post.findViewById(R.id.btn_send).performClick();
		// the draft goes out later, when send_thread is broadcast for it
		shadowOf(post).getNextStartedService();
		Draft draft = Draft.getDrafts(app()).get(0);
		// A "send_thread" broadcast carrying a draft makes the receiver start NewThreadService for
		// it.
		app().sendBroadcast(new Intent("send_thread").putExtra("draft", draft));
		idle(100);
		Intent started = shadowOf(app()).peekNextStartedService();
		assertEquals(NewThreadService.class.getName(), started.getComponent().getClassName());
		// The service gets the same draft, matched by id.
		assertEquals(draft.getId(), ((Draft) started.getSerializableExtra("draft")).getId());
		runSendService(post);
		assertEquals("到点再发", ForumServer.postsOf(ForumServer.threadBySubject("定时发送").tid).get(0).message);
		assertTrue(Draft.getDrafts(app()).isEmpty());
	}

	@Test
	public void doubleTapOnSendIconStartsOneSend() {
		login("alice", "alice123");
		loadBoards();
		PostActivity post = compose("只发一次", "内容").get();
		post.findViewById(R.id.btn_send).performClick();
		// Takes the send click's start, so DraftsActivity's starts are the only ones left to
		// count.
		shadowOf(post).getNextStartedService();
		// no sender runs, so the list shows the draft as failed
		DraftsActivity drafts = openDrafts(1);
		View icon = ((ListView) drafts.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.send_state);
		// Two clicks in a row. If each started a send, a start would still be queued after
		// runSendService has taken one.
		icon.performClick();
		icon.performClick();
		runSendService(drafts);
		assertNull(shadowOf(drafts).getNextStartedService());
	}

	// ------------------------------------------------------------------ steps

	private ActivityController<PostActivity> postController;

	/** PostActivity with a title and a typed text block. */
	private ActivityController<PostActivity> compose(String title, String content) {
		// Kept in the field so leave() can end this same editor.
		postController = Robolectric.buildActivity(PostActivity.class).setup();
		PostActivity post = postController.get();
		((EditText) post.findViewById(R.id.post_title)).setText(title);
		((EditText) post.findViewById(R.id.post_content)).setText(content);
		return postController;
	}

	private void leave() {
		postController.pause().stop().destroy();
	}

	private static DraftsActivity openDrafts(int rows) {
		DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
		ListView list = (ListView) drafts.findViewById(R.id.listview);
		await(() -> list.getAdapter().getCount() == rows);
		// Idled after the count so the rows are laid out; callers read them with getChildAt.
		idle(100);
		return drafts;
	}

	/**
	 * Counts threads with this subject under the state lock; 0 when none.
	 */
	private static int threads(String subject) {
		State state = ForumServer.state();
		synchronized (state) {
			int n = 0;
			for (State.ForumThread t : state.threads.values()) {
				n += subject.equals(t.subject) ? 1 : 0;
			}
			return n;
		}
	}

	/**
	 * Reads a laid-out child, so row is the visible position and the list must already be drawn.
	 */
	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
