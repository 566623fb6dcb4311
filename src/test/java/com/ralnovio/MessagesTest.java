/*
 * Checks the message screens against three sub-apps that share one page list and three messages: T
 * has both categories, S has only category 2, and E has none. Unread counts come from the read ids
 * stored per code, and the badge on Main follows them once the categories page has counted. The
 * tests cover the counts per category, read ids dropped for messages the server no longer lists,
 * the shortcut from one category straight to its messages, the empty case, unreadable stored
 * files, and how reading a message lowers each count on the way back.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.FavoritesItem;
import com.ralnovio.pages.Message;
import com.ralnovio.pages.MessageCategories;
import com.ralnovio.pages.Messages;

import fresh.mavie.R;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * One News page with no items, so Main has a tab to show under the message screens.
	 */
	static final String PAGES = "\"name\": \"Tennis Club\", \"style\": \"standard\", \"pages\": [{\"pageid\": 1, \"type\": \"News\", \"title\": \"News\", \"content\": {\"items\": []}}]";
	/**
	 * Messages 11 and 12 belong to category 1 and message 13 to category 2; category 1 is "Club"
	 * in T and category 2 is "Youth" in T and S.
	 */
	static final String MESSAGES = "\"messages\": ["
			+ "{\"id\": 11, \"categoryid\": 1, \"title\": \"Court closed\", \"content\": \"<b>Rain</b>\", \"date\": \"2024-03-05 10:00:00\"},"
			+ "{\"id\": 12, \"categoryid\": 1, \"title\": \"New nets\", \"content\": \"Nets are in\", \"date\": \"2024-03-06 10:00:00\"},"
			+ "{\"id\": 13, \"categoryid\": 2, \"title\": \"Youth cup\", \"content\": \"Sunday\", \"date\": \"2024-04-07 09:00:00\"}]";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startPortal(Host.dataDir(
				"subapps/T.json", "{" + PAGES + ", \"categories\": [{\"id\": 1, \"title\": \"Club\"}, {\"id\": 2, \"title\": \"Youth\"}], " + MESSAGES + "}",
				"subapps/S.json", "{" + PAGES + ", \"categories\": [{\"id\": 2, \"title\": \"Youth\"}], " + MESSAGES + "}",
				"subapps/E.json", "{" + PAGES + ", \"categories\": [], " + MESSAGES + "}"));
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	static RalnovioApplication app() {
		return (RalnovioApplication) RuntimeEnvironment.getApplication();
	}

	static String badge(Main main) {
		return ((TextView) main.findViewById(R.id.tv_messages_badge)).getText().toString();
	}

	/**
	 * Returns whatever is now in the tab area: the categories page, or the messages page when the
	 * sub-app has one category.
	 */
	static Fragment openBadge(Main main) throws Exception {
		main.findViewById(R.id.tv_messages_badge).performClick();
		Host.settle();
		return main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.mlist);
	}

	/** The row of item i (the list has an empty header). */
	static View row(Fragment page, int i) {
		// Position i+1 skips the empty header row.
		return list(page).getAdapter().getView(i + 1, null, list(page));
	}

	static Fragment click(Main main, Fragment page, int i) throws Exception {
		// Position i+1 with id 0, matching row's offset for the header.
		list(page).performItemClick(row(page, i), i + 1, 0);
		Host.settle();
		return main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	static boolean bold(View row) {
		TextView text = (TextView) row.findViewById(R.id.text);
		// Tests the BOLD bit of the typeface style; a null typeface counts as not bold.
		return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	@Test
	public void categoriesCountUnreadFromReadIdsAndBadgeFollows() throws Exception {
		Main main = Host.openMain("T");
		// Id 99 is not served by the portal, so it is dropped when the categories page counts.
		app().writeMessageIdsRead("T", new ArrayList<Integer>(Arrays.asList(11, 13, 99)));
		Fragment categories = openBadge(main);
		// The adapter has two rows besides the categories, so 4 rows mean 2 categories.
		assertEquals(2, list(categories).getAdapter().getCount() - 2);
		View club = row(categories, 0);
		assertEquals("Club", ((TextView) club.findViewById(R.id.title)).getText().toString());
		// Club holds 11 and 12 and 11 is read, so 1 unread; Youth's only message, 13, is read, so
		// its badge is hidden.
		assertEquals("1", ((TextView) club.findViewById(R.id.tv_messages_badge)).getText().toString());
		assertEquals(View.GONE, row(categories, 1).findViewById(R.id.tv_messages_badge).getVisibility());
		// the read id of a message no longer on the server is dropped; the favourite counts 3
		assertEquals(Arrays.asList(11, 13), app().readMessageIdsRead("T"));
		assertEquals(3, app().getFavoriteByCode("T").getNumMessages());
		main.onBackPressed();
		// After back, the badge sums the unread counts: 1 for Club plus 0 for Youth.
		assertEquals("1", badge(main));
	}

	@Test
	public void singleCategoryGoesStraightToItsMessages() throws Exception {
		Main main = Host.openMain("S");
		Fragment shown = openBadge(main);
		assertTrue(shown instanceof Messages);
		// With one category the categories level is skipped: Messages is pushed directly, as one
		// back stack entry.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("messagecategories"));
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.backcontainer).getVisibility());
		// Category 2 holds only message 13, "Youth cup".
		assertEquals(1, list(shown).getAdapter().getCount() - 2);
		assertEquals("Youth cup", ((TextView) row(shown, 0).findViewById(R.id.title)).getText().toString());
		main.onBackPressed();
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(main.getLastTabFragment().isVisible());
		assertEquals(View.GONE, main.findViewById(R.id.backcontainer).getVisibility());

		// no category: an empty list that says so
		Host.controller(main).pause().stop().destroy();
		Fragment none = openBadge(Host.openMain("E"));
		assertTrue(none instanceof MessageCategories);
		// No categories, so no rows besides the two extra ones, and the empty-list message is
		// shown.
		assertEquals(0, list(none).getAdapter().getCount() - 2);
		assertEquals(View.VISIBLE, none.getView().findViewById(R.id.empty_list_view_message).getVisibility());
	}

	@Test
	public void unreadableFavouritesOrReadIdsLeaveTheBadgeAtItsCount() throws Exception {
		// favourites that can't be read hold no favourite, so no count
		Files.write(app().getFileStreamPath(Constants.FAVORITES).toPath(), "broken".getBytes("UTF-8"));
		// No readable favourite means no count, so the badge shows 0.
		assertEquals("0", badge(Host.openMain("T")));

		// read ids that can't be read count as none read
		app().getFileStreamPath(Constants.FAVORITES).delete();
		Host.openMain("T");
		FavoritesItem counted = app().getFavoriteByCode("T");
		// The count is set by hand, and the read ids are broken after it is stored.
		counted.setNumMessages(3);
		app().writeFavoritesItem(counted);
		Files.write(app().getFileStreamPath("T_" + Constants.MESSAGES_READ).toPath(), "broken".getBytes("UTF-8"));
		// Started without a login, so the badge comes from the stored favourite alone: 3 messages
		// with none readable as read show 3.
		assertEquals("3", badge(Host.start(Main.class, null)));
	}

	@Test
	public void readingAMessageLowersTheCounts() throws Exception {
		Main main = Host.openMain("T");
		// A first login has no count yet; the categories page sets it when it counts.
		assertEquals("0", badge(main));
		Fragment categories = openBadge(main);
		// Neither Club message is read, so Club shows 2.
		assertEquals("2", ((TextView) row(categories, 0).findViewById(R.id.tv_messages_badge)).getText().toString());
		Fragment messages = click(main, categories, 0);
		assertTrue(messages instanceof Messages);
		assertEquals("Court closed", ((TextView) row(messages, 0).findViewById(R.id.title)).getText().toString());
		// Both Club messages are unread, so both rows are bold.
		assertTrue(bold(row(messages, 0)));
		assertTrue(bold(row(messages, 1)));

		// passed on, so not fetched
		list(messages).performItemClick(row(messages, 0), 1, 0);
		// Only the looper is idled, not settle, so a service started by the click would still be
		// queued for the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).peekNextStartedService());
		Fragment message = main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		assertTrue(message instanceof Message);
		// The message page shows its HTML in the first child of the holder, a WebView loaded with
		// a base URL.
		String html = shadowOf((WebView) ((android.view.ViewGroup) message.getView().findViewById(R.id.webviewholder)).getChildAt(0))
				.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Court closed") && html.contains("<b>Rain</b>"));
		// Opening the message stores 11 as read at once.
		assertEquals(Arrays.asList(11), app().readMessageIdsRead("T"));

		main.onBackPressed();
		Host.settle();
		// Back on Messages, the read row is plain while the other stays bold.
		assertFalse(bold(row(messages, 0)));
		assertTrue(bold(row(messages, 1)));
		// 3 messages, 1 read: the badge drops to 2.
		assertEquals("2", badge(main));
		main.onBackPressed();
		Host.settle();
		// Club's count falls from 2 to 1 on return to the categories.
		assertEquals("1", ((TextView) row(categories, 0).findViewById(R.id.tv_messages_badge)).getText().toString());
		main.onBackPressed();
		// Back on the tab, the badge keeps the lowered total of 2.
		assertEquals("2", badge(main));
	}
}
