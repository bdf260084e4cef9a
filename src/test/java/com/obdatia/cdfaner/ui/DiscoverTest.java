/*
 * Each test builds the main activity, switches to the Discover tab and waits until its fragment is
 * visible and the picture-keyword row has children. It then taps or clicks and follows the started
 * intents into the next screens. next() checks a started component and builds it with that intent.
 * results() waits for a non-empty list and joins the subjects with newlines, so one assertion
 * compares a whole list. The last test trims the server's hot keywords before the page loads.
 */
package com.obdatia.cdfaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.ForumTestCase;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.widget.ChildViewPager;
import com.obdatia.standin.ForumServer;
import com.obdatia.standin.State;
import com.renvelor.dance.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The Discover tab: ad carousel, keyword tiles, and searching threads. */
public class DiscoverTest extends ForumTestCase {

	/**
	 * Set by discover(). Tests read its started intents, since the Discover page's clicks start
	 * activities from here.
	 */
	private CDFanerActivity main;

	/** Opens the Discover tab (no login needed) and waits for the plaza page. */
	private View discover() {
		main = Robolectric.buildActivity(CDFanerActivity.class).setup().get();
		main.findViewById(R.id.tab_search).performClick();
		// The tab's fragment shows only after the click has been processed, so the test waits
		// instead of reading it at once.
		await(() -> main.getSupportFragmentManager().findFragmentByTag("tag_setting").isVisible());
		View page = main.getSupportFragmentManager().findFragmentByTag("tag_setting").getView();
		// This row fills from the server's answer, so its children mark that the page's data has
		// arrived.
		await(() -> ((ViewGroup) page.findViewById(R.id.bottom)).getChildCount() > 0);
		return page;
	}

	/**
	 * Consumes the started intent and fails unless it targets the expected class. The new activity
	 * gets that intent, extras included.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the results and returns their subjects, one a line. */
	private static String results(SearchResultActivity result) {
		ListView list = (ListView) result.findViewById(R.id.listview);
		await(() -> list.getAdapter().getCount() > 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((ForumVO) list.getAdapter().getItem(i)).getSubject()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A raw down and up at (20, 20), 50 ms apart, reach the carousel through touch handling, which
	 * performClick would bypass.
	 */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void carouselAndKeywordTilesOpenThreadsAndResults() {
		View page = discover();
		ChildViewPager ads = (ChildViewPager) page.findViewById(R.id.hd_gallery);
		assertEquals(2, ads.getAdapter().getCount());
		// With page 1 current, the tap opens the second ad's thread, tid "12".
		ads.setCurrentItem(1);
		tap(ads);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ThreadDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("12", open.getStringExtra("tid"));
		assertEquals("比赛报名通知", open.getStringExtra("title"));

		TextView tile = (TextView) page.findViewById(R.id.tv3);
		assertEquals("# 健身操 #", tile.getText().toString());
		tile.performClick();
		SearchResultActivity result = next(main, SearchResultActivity.class);
		// The tile's keyword returns two threads, compared in the order the list shows them.
		assertEquals("比赛报名通知\n健身操第一节：热身运动\n", results(result));

		// The first picture keyword.
		((ViewGroup) page.findViewById(R.id.bottom)).getChildAt(0).performClick();
		result = next(main, SearchResultActivity.class);
		assertEquals("广场舞", ((TextView) result.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("比赛报名通知\n新人报到，请多关照\n最新广场舞《小苹果》分解教学\n", results(result));
	}

	@Test
	public void searchBarFindsThreadsAndOneOpens() {
		View page = discover();
		page.findViewById(R.id.search_bar).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		search.findViewById(R.id.btn_search).performClick();
		// With no keyword, the hint comes back as a toast and no result screen starts.
		assertEquals(search.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		((EditText) search.findViewById(R.id.et_keyword)).setText(" 服装 ");
		search.findViewById(R.id.btn_search).performClick();
		SearchResultActivity result = next(search, SearchResultActivity.class);
		assertEquals("服装哪里买比较好\n", results(result));

		ListView list = (ListView) result.findViewById(R.id.listview);
		// The row view is made fresh from the adapter, since the list need not have laid out
		// children yet.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(result).getNextStartedActivity();
		// The thread screen gets the tid as a string of the server's numeric id.
		assertEquals(String.valueOf(ForumServer.threadBySubject("服装哪里买比较好").tid), open.getStringExtra("tid"));
		Activity detail = Robolectric.buildActivity(ThreadDetailActivity.class, open).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.tv_title);
		// The title is filled after the detail answer arrives, so the test waits for it.
		await(() -> "服装哪里买比较好".equals(title.getText().toString()));
	}

	/** A plaza with fewer than four hot keywords still draws its tiles, carousel and pictures. */
	@Test
	public void fewKeywordsStillDrawTheWholePage() {
		State s = ForumServer.state();
		// The state is locked while editing, since the server reads it from its own threads.
		synchronized (s) {
			// Keeps only the first two keywords, leaving the third and fourth tiles with nothing
			// to show.
			s.plazaKeywords.subList(2, s.plazaKeywords.size()).clear();
		}
		View page = discover();
		assertEquals("# 最炫民族风 #", ((TextView) page.findViewById(R.id.tv2)).getText().toString());
		// The third tile is empty rather than missing, and the carousel still has both ads.
		assertEquals("", ((TextView) page.findViewById(R.id.tv3)).getText().toString());
		assertEquals(2, ((ChildViewPager) page.findViewById(R.id.hd_gallery)).getAdapter().getCount());
	}
}
