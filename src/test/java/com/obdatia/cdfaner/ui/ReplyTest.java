/*
 * Exercises replying to and sharing a thread. The thread screen is opened with ThreadDetailTest's
 * helpers, and the reply screen is built from the intent it starts for a result. The first test
 * fills the reply with typed text, speech and a gallery picture, then checks the stored post and
 * attachment on ForumServer and that the returned pid brings the new post into the thread screen.
 * The second test drops all server sessions before sending and follows the app to the welcome
 * screen and on to login. The third checks the title, link and image handed to the share library.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.cloud.speech.SpeechRecognizer;
import com.obdatia.cdfaner.CDFanerApplication;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.threaddetail.Post;
import com.obdatia.multipicselect.ServiceActivity;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class ReplyTest extends ForumTestCase {

	/**
	 * Item count of the R.id.grid adapter, which the test expects to grow by one with the speech
	 * input and again with the picture.
	 */
	private static int items(Activity reply) {
		return ((AdapterView<?>) reply.findViewById(R.id.grid)).getAdapter().getCount();
	}

	@Test
	public void replyQuotingAPostWithTextSpeechAndPicture() throws Exception {
		login("舞者小李", "xiaoli123");
		ThreadDetailActivity detail = ThreadDetailTest.open(ThreadDetailTest.threadIntent(1)).get();
		ListView list = ThreadDetailTest.list(detail);
		Post quoted = (Post) list.getItemAtPosition(2);
		// Scrolling to position 2 and idling lays out the row, so rowOf can find the view drawn
		// for that post.
		list.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		View row = SquareTest.rowOf(list, quoted);
		row.findViewById(R.id.btn_reply).performClick();
		ShadowActivity.IntentForResult toReply = shadowOf(detail).getNextStartedActivityForResult();
		ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, toReply.intent).setup().get();
		assertEquals("回复：" + quoted.getAuthor(), ((TextView) reply.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("学会了，谢谢分享！", ((TextView) reply.findViewById(R.id.quote)).getText().toString());

		((EditText) reply.findViewById(R.id.post_content)).setText("我也来学");
		// The speech text is expected right after the typed text in the stored message, as the
		// check below shows.
		SpeechRecognizer.setPendingSpeech("动作很标准");
		reply.findViewById(R.id.btn_speek).performClick();
		await(() -> items(reply) == 2);

		// a photo on the phone's SD card, picked in the gallery
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/park.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(photo);
		// An 800×600 image, so the resize checked at the end has something to shrink.
		os.write(State.image(800, 600, "#3366cc"));
		os.close();
		reply.findViewById(R.id.btn_gallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(ServiceActivity.class.getName(), gallery.intent.getComponent().getClassName());
		Intent picked = new Intent();
		// The gallery screen answers with absolute file paths in the "selectedPaths" list.
		picked.putExtra("selectedPaths", new ArrayList<String>(Arrays.asList(photo.getAbsolutePath())));
		shadowOf(reply).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		await(() -> items(reply) == 3);

		reply.findViewById(R.id.btn_send).performClick();
		// Sending opens an upload popup, and its finish button shows only when the upload is done.
		View upload = shadowOf(reply.getApplication()).getLatestPopupWindow().getContentView();
		await(() -> upload.findViewById(R.id.finish_btn).getVisibility() == View.VISIBLE);
		upload.findViewById(R.id.finish_btn).performClick();
		await(() -> reply.isFinishing());

		List<State.Post> posts = ForumServer.postsOf(1);
		State.Post stored = posts.get(posts.size() - 1);
		// authorid 4 is the account logged in above.
		assertEquals(4, stored.authorid);
		assertTrue(stored.message, stored.message.startsWith("[quote]" + quoted.getAuthor() + " 发表于 "));
		assertTrue(stored.message, stored.message.contains("学会了，谢谢分享！[/quote]\n我也来学动作很标准[align=center][attachimg]"));
		assertEquals(1, stored.aids.size());
		State.Attachment picture = ForumServer.attachment(stored.aids.get(0));
		// The stored width is 620 although the source is 800 wide, so the picture is resized
		// before upload.
		assertTrue(picture.isimage && picture.uid == 4 && picture.width == 620);

		// the thread screen loads the page of the new post
		Intent result = shadowOf(reply).getResultIntent();
		// The result names the new post's pid, so the thread screen can load the page that holds
		// it.
		assertEquals(String.valueOf(stored.pid), result.getStringExtra("pid"));
		shadowOf(detail).receiveResult(toReply.intent, shadowOf(reply).getResultCode(), result);
		await(() -> ThreadDetailTest.pids(detail).contains(String.valueOf(stored.pid)));
		// After that load the thread screen holds 14 posts.
		assertEquals(14, ThreadDetailTest.posts(detail).size());
	}

	@Test
	public void replyAfterTheSessionIsGoneLeadsToLogin() {
		login("alice", "alice123");
		ThreadDetailActivity detail = ThreadDetailTest.open(ThreadDetailTest.threadIntent(2)).get();
		detail.findViewById(R.id.reply_bar).performClick();
		ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		State s = ForumServer.state();
		// Holds the state object's monitor while clearing, so the server's session list is not
		// changed mid-call.
		synchronized (s) {
			s.sessions.clear();
		}
		((EditText) reply.findViewById(R.id.post_content)).setText("今晚见");
		reply.findViewById(R.id.btn_send).performClick();
		await(() -> reply.isFinishing());
		assertFalse(CDFanerApplication.isLogin());
		// The thread still has its 3 posts, so the failed send stored nothing.
		assertEquals(3, ForumServer.postsOf(2).size());

		Intent welcome = null;
		// Drains every intent the reply screen started and keeps the last one that opens
		// WelcomeActivity.
		for (Intent i = shadowOf(reply).getNextStartedActivity(); i != null; i = shadowOf(reply).getNextStartedActivity()) {
			if (i.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
				welcome = i;
			}
		}
		WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		// 2100 ms of looper time lets the welcome screen's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Set<String> next = new HashSet<String>();
		for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null; i = shadowOf(splash).getNextStartedActivity()) {
			next.add(i.getComponent().getShortClassName());
		}
		// The welcome screen is expected to start both the main screen and the login screen.
		assertEquals(new HashSet<String>(Arrays.asList(CDFanerActivity.class.getName(), LoginActivity.class.getName())), next);
	}

	@Test
	public void shareCarriesTitleAndLink() {
		ThreadDetailActivity detail = ThreadDetailTest.open(ThreadDetailTest.threadIntent(1)).get();
		detail.findViewById(R.id.bottom_icon_share).performClick();
		Intent toShare = shadowOf(detail).getNextStartedActivity();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
		GridView platforms = (GridView) share.findViewById(R.id.gridview);
		// Item 0 of the platform grid is the SINA platform.
		platforms.performItemClick(platforms.getChildAt(0), 0, 0);
		assertTrue(share.isFinishing());
		assertEquals(SHARE_MEDIA.SINA, UMSocialService.getLastSharePlatform());
		String text = UMSocialService.getLastShareText();
		assertTrue(text, text.contains("最新广场舞《小苹果》分解教学"));
		assertTrue(text, text.endsWith(" http://bbs.example/forum.php?mod=viewthread&tid=1"));
		State.Attachment first = ForumServer.attachment(ForumServer.postsOf(1).get(0).aids.get(0));
		// The share image is the attachment URL of the thread's first post.
		assertEquals(State.ATTACH_URL + first.attachment, UMSocialService.getLastShareImage());
	}
}
