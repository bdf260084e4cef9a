/*
 * Walks the launch chain by building each next activity from the intent the previous screen
 * started, until the main screen is up. It then waits for the topic list and the side board list
 * to fill. Finally it prints the tab labels, title, boards and topics to standard output. It
 * asserts nothing beyond what the waits and casts need.
 */
package com.obdatia.cdfaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdatia.cdfaner.ui.AdActivity;
import com.obdatia.cdfaner.ui.CDFanerActivity;
import com.obdatia.cdfaner.ui.SquareTest;
import com.obdatia.cdfaner.ui.WelcomeActivity;
import com.obdatia.cdfaner.vo.square.ForumVO;
import com.obdatia.cdfaner.widget.PullToRefreshListView;

import com.renvelor.dance.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the program as a phone would, against the stand-in server (mvn -q test -Dtest=StartApp):
 * the Application, the launcher WelcomeActivity with its splash run out, the screens it starts
 * (AdActivity when an ad is due), then CDFanerActivity; prints what the main screen shows.
 */
public class StartApp extends ForumTestCase {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Each pass advances the main looper 2100 ms, just past the screen's delay, then follows
		// the activity it started.
		while (!(screen instanceof CDFanerActivity)) {
			// the splash (and the ad) move on after their 2 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			// Null when the screen started nothing in that time, and the next line then throws,
			// ending the run.
			Intent next = shadowOf(screen).getNextStartedActivity();
			System.out.println("[start] " + screen.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
			// Any intent not aimed at AdActivity is built as CDFanerActivity, whatever its
			// component, so the loop ends there.
			Class<? extends Activity> type = next.getComponent().getClassName().equals(AdActivity.class.getName())
					? AdActivity.class : CDFanerActivity.class;
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		final CDFanerActivity main = (CDFanerActivity) screen;
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		// Both lists fill from server answers on loopj threads, hence the wait, which gives up
		// after 15 s.
		await(() -> list.getAdapter().getCount() > 0 && ((ListView) main.findViewById(R.id.category_list)).getCount() > 0);

		StringBuilder out = new StringBuilder("\n===== 聚精彩 main screen =====\n");
		// Child 1 of each tab layout is its label. The selected tab prints as "[label] ", the
		// others padded with spaces.
		for (int id : new int[] { R.id.tab_square, R.id.tab_notify, R.id.tab_post, R.id.tab_my, R.id.tab_search }) {
			TextView label = (TextView) ((LinearLayout) main.findViewById(id)).getChildAt(1);
			out.append(label.isSelected() ? "[" + label.getText() + "] " : " " + label.getText() + "  ");
		}
		out.append("\ntitle: ").append(((TextView) main.findViewById(R.id.tv_title)).getText()).append('\n');
		ListView boards = (ListView) main.findViewById(R.id.category_list);
		// The first entry is fixed text; the adapter holds only the real boards.
		out.append("boards (side menu): 全部");
		for (int i = 0; i < boards.getCount(); i++) {
			out.append(" | ").append(((com.obdatia.cdfaner.vo.square.Board) boards.getItemAtPosition(i)).getName());
		}
		out.append("\ntopics:\n");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only ForumVO rows are printed; any other item type in the adapter is skipped.
			if (item instanceof ForumVO) {
				ForumVO t = (ForumVO) item;
				// %-24s left-aligns the subject in 24 columns so the other fields line up.
				out.append(String.format("  %-24s %s · %s · 回复 %s · 喜欢 %d%n", t.getSubject(), t.getAuthor(),
						t.getBoardname(), t.getReplies(), t.getRecommendAdd()));
			}
		}
		System.out.println(out);
	}
}
