/*
 * Start-up tests: the splash screen, the update check, the first Square load, and the ad screen
 * that the splash starts once an ad is cached. afterSplash builds WelcomeActivity, advances the
 * main looper 2100 ms so its timed step runs, and returns the intent it started. The second test
 * depends on order within itself. Its first half fills the "ad" preferences and the ImageLoader
 * disc cache, and its second splash then routes to AdActivity because of them.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.square.Board;
import com.obdatia.cdfaner.widget.PullToRefreshListView;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;
import com.umeng.update.UmengUpdateAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends ForumTestCase {

	/** Runs the splash's fade out and returns the screen it starts. */
	private static Intent afterSplash() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances simulated time so the splash's delayed step runs. With too short an idle, the
		// activity would not be finishing and the assertion would fail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void startCheckShowsTheUpdateDialogForANewerVersion() {
		// The update agent is told a newer published version before the main screen starts. After
		// idling, the dialog message shows "1.1".
		UmengUpdateAgent.setPublishedVersion("1.1", 2);
		Robolectric.buildActivity(CDFanerActivity.class, afterSplash()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("最新版本：1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startShowsSquareWithAllThreadsBoardsAndAd() {
		Intent next = afterSplash();
		assertEquals(CDFanerActivity.class.getName(), next.getComponent().getClassName());
		CDFanerActivity main = Robolectric.buildActivity(CDFanerActivity.class, next).setup().get();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		// Threads and boards arrive by separate loads, so the wait covers both counts: 10 threads
		// and 3 boards.
		await(() -> SquareTest.threads(list).size() == 10
				&& ((ListView) main.findViewById(R.id.category_list)).getCount() == 3);
		assertEquals("聚精彩", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(((TextView) ((LinearLayout) main.findViewById(R.id.tab_square)).getChildAt(1)).isSelected());
		// the ten threads with the newest last posts, of every board
		List<State.ForumThread> all = new ArrayList<State.ForumThread>(ForumServer.state().threads.values());
		// Sorts server threads by lastpost, newest first, with ties broken by higher tid. For
		// equal lastposts, tid 5 comes before tid 3. The first ten are the expected list order.
		Collections.sort(all, (a, b) -> a.lastpost != b.lastpost ? Long.compare(b.lastpost, a.lastpost) : b.tid - a.tid);
		List<String> expected = new ArrayList<String>();
		for (State.ForumThread t : all.subList(0, 10)) {
			expected.add(t.subject);
		}
		assertEquals(expected, SquareTest.subjects(list));
		List<String> names = new ArrayList<String>();
		ListView boards = (ListView) main.findViewById(R.id.category_list);
		for (int i = 0; i < boards.getCount(); i++) {
			names.add(((Board) boards.getItemAtPosition(i)).getName());
		}
		assertEquals("[广场舞, 健身操, 交流区]", names.toString());
		SharedPreferences ad = main.getSharedPreferences("ad", Context.MODE_PRIVATE);
		// Both the picture URL in the preferences and the image in the disc cache must exist
		// before the next start can choose the ad screen.
		await(() -> ad.getString("pic_url", null) != null
				&& ImageLoader.getInstance().getDiscCache().get(ad.getString("pic_url", null)) != null);
		assertEquals("http://forum.example/data/attachment/block/ad_index.jpg", ad.getString("pic_url", null));
		assertEquals(4102444800000L, ad.getLong("enddate", 0));

		// with that ad cached and inside its window, the next start shows it first
		Intent adIntent = afterSplash();
		assertEquals(AdActivity.class.getName(), adIntent.getComponent().getClassName());
		AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, adIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(adScreen.isFinishing());
		Intent after = shadowOf(adScreen).getNextStartedActivity();
		assertNotNull(after);
		assertEquals(CDFanerActivity.class.getName(), after.getComponent().getClassName());
	}

	/** A tall ad picture that is still wider in shape than the screen fills the screen's width, not more. */
	@Test
	public void tallAdPictureFitsTheScreen() throws Exception {
		String url = "http://forum.example/data/attachment/block/ad_tall.png";
		// Writes a 400×500 PNG in memory and puts it in the disc cache under the URL, so
		// AdActivity loads it from there.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageLoader.getInstance().getDiscCache().put(url, png.toByteArray());
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, new Intent().putExtra("picUrl", url)).setup().get();
		int screen = ad.getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams box = ad.findViewById(R.id.image).getLayoutParams();
		// Width fills the screen, and height scales by 500/400 within one pixel. A 480 px screen
		// gives a height of 600.
		assertEquals(screen, box.width);
		assertEquals(screen * 500 / 400.0, box.height, 1);
	}
}
