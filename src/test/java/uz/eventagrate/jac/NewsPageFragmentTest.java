/*
 * A single Robolectric test of the news tab in MainPageActivity. A simulated Parse push for one
 * news item raises the news tab badge. The list then shows items newest first with a dot on the
 * pushed item, and its share icon and row click start their intents. Opening the item clears the
 * tab badge, and after a pause and resume the row's dot is gone too. Helpers find a row by object
 * id through NewsAdapter and rebuild it with getView.
 */
package uz.eventagrate.jac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import uz.eventagrate.jac.activities.NewsInfoActivity;
import uz.eventagrate.jac.adapters.NewsAdapter;
import uz.eventagrate.jac.helpers.Utils;

public class NewsPageFragmentTest extends ServerTest {

	/**
	 * Returns -1 when the id is not in the adapter; row() would then pass -1 to getView, so
	 * callers first wait until both items are present.
	 */
	private static int position(ListView list, String id) {
		NewsAdapter adapter = (NewsAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (id.equals(adapter.getItemObjectId(i))) return i;
		}
		return -1;
	}

	private static View row(ListView list, String id) {
		return list.getAdapter().getView(position(list, id), null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void newsIsListedNewestFirstAndOpeningAPushedItemClearsItsDotAndTheTabBadge() throws Exception {
		String title = unique("News ");
		String older = create("News", "{\"Title\":\"" + title + " old\",\"Content\":\"Old text\"}");
		String newer = create("News", "{\"Title\":\"" + title + "\",\"Content\":\"New text\",\"Picture\":" + photo() + "}");
		String me = newUser(true, "");
		logIn(me);
		ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class, intent(MainPageActivity.class)).setup();
		MainPageActivity main = controller.get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		final TextView badge = (TextView) tabs.getTabWidget().getChildTabViewAt(4).findViewById(R.id.tvBadge);
		// "cr" carries the news object id. The broadcast uses the Parse push receive action with
		// the payload under "com.parse.Data", as the push library delivers it.
		JSONObject push = new JSONObject().put("alert", "Read it").put("title", "News").put("cr", newer);
		main.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", push.toString()));
		waitUntil(() -> shown(badge) && badge.getText().toString().equals("1"));

		tabs.setCurrentTabByTag("news");
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.lvNews);
		waitUntil(() -> position(list, older) >= 0 && position(list, newer) >= 0);
		// Loading the list must not raise an alert dialog.
		assertNull(alert());
		assertTrue(position(list, newer) < position(list, older));
		View row = row(list, newer);
		assertEquals(title, text(row, R.id.tvTitle));
		assertEquals("New text", text(row, R.id.tvContent));
		// Both items were created during this test, so the date shown is today's, in "dd MMM yyyy"
		// form.
		assertEquals(Utils.getFormatedDate("dd MMM yyyy", new Date()), text(row, R.id.tvDate));
		assertTrue(shown(row.findViewById(R.id.vBadge)));
		assertFalse(shown(row(list, older).findViewById(R.id.vBadge)));

		row.findViewById(R.id.ivShare).performClick();
		// The share icon starts a chooser; the actual share intent is wrapped under EXTRA_INTENT.
		Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(me + " shared with you the news article \"" + title + "\" from JAC Application\n"
				+ "http://news.example/site/index.php/home/news/" + newer, share.getStringExtra(Intent.EXTRA_TEXT));

		list.performItemClick(row, position(list, newer), position(list, newer));
		// The intent the row click started is launched as a real activity so its loaded content
		// can be checked.
		final NewsInfoActivity info = start(NewsInfoActivity.class, nextStarted(main));
		waitUntil(() -> text(info, R.id.tvContent).equals("New text"));
		assertEquals(title, text(info, R.id.tvTitle));
		assertFalse(shown(badge));
		// The row's dot clears only once the fragment is paused and resumed; the tab badge is
		// already hidden before that.
		controller.pause().resume();
		assertFalse(shown(row(list, newer).findViewById(R.id.vBadge)));
	}
}
