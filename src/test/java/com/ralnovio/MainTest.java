/*
 * Drives Main against a portal that serves one sub-app, ROW, with five pages of four types, two
 * teams and two categories; each test logs in afresh and ends every activity afterwards. The tests
 * check that the tabs take their labels, tags and arguments from the page list, that a page left
 * by switching tabs is detached and reused, that an answer reaches the page that asked even when
 * another tab is shown by then, that the Twitter3 page adds its timeline again, and that back
 * leaves the message categories level and refreshes Teams.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnovio.models.TeamItem;
import com.ralnovio.pages.About;
import com.ralnovio.pages.MessageCategories;
import com.ralnovio.pages.News;
import com.ralnovio.pages.Teams;

import fresh.mavie.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Opened anew in setUp; stopPortal ends its controller in tearDown.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Tab index i shows pageid i+1 with tag "page" plus the pageid; e.g. index 2 is pageid 3,
		// the About page "Club", and index 3 is "Events" with one item.
		Host.startPortal(Host.dataDir("subapps/ROW.json", "{\"name\": \"Rowing Club\", \"style\": \"standard\", \"pages\": ["
				+ "{\"pageid\": 1, \"type\": \"News\", \"title\": \"Latest\", \"content\": {\"items\": ["
				+ "{\"itemid\": 1, \"title\": \"Regatta\", \"excerpt\": \"e\", \"content\": \"c\", \"thumbnail\": \"\", \"date\": 1, \"caption\": \"\"},"
				+ "{\"itemid\": 2, \"title\": \"Dinner\", \"excerpt\": \"e\", \"content\": \"c\", \"thumbnail\": \"\", \"date\": 2, \"caption\": \"\"}]}},"
				+ "{\"pageid\": 2, \"type\": \"Teams\", \"title\": \"Crews\"},"
				+ "{\"pageid\": 3, \"type\": \"About\", \"title\": \"Club\", \"content\": {\"title\": \"About us\", \"text\": \"Since 1900\", \"image\": \"\", \"items\": []}},"
				+ "{\"pageid\": 4, \"type\": \"News\", \"title\": \"Events\", \"content\": {\"items\": ["
				+ "{\"itemid\": 3, \"title\": \"Open day\", \"excerpt\": \"e\", \"content\": \"c\", \"thumbnail\": \"\", \"date\": 3, \"caption\": \"\"}]}},"
				+ "{\"pageid\": 5, \"type\": \"Twitter3\", \"title\": \"Tweets\", \"content\": {\"tweets\": [{\"text\": \"Hi\", \"user\": {\"profile_image_url_https\": \"\"}}]}}],"
				+ "\"teams\": [{\"id\": 1, \"name\": \"Alpha\", \"thumbnail\": \"\"}, {\"id\": 2, \"name\": \"Beta\", \"thumbnail\": \"\"}],"
				+ "\"categories\": [{\"id\": 1, \"title\": \"General\"}, {\"id\": 2, \"title\": \"Races\"}], \"messages\": []}"));
		main = Host.openMain("ROW");
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	@Test
	public void tabsFromTheDefinitionSwitchAndKeepTheirPages() throws Exception {
		// Robolectric's TabHost keeps the tabs' specs rather than indicator views
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// The tag "page2" belongs to pageid 2, whose title "Crews" becomes the tab's label.
		assertEquals("Crews", shadowOf(shadowOf(tabs).getSpecByTag("page2")).getIndicatorLabel());
		assertEquals("page1", tabs.getCurrentTabTag());
		Fragment news = main.getLastTabFragment();
		assertTrue(news instanceof News);
		assertEquals("page1", news.getTag());
		// Each page gets its pageid and the sub-app code as arguments.
		assertEquals(1, news.getArguments().getInt("pageid"));
		assertEquals("ROW", news.getArguments().getString("code"));

		Fragment about = Host.showTab(main, 2);
		assertTrue(about instanceof About);
		// Switching away detaches the page rather than removing it, so tab 0 gives back the very
		// same instance.
		assertTrue(news.isDetached());
		assertSame(news, Host.showTab(main, 0));
		assertTrue(about.isDetached());
	}

	private static int newsCount(Fragment news) {
		// The pull-to-refresh view wraps its list, and the list's adapter is wrapped again for
		// header rows.
		ListView list = ((PullToRefreshListView) news.getView().findViewById(R.id.mlist)).getRefreshableView();
		// Counts the inner adapter only, so header and footer rows are left out: 2 for Latest and
		// 1 for Events.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void answersReachThePageThatAsked() throws Exception {
		// Events asks, and Latest is shown again before the answer arrives
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Both switches happen without settle, so the Events request is still queued when Latest
		// is shown again.
		tabs.setCurrentTab(3);
		tabs.setCurrentTab(0);
		Host.settle();
		// Latest keeps its own 2 items, not the Events answer that arrived while it was shown.
		assertEquals(2, newsCount(main.getLastTabFragment()));
		assertEquals(1, newsCount(Host.showTab(main, 3)));
	}

	@Test
	public void aTabShownAgainIsResumed() throws Exception {
		Host.showTab(main, 4);
		Host.showTab(main, 0);
		// Leaving the Twitter3 tab removes its inner timeline fragment; showing the tab again adds
		// it back, visible.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("TwitterSingleTimeline"));
		Host.showTab(main, 4);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("TwitterSingleTimeline").isVisible());
	}

	@Test
	public void backPopsALevelAndResumesTheFragmentShownAgain() throws Exception {
		Teams teams = (Teams) Host.showTab(main, 1);
		ListView list = (ListView) teams.getView().findViewById(R.id.mlist);
		// Position 1 holds Alpha while no team is a favourite; once team 2 is one it holds Beta,
		// so the list is rebuilt on return.
		assertEquals("Alpha", ((TeamItem) list.getAdapter().getItem(1)).getName());
		View back = main.findViewById(R.id.backcontainer);
		assertFalse(back.isShown());

		// The messages badge opens the categories level over the tab, hiding Teams and showing the
		// back bar.
		main.findViewById(R.id.tv_messages_badge).performClick();
		Host.settle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("messagecategories") instanceof MessageCategories);
		assertTrue(teams.isHidden());
		assertTrue(back.isShown());

		((RalnovioApplication) main.getApplication()).addFavoriteTeamId(2);
		back.performClick();
		Host.settle();
		assertFalse(teams.isHidden());
		assertFalse(back.isShown());
		assertEquals("Beta", ((TeamItem) list.getAdapter().getItem(1)).getName());
		// Back gives Teams its place again as the same instance, not a new one.
		assertSame(teams, main.getLastTabFragment());
	}
}
