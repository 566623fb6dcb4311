/*
 * Shows the Twitter, Twitter3, Reservation, Poll and Contact pages as tabs of Main and checks what
 * each one sends and how it reacts to the answer. The subapp is written from SUBAPP, and
 * geocode.json answers a lookup by street and city. A request is first inspected while still
 * pending through peekNextStartedService. Host.settle then runs it, and the page's reaction is
 * checked afterwards.
 */
package com.ralnovio.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.ralnovio.Host;
import com.ralnovio.Main;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.Tweet;

import fresh.mavie.R;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reservation, Poll, Contact, Twitter and Twitter3 as tabs of Main against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractivePagesTest {

	private static final String TWEETS = "[{'text':'Hello','user':{'profile_image_url_https':'{base}files/u_normal.png'}},"
			+ "{'text':'RT @x: Original','user':{'profile_image_url_https':'{base}files/u.png'},"
			+ "'retweeted_status':{'text':'Original','user':{'profile_image_url_https':'{base}files/o.png'}}}]";
	private static final String URL = "https://twitter.example/democlub";
	private static final String CONTACTS = "'items':[{'title':'Secretary','name':'Anna','tel':'0201','email':'a@club.example','extra':''}]";

	/**
	 * Tab indexes, each one less than the page's pageid in SUBAPP.
	 */
	private static final int TWITTER = 0, TWITTER_URL = 1, TWITTER3 = 2, TWITTER3_URL = 3, RESERVATION = 4,
			POLL_MC = 5, POLL_OPEN = 6, CONTACT = 7, CONTACT_GEOCODE = 8;

	/**
	 * Polls sit apart from the pages and are found by pollid: page 6 uses multiple-choice poll 1
	 * with five answers, and page 7 uses open poll 2. Contact page 8 lists two addresses with
	 * coordinates, while page 9 has only a street and a city to geocode.
	 */
	private static final String SUBAPP = "{'name':'T','style':'standard','pages':["
			+ page(1, "Twitter", "{'tweets':" + TWEETS + "}") + ","
			+ page(2, "Twitter", "{'url':'" + URL + "'}") + ","
			+ page(3, "Twitter3", "{'tweets':" + TWEETS + "}") + ","
			+ page(4, "Twitter3", "{'url':'" + URL + "'}") + ","
			+ page(5, "Reservation", "{'phonenumber':'0201234567','description':'Book a table.'}") + ","
			+ page(6, "Poll", "{'pollid':1}") + ","
			+ page(7, "Poll", "{'pollid':2}") + ","
			+ page(8, "Contact", "{" + CONTACTS + ",'general':'Open daily.','general_title':'Hours',"
					+ "'addresses':[{'lat':52.0,'lng':4.0,'street':'A 1','city':'X'},{'lat':53.0,'lng':5.0,'street':'B 2','city':'Y'}]}") + ","
			+ page(9, "Contact", "{" + CONTACTS + ",'street':'Sportlaan 1','city':'Amsterdam'}")
			+ "],'polls':[{'pollid':1,'type':'mc','question':'Colour?','answers':[{'answerid':7,'answer':'Blue'},{'answerid':8,'answer':'Red'},"
			+ "{'answerid':9,'answer':'Green'},{'answerid':10,'answer':'White'},{'answerid':11,'answer':'Black'}]},"
			+ "{'pollid':2,'type':'open','question':'Wish?'}]}";

	/**
	 * For example, page(1, "Twitter", c) gives
	 * {'pageid':1,'type':'Twitter','title':'P1','content':c}, still in single quotes until json
	 * runs.
	 */
	private static String page(int id, String type, String content) {
		return "{'pageid':" + id + ",'type':'" + type + "','title':'P" + id + "','content':" + content + "}";
	}

	/**
	 * Every single quote becomes a double quote, so the content texts here must not contain an
	 * apostrophe.
	 */
	private static String json(String text) {
		return text.replace('\'', '"');
	}

	private Main main;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startPortal(Host.dataDir("subapps/T.json", json(SUBAPP),
				"geocode.json", json("[{'street':'Sportlaan 1','city':'Amsterdam','lat':52.3676,'lng':4.9041}]")));
		main = Host.openMain("T");
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The params of the request started last, not yet run. */
	private static Bundle pendingParams(String action) {
		// Peeking leaves the intent queued, so a later settle still runs the request.
		Intent request = shadowOf(app()).peekNextStartedService();
		assertNotNull(request);
		assertEquals(action, request.getStringExtra(HttpRequestServiceHelper.EXTRA_ACTION));
		return request.getBundleExtra(HttpRequestServiceHelper.EXTRA_PARAMS);
	}

	/**
	 * A null date keeps the form's own date. Every other field is overwritten, and then send is
	 * clicked.
	 */
	private static void fill(View page, String date, String time, String persons, String phone, String email) {
		if (date != null) {
			((EditText) page.findViewById(R.id.date)).setText(date);
		}
		((EditText) page.findViewById(R.id.time)).setText(time);
		((EditText) page.findViewById(R.id.persons)).setText(persons);
		((EditText) page.findViewById(R.id.phone)).setText(phone);
		((EditText) page.findViewById(R.id.email)).setText(email);
		page.findViewById(R.id.send).performClick();
	}

	private static CharSequence error(View page, int id) {
		return ((EditText) page.findViewById(id)).getError();
	}

	@Test
	public void reservationFormChecksEachField() throws Exception {
		View page = Host.showTab(main, RESERVATION).getView();
		Context c = app();
		// The form's prefilled date is read back, so it is written in the form's own format and
		// counts as today.
		String today = ((EditText) page.findViewById(R.id.date)).getText().toString();

		// A past date, a non-numeric number of persons, an empty phone and an email without @ are
		// all flagged in one pass, and a toast reports that the form is incomplete.
		fill(page, "01-01-2000", "12:00", "two", "", "nobody");
		assertEquals(c.getString(R.string.reservation_error_date), error(page, R.id.date));
		assertNull(error(page, R.id.time));
		assertEquals(c.getString(R.string.reservation_error_persons), error(page, R.id.persons));
		assertEquals(c.getString(R.string.reservation_error_phone), error(page, R.id.phone));
		assertEquals(c.getString(R.string.reservation_error_email), error(page, R.id.email));
		assertEquals(c.getString(R.string.reservation_not_complete), ShadowToast.getTextOfLatestToast());

		// today's date (the form's own) passes, so the time is checked
		fill(page, today, "noon", "2", "0612345678", "me@home.example");
		assertNull(error(page, R.id.date));
		assertEquals(c.getString(R.string.reservation_error_time), error(page, R.id.time));
		assertNull(error(page, R.id.persons));
		assertNull(error(page, R.id.phone));
		assertNull(error(page, R.id.email));

		// a time of day already past is refused today and sent for tomorrow
		fill(page, today, "00:00", "2", "0612345678", "me@home.example");
		assertEquals(c.getString(R.string.reservation_error_time), error(page, R.id.time));
		// Because the refused time starts no request, nothing is queued.
		assertNull(shadowOf(app()).peekNextStartedService());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrowText = String.format("%02d-%02d-%d", tomorrow.get(Calendar.DAY_OF_MONTH), tomorrow.get(Calendar.MONTH) + 1,
				tomorrow.get(Calendar.YEAR));
		// the date picker gives a zero-based month, and its date tomorrow is kept
		new Reservation.DatePickerFragment().onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		assertEquals(tomorrowText, ((EditText) page.findViewById(R.id.date)).getText().toString());
		fill(page, tomorrowText, "00:00", "2", "0612345678", "me@home.example");
		// The same 00:00 passes on tomorrow's date, and the request carries the time as written.
		assertEquals("00:00", pendingParams("ACTION_POST_RESERVATION").getString("time"));
	}

	@Test
	public void reservationShowsCallButtonAndSendsForm() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("0611111111");
		View page = Host.showTab(main, RESERVATION).getView();
		assertEquals("Book a table.", ((TextView) page.findViewById(R.id.description)).getText().toString());
		TextView call = (TextView) page.findViewById(R.id.call);
		// The call button joins the string resource, ": " and the phonenumber from the page
		// content.
		assertEquals(app().getString(R.string.reservation_button_call) + ": 0201234567", call.getText().toString());
		call.performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0201234567", dial.getData().toString());

		// the portal refuses 0 persons: the form stays for another try
		fill(page, null, "23:59", "0", "0612345678", "me@home.example");
		// The request is pending, and a progress dialog stays showing until settle has run it.
		assertEquals("0612345678", pendingParams("ACTION_POST_RESERVATION").getString("phone"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.settle();
		assertTrue(!progress.isShowing());
		assertEquals(app().getString(R.string.reservation_send_error), ShadowToast.getTextOfLatestToast());
		// After the refusal, the form stays visible so it can be sent again.
		assertEquals(View.VISIBLE, page.findViewById(R.id.form).getVisibility());

		fill(page, null, "23:59", "2", "0612345678", "me@home.example");
		Bundle sent = pendingParams("ACTION_POST_RESERVATION");
		assertEquals("2", sent.getString("persons"));
		assertEquals("23:59", sent.getString("time"));
		Host.settle();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// After success, the form is hidden and the first child of after_form_send holds the
		// success text.
		assertEquals(View.GONE, page.findViewById(R.id.form).getVisibility());
		TextView success = (TextView) ((ViewGroup) page.findViewById(R.id.after_form_send)).getChildAt(0);
		assertEquals(app().getString(R.string.reservation_send_success), success.getText().toString());
	}

	@Test
	public void mcPollAnswerIsSentOnceAndShownAnsweredAfterwards() throws Exception {
		View page = Host.showTab(main, POLL_MC).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.svPollMc).getVisibility());
		assertEquals("Colour?", ((TextView) page.findViewById(R.id.question_mc)).getText().toString());
		// Answer rows are looked up by view id; the row with id 11112 shows Red.
		assertEquals("Red", ((TextView) page.findViewById(11112).findViewById(R.id.answer)).getText().toString());

		page.findViewById(R.id.btn_send_poll_mc).performClick();
		// Sending with no answer chosen starts no request.
		assertNull(shadowOf(app()).peekNextStartedService());

		// a fifth answer is a row like the others
		assertEquals("Black", ((TextView) page.findViewById(11115).findViewById(R.id.answer)).getText().toString());
		page.findViewById(11115).performClick();
		page.findViewById(11112).performClick();
		page.findViewById(R.id.btn_send_poll_mc).performClick();
		Bundle sent = pendingParams("ACTION_POST_POLL_ANSWER");
		// Black and then Red were clicked, and "8" is Red's answerid, so the last click is the one
		// sent.
		assertEquals("8", sent.getString("answer"));
		assertEquals("1", sent.getString("pollid"));
		Host.settle();
		assertEquals(app().getString(R.string.poll_send_success), ShadowToast.getTextOfLatestToast());
		// After success, the send button and the answers container are removed from the page, not
		// merely hidden, so findViewById returns null.
		assertNull(page.findViewById(R.id.btn_send_poll_mc));
		assertNull(page.findViewById(R.id.answers_mc));
		// The key is "poll" plus the page id, "poll6", and the value is the poll id "1".
		assertEquals("1", app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("poll6", null));

		// the page opened again shows the poll as answered
		Host.controller(main).pause().stop().destroy();
		Main again = Host.start(Main.class, null);
		Host.settle();
		View reopened = Host.showTab(again, POLL_MC).getView();
		// An answered multiple-choice poll is shown with the llPollOpenAnswered layout, which also
		// carries the question.
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.llPollOpenAnswered).getVisibility());
		assertEquals(View.GONE, reopened.findViewById(R.id.svPollMc).getVisibility());
		assertEquals("Colour?", ((TextView) reopened.findViewById(R.id.question_open_answered)).getText().toString());
	}

	@Test
	public void openPollSendsTheWrittenAnswer() throws Exception {
		View page = Host.showTab(main, POLL_OPEN).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.svPollOpen).getVisibility());
		assertEquals("Wish?", ((TextView) page.findViewById(R.id.question_open)).getText().toString());
		((EditText) page.findViewById(R.id.answer_open)).setText("More fruit");
		page.findViewById(R.id.btn_send_poll_open).performClick();
		assertEquals("More fruit", pendingParams("ACTION_POST_POLL_ANSWER").getString("answer"));
		Host.settle();
		assertNull(page.findViewById(R.id.answer_open));
		assertNull(page.findViewById(R.id.btn_send_poll_open));
		// The open poll on page 7 is kept the same way, as "poll7" with its poll id "2".
		assertEquals("2", app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("poll7", null));
	}

	@Test
	public void contactListsItemsWithGeneralRowAndMarksAddresses() throws Exception {
		View page = Host.showTab(main, CONTACT).getView();
		ListView list = (ListView) page.findViewById(R.id.mlist);
		ListAdapter adapter = list.getAdapter();
		assertEquals(1 + 2 + 1, adapter.getCount()); // header, contact, general row, footer
		View contact = adapter.getView(1, null, list);
		assertEquals("Anna", ((TextView) contact.findViewById(R.id.name)).getText().toString());
		// An empty extra hides its view.
		assertEquals(View.GONE, contact.findViewById(R.id.extra).getVisibility());
		View general = adapter.getView(2, null, list);
		assertEquals("Open daily.", ((TextView) general.findViewById(R.id.tvGeneralInfo)).getText().toString());
		assertEquals("Hours", ((TextView) general.findViewById(R.id.title)).getText().toString());
		// The general row reuses the contact row layout with the name hidden, and shows
		// general_title and general instead.
		assertEquals(View.GONE, general.findViewById(R.id.name).getVisibility());

		GoogleMap map = ((MapView) page.findViewById(R.id.map)).getMap();
		assertEquals(2, map.getMarkers().size());
		assertEquals("A 1, X", map.getMarkers().get(0).getTitle());
		assertEquals("B 2, Y", map.getMarkers().get(1).getTitle());
		// One second is allowed to pass on the main looper before the camera is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The target lies near (52.5, 4.5), midway between the two addresses at (52, 4) and (53,
		// 5).
		assertEquals(52.5, map.getCameraPosition().target.latitude, 0.1);
		assertEquals(4.5, map.getCameraPosition().target.longitude, 0.01);
	}

	@Test
	public void contactGeocodesStreetAndCityThenMarksIt() throws Exception {
		Fragment contact = Host.showTab(main, CONTACT_GEOCODE);
		View page = contact.getView();
		GoogleMap map = ((MapView) page.findViewById(R.id.map)).getMap();
		// Until the geocode answer and the animation have passed, the map has no marker.
		assertEquals(0, map.getMarkers().size());
		// the camera zooms in for 4 s, then the marker drops in after 2 s more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(13f, map.getCameraPosition().zoom, 0f);
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Sportlaan 1, Amsterdam", marker.getTitle());
		assertTrue(marker.isVisible() && marker.isInfoWindowShown());
		assertEquals(52.3676, marker.getPosition().latitude, 1e-4);
		assertEquals(4.9041, marker.getPosition().longitude, 1e-4);
		// a pan at that zoom adds no second marker
		map.moveCamera(CameraUpdateFactory.zoomTo(13));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, map.getMarkers().size());
		// a geocode answer whose body is no JSON leaves the map as it is
		((Contact) contact).onHttpResponseSuccess("ACTION_GET_LATLON", "", null, new Intent());
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void twitterListsTweetsWithRetweetsFromTheOriginal() throws Exception {
		Fragment page = Host.showTab(main, TWITTER);
		ListView list = (ListView) page.getView().findViewById(R.id.mlist);
		assertEquals(2, list.getAdapter().getCount());
		Tweet retweet = (Tweet) list.getAdapter().getItem(1);
		assertEquals("Original", retweet.getMessage());
		// The retweet's thumbnail comes from the retweeted_status user (o.png), not from the
		// retweeting user (u.png).
		assertTrue(retweet.getThumbnail().endsWith("files/o.png"));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Hello", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void twitterShowsTheUrlInAWebView() throws Exception {
		View page = Host.showTab(main, TWITTER_URL).getView();
		ViewGroup container = (ViewGroup) page.findViewById(R.id.twitter_container);
		// A url-only Twitter page fills twitter_container with exactly one WebView, which loads
		// that url.
		assertEquals(1, container.getChildCount());
		assertEquals(URL, shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void twitter3OpensTheTimelineOnTweets() throws Exception {
		Host.showTab(main, TWITTER3);
		// Twitter3 shows its tweets in a separate TwitterSingleTimeline fragment, found by tag
		// through the fragment manager.
		Fragment timeline = main.getSupportFragmentManager().findFragmentByTag("TwitterSingleTimeline");
		assertTrue(timeline instanceof TwitterSingleTimeline && timeline.isVisible());
		ListView list = (ListView) timeline.getView().findViewById(R.id.mlist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Original", ((Tweet) list.getAdapter().getItem(1)).getMessage());
		assertEquals(View.VISIBLE, list.getVisibility());

		// back from another screen, the timeline is still the one level above Twitter3
		Host.controller(main).pause().resume();
		Host.settle();
		// Pausing and resuming must not push a second timeline, so the back stack holds exactly
		// one entry.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void twitter3OpensTheWebViewOnAUrl() throws Exception {
		Host.showTab(main, TWITTER3_URL);
		// With a url, Twitter3 uses a TwitterWebView fragment instead, tagged "TwitterWebView".
		Fragment web = main.getSupportFragmentManager().findFragmentByTag("TwitterWebView");
		assertTrue(web instanceof TwitterWebView && web.isVisible());
		assertEquals(URL, shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
