/*
 * Opens the pages of subapp T as tabs of Main and checks their lists, detail screens, back
 * navigation, empty states and behaviour after a restart. subApp builds the subapp JSON from
 * PAGES, and setUp writes it to a data directory that the portal serves. Tab index and PAGES index
 * are the same number, so for example tab 2 is News. setUp pins the JVM default time zone to UTC
 * so the date and time texts come out fixed, and tearDown restores it.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnovio.Host;
import com.ralnovio.Main;

import fresh.mavie.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

	static final String NEWS = "{'items': [{'itemid': 1, 'title': 'Season opens', 'excerpt': 'Soon.', 'content': '<p>Next week.</p>', 'thumbnail': '', 'date': 1799748000, 'caption': ''},"
			+ " {'itemid': 2, 'title': 'Club house', 'excerpt': 'Done.', 'content': '<p>Open.</p>', 'thumbnail': '', 'date': 1799748000, 'url': 'https://x.example/2', 'caption': 'c'}]}";
	/**
	 * The line breaks are written as backslash r and backslash n, so after embedding, the JSON
	 * string holds \r\n escapes that parse into real CR LF line ends. The first event is timed.
	 * The second is a whole-day event whose DTEND is the following day.
	 */
	static final String ICAL = "BEGIN:VCALENDAR\\r\\nVERSION:2.0\\r\\nPRODID:-//T//EN\\r\\n"
			+ "BEGIN:VEVENT\\r\\nUID:1@t\\r\\nDTSTAMP:20261201T120000Z\\r\\nDTSTART:20270110T190000Z\\r\\nDTEND:20270110T213000Z\\r\\nSUMMARY:Meeting\\r\\nDESCRIPTION:Members meet.\\r\\nLOCATION:Club house\\r\\nEND:VEVENT\\r\\n"
			+ "BEGIN:VEVENT\\r\\nUID:2@t\\r\\nDTSTAMP:20261201T120000Z\\r\\nDTSTART;VALUE=DATE:20270120\\r\\nDTEND;VALUE=DATE:20270121\\r\\nSUMMARY:Cup day\\r\\nEND:VEVENT\\r\\nEND:VCALENDAR\\r\\n";
	static final String MENU = "{'items': [{'itemid': 1, 'title': 'Drinks', 'items': [{'itemid': 11, 'title': 'Coffee', 'description': 'Hot', 'price': '2.00'}]},"
			+ " {'itemid': 2, 'title': 'Snacks', 'items': [{'itemid': 21, 'title': 'Pie', 'description': 'Apple', 'price': '3.25'}]}]}";
	static final String EMPTY_ABOUT = "{'title': '', 'text': '', 'image': '', 'items': []}";
	static final String EMPTY_VOUCHER = "{'title': '', 'text': '', 'image': '', 'codeimage': '', 'terms': ''}";
	/**
	 * This array sets the tab order. Menu2 appears twice, once with items and once with only a
	 * url. About and Voucher also appear twice, once filled and once with every field empty, so
	 * each page type can be seen in both forms.
	 */
	static final String[][] PAGES = {
			{ "Menu2", MENU },
			{ "Menu", MENU },
			{ "News", NEWS },
			{ "Agenda", "{'items': [{'title': 'Camp', 'content': 'Three days.', 'location': 'Park', 'start': 1799748000, 'end': 1799949600}], 'ical': '" + ICAL + "'}" },
			{ "Menu2", "{'url': 'https://x.example/menu.html'}" },
			{ "About", "{'title': 'Our club', 'text': 'Since 1921.', 'image': '', 'items': [{'id': 1, 'title': 'History', 'text': 'Old.', 'image': ''}, {'id': 2, 'title': 'Board', 'text': 'Five.', 'image': ''}]}" },
			{ "About", EMPTY_ABOUT },
			{ "Voucher", "{'title': 'Free coffee', 'text': 'At the bar.', 'image': '', 'codeimage': '', 'terms': 'One per visit.'}" },
			{ "Voucher", EMPTY_VOUCHER },
			{ "Sponsors", "{'items': [{'id': 1, 'title': 'Bakery', 'thumbnail': '', 'image': '', 'excerpt': 'Main.', 'content': '<p>Bread</p>'},"
					+ " {'id': 2, 'title': 'Garage', 'thumbnail': '', 'image': '', 'excerpt': 'Shirts.', 'content': '<p>Wheels sponsors the shirts.</p>'}]}" },
			{ "TimeTable", "{'items': [{'title': 'Training', 'url': 'https://x.example/training.html'}]}" } };

	private File data;
	private Main main;
	private TimeZone zone;

	/**
	 * Entry i becomes pageid i+1 with title "P" + (i+1); for i=2 that is {"pageid": 3, "type":
	 * "News", "title": "P3", ...}. Only the entry that holds the NEWS constant itself, compared by
	 * reference, takes the news argument, so a refresh can serve changed news. All single quotes
	 * turn into double quotes at the end, so no content text may contain an apostrophe.
	 */
	static String subApp(String news) {
		StringBuilder pages = new StringBuilder();
		for (int i = 0; i < PAGES.length; i++) {
			pages.append(i == 0 ? "" : ", ").append("{'pageid': ").append(i + 1).append(", 'type': '").append(PAGES[i][0])
					.append("', 'title': 'P").append(i + 1).append("', 'content': ").append(PAGES[i][1] == NEWS ? news : PAGES[i][1]).append("}");
		}
		return ("{'name': 'Test Club', 'style': 'standard', 'pages': [" + pages + "]}").replace('\'', '"');
	}

	@Before
	public void setUp() throws Exception {
		// The default time zone is JVM-wide, so it is saved here and restored in tearDown to avoid
		// leaking UTC into other tests.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Host.prepare();
		// The data directory is kept so the news test can rewrite T.json on disk before a refresh.
		data = Host.dataDir("subapps/T.json", subApp(NEWS));
		Host.startPortal(data);
		main = Host.openMain("T");
	}

	@After
	public void tearDown() {
		Host.stopPortal();
		TimeZone.setDefault(zone);
	}

	private static ListView list(Fragment page) {
		View list = page.getView().findViewById(R.id.mlist);
		// mlist may be a PullToRefreshListView that wraps the real ListView. Unwrapping it lets
		// positions, header counts and the adapter refer to the list the user sees.
		return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
	}

	/** The row at the list position (headers count), as the list would show it. */
	private static View row(ListView list, int position) {
		// The view is built fresh by the adapter with no convertView, so it does not depend on
		// which rows are currently laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private Fragment click(ListView list, int position) throws Exception {
		// The position doubles as the item id. After the settle, whatever fragment fills
		// tabcontent is returned, which is the detail screen when the click opened one.
		list.performItemClick(row(list, position), position, position);
		Host.settle();
		return main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	private static String text(Object parent, int id) {
		// Accepts either a Fragment, whose root view is searched, or a View.
		View view = parent instanceof Fragment ? ((Fragment) parent).getView() : (View) parent;
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Back from the detail: the tab's page shows again, without the back button. */
	private void assertBackReturns(Fragment page) throws Exception {
		main.onBackPressed();
		Host.settle();
		assertFalse(page.isHidden());
		assertEquals(page, main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent));
		assertEquals(View.GONE, main.findViewById(R.id.backcontainer).getVisibility());
	}

	@Test
	public void newsListRefreshesAndOpensItem() throws Exception {
		Fragment news = Host.showTab(main, 2);
		ListView list = list(news);
		// Headers and footers are subtracted to leave just the two news items. Because of the
		// header row, item positions start at 1, so "Club house" sits at position 2.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("Club house", text(row(list, 2), R.id.title));

		// Rewrites the served subapp with a changed first title, so only a real reload can show
		// it.
		Files.write(new File(data, "subapps/T.json").toPath(), subApp(NEWS.replace("Season opens", "Season opened")).getBytes("UTF-8"));
		PullToRefreshListView ptr = (PullToRefreshListView) news.getView().findViewById(R.id.mlist);
		// The pull-to-refresh listener is only held in PullToRefreshBase's private field
		// mOnRefreshListener, so it is read by reflection and called the way a pull gesture would
		// call it.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) listener.get(ptr)).onRefresh(ptr);
		Host.settle();
		// The same ListView object shows the new title, so the refresh updates the list in place
		// rather than replacing it.
		assertEquals("Season opened", text(row(list, 1), R.id.title));

		Fragment item = click(list, 2);
		assertTrue(item instanceof NewsItem);
		assertEquals("Club house", text(item, R.id.title));
		assertEquals("12-01-2027", text(item, R.id.date));
		// No app resolves ACTION_SEND in this environment, so the share button stays hidden; the
		// next test registers one.
		assertEquals(View.GONE, item.getView().findViewById(R.id.btnShare).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.backcontainer).getVisibility());
		assertBackReturns(news);
	}

	@Test
	public void shareShowsWhenAnAppHandlesIt() throws Exception {
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = "share.app";
		share.activityInfo.name = "share.app.Share";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Registers a handler for text/plain ACTION_SEND, which is what makes the share button
		// appear.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, share);
		Fragment item = click(list(Host.showTab(main, 2)), 1);
		View button = item.getView().findViewById(R.id.btnShare);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in its EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void newsPagerOpensOnPosition() throws Exception {
		ArrayList<com.ralnovio.models.NewsItem> items = new ArrayList<com.ralnovio.models.NewsItem>();
		items.add(new com.ralnovio.models.NewsItem(1, "a", "", "<p>A</p>", "First", 0, null, ""));
		items.add(new com.ralnovio.models.NewsItem(2, "b", "", "<p>B</p>", "Second", 0, null, ""));
		// The items travel as a Serializable list extra, and a position of 1 makes the pager open
		// on the second item.
		Intent intent = new Intent(main, NewsPager.class).putExtra("items", items).putExtra("position", 1);
		NewsPager pager = Robolectric.buildActivity(NewsPager.class, intent).setup().get();
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.viewpager);
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals(1, viewPager.getCurrentItem());
		pager.findViewById(R.id.backcontainer).performClick();
		assertTrue(pager.isFinishing());
	}

	@Test
	public void agendaListsCmsAndIcalItemsByStart() throws Exception {
		Fragment agenda = Host.showTab(main, 3);
		ListView list = list(agenda);
		// There are no header rows here. The three rows are the two ical events and the one CMS
		// item merged, sorted by start: Meeting, then Camp, then Cup day.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Meeting", text(row(list, 0), R.id.title));
		// A timed event shows the day, the month and the start and end times. A whole-day event
		// such as Cup day shows only its date, even though its DTEND is the next day.
		assertEquals("10 January 19:00 - 21:30", text(row(list, 0), R.id.date));
		assertEquals("10\nJan", text(row(list, 0), R.id.day));
		assertEquals("Camp", text(row(list, 1), R.id.title));
		assertEquals("12 January - 14 January", text(row(list, 1), R.id.date));
		assertEquals("Cup day", text(row(list, 2), R.id.title));
		assertEquals("20 January", text(row(list, 2), R.id.date));
		// a time cleared in the afternoon is midnight, not noon
		Calendar afternoon = Calendar.getInstance();
		afternoon.setTimeInMillis(1799593200000L); // 10 January 2027 15:00 UTC
		com.ralnovio.models.AgendaItem.clearCalendarTime(afternoon);
		assertEquals(0, afternoon.get(Calendar.HOUR_OF_DAY));

		Fragment item = click(list, 0);
		assertTrue(item instanceof AgendaItem);
		assertEquals("Meeting", text(item, R.id.title));
		assertEquals("10 January 19:00 - 21:30", text(item, R.id.date));
		assertEquals("Location: Club house", text(item, R.id.location));
		assertEquals(View.GONE, item.getView().findViewById(R.id.btnShare).getVisibility());
		assertEquals(View.GONE, item.getView().findViewById(R.id.btnAddToCalendar).getVisibility());
		assertBackReturns(agenda);
	}

	@Test
	public void menuCategoriesOpenItemsWithPrices() throws Exception {
		// Menu2 is the first tab: the device registration answered after it leaves its list be
		for (int tab = 0; tab <= 1; tab++) {
			// Both Menu2 at tab 0 and Menu at tab 1 carry the same MENU data, so they must show
			// and open it the same way.
			Fragment menu = Host.showTab(main, tab);
			ListView list = list(menu);
			assertEquals("Snacks", text(row(list, 1), R.id.text));
			Fragment items = click(list, 1);
			assertTrue(items instanceof MenuItems);
			View price = row(list(items), 0);
			assertEquals("Pie", text(price, R.id.price_title));
			// The price text is the euro sign, a space and the price string exactly as served.
			assertEquals("€ 3.25", text(price, R.id.price_text));
			assertBackReturns(menu);
		}
	}

	@Test
	public void menu2ShowsWebPageForUrlAnswer() throws Exception {
		// Tab 4 is the Menu2 page whose content is only a url, so the web view replaces the list.
		Fragment menu = Host.showTab(main, 4);
		WebView web = (WebView) menu.getView().findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, menu.getView().findViewById(R.id.mlist).getVisibility());
		assertEquals("https://x.example/menu.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aboutAndVoucherShowContentOrEmptyMessage() throws Exception {
		Fragment about = Host.showTab(main, 5);
		assertEquals("Our club", text(about, R.id.title));
		ViewGroup items = (ViewGroup) about.getView().findViewById(R.id.itemcontainer);
		// About items are added as child views of itemcontainer, one per item, in the order
		// served.
		assertEquals(2, items.getChildCount());
		assertEquals("Board", text(items.getChildAt(1), R.id.title));
		assertEquals(View.GONE, about.getView().findViewById(R.id.empty_list_view_message).getVisibility());

		Fragment voucher = Host.showTab(main, 7);
		assertEquals("Free coffee", text(voucher, R.id.title));
		assertEquals("One per visit.", text(voucher, R.id.terms));
		assertEquals(View.GONE, voucher.getView().findViewById(R.id.empty_list_view_message).getVisibility());

		// Tabs 6 and 8 hold EMPTY_ABOUT and EMPTY_VOUCHER. Empty fields show the empty message and
		// hide the text container.
		for (int tab : new int[] { 6, 8 }) {
			Fragment empty = Host.showTab(main, tab);
			assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.empty_list_view_message).getVisibility());
			assertEquals(View.GONE, empty.getView().findViewById(R.id.textcontainer).getVisibility());
		}
		// shown again, the empty page loads again with its spinner's image
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(6);
		assertNotNull(((ImageView) main.getLastTabFragment().getView().findViewById(R.id.empty_list_view_spinner)).getDrawable());
		// This lets that reload finish before the restarts below.
		Host.settle();

		// after a restart the pages show what they had
		for (int tab : new int[] { 5, 7 }) {
			Host.showTab(main, tab);
			// restart returns a new Main, so the field is reassigned. The next round and tearDown
			// then work with the live activity.
			main = Host.restart(main);
			assertEquals(tab == 5 ? "Our club" : "Free coffee", text(main.getLastTabFragment(), R.id.title));
		}
	}

	@Test
	public void sponsorsOpenSponsor() throws Exception {
		Fragment sponsors = Host.showTab(main, 9);
		ListView list = list(sponsors);
		assertEquals("Garage", text(row(list, 2), R.id.title));
		Fragment sponsor = click(list, 2);
		assertTrue(sponsor instanceof Sponsor);
		assertEquals("Garage", text(sponsor, R.id.title));
		assertEquals("Wheels sponsors the shirts.", text(sponsor, R.id.text).trim());
		assertBackReturns(sponsors);
	}

	@Test
	public void timeTableOpensPageOnRowUrl() throws Exception {
		Fragment timeTable = Host.showTab(main, 10);
		ListView list = list(timeTable);
		assertEquals("Training", text(row(list, 1), R.id.title));
		Fragment page = click(list, 1);
		assertTrue(page instanceof TimeTablePage);
		assertEquals("https://x.example/training.html", shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		assertBackReturns(timeTable);
	}
}
