/*
 * Runs requests through HttpRequestServiceHelper against a portal served from a data directory
 * made in setUp. That directory holds subapp ROW with its name, style, logo, colours, a poll page
 * and its poll, plus an albums file with one album. Each test starts requests, checks the
 * in-flight marks the helper keeps, then lets Host.settle run them. The broadcast receiver
 * collects the answers in arrival order, so the tests read them by index in the order the requests
 * were made.
 */
package com.ralnovio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnovio.AuthImageDownloader;
import com.ralnovio.Constants;
import com.ralnovio.Host;
import com.ralnovio.RalnovioApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestServiceTest {

	private RalnovioApplication app;
	/**
	 * Every BROADCAST_RESPONSE intent, in arrival order, across the whole test.
	 */
	private final List<Intent> answers = new ArrayList<Intent>();
	/**
	 * The portal address from startPortal, used to build the logo URL for the image downloads.
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = (RalnovioApplication) RuntimeEnvironment.getApplication();
		base = Host.startPortal(Host.dataDir("subapps/ROW.json", "{\"name\": \"Rowing Club\", \"style\": \"custom\","
				+ " \"logo\": \"{base}files/logo.png\", \"colors\": {\"title_color\": \"112233\"},"
				+ " \"pages\": [{\"pageid\": 4, \"type\": \"Poll\", \"title\": \"Poll\", \"content\": {\"pollid\": 9}}],"
				+ " \"polls\": [{\"pollid\": 9, \"type\": \"open\", \"question\": \"Why?\"}]}",
				"albums.json", "[{\"type\": \"facebook\", \"albumid\": \"a1\", \"photos\": [{\"thumbnail\": \"t\", \"image\": \"i\"}]}]",
				"files/logo.png", "logo"));
		// The receiver is registered before any request starts, so no answer can be missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(HttpRequestService.BROADCAST_RESPONSE));
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	@Test
	public void loginKeepsCodeDefinitionFavouriteLogoStyleColoursAndCookie() throws Exception {
		HttpRequestServiceHelper.logintoSubapp(app, "ROW", true, 0);
		// The login counts as requesting from the moment it is started until settle has run it.
		assertTrue(HttpRequestServiceHelper.isRequestingAction(app, "ACTION_LOGINTO_SUBAPP"));
		Host.settle();
		assertFalse(HttpRequestServiceHelper.isRequestingAction(app, "ACTION_LOGINTO_SUBAPP"));

		assertEquals(200, answers.get(0).getIntExtra(HttpRequestService.EXTRA_STATUS_CODE, 0));
		SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
		assertEquals("ROW", prefs.getString("code", null));
		assertEquals("custom", prefs.getString("style", null));
		// The six hex digits "112233" are read back as 0xff112233, with a fully opaque alpha byte
		// in front.
		assertEquals(0xff112233, app.getColor("title_color"));
		assertTrue(app.getFileStreamPath(Constants.data).exists());
		assertEquals("Rowing Club", app.getFavoriteByCode("ROW").getName());
		// The logo file is stored under the code as a prefix, "ROW_" followed by Constants.logo.
		assertTrue(app.getFileStreamPath("ROW_" + Constants.logo).exists());
		assertTrue(app.getCookieHeader().startsWith("session="));

		// the cookie goes with image downloads too
		assertNotNull(new AuthImageDownloader(app, 1000, 1000).getStream(base + "files/logo.png", null));
	}

	/**
	 * Without a login there is no session cookie, so the portal refuses the logo and getStream
	 * throws IOException.
	 */
	@Test(expected = IOException.class)
	public void imagesWithoutCookieAreRefused() throws Exception {
		new AuthImageDownloader(app, 1000, 1000).getStream(base + "files/logo.png", null);
	}

	@Test
	public void errorsCarryStatusAndTheRequestsExtras() throws Exception {
		// Two requests with different page ids, 7 for album a1 and 8 for news, are both pending
		// before the settle.
		HttpRequestServiceHelper.getFacebookAlbumPhotos(app, "ROW", 7, "a1");
		HttpRequestServiceHelper.getByRequestAction(app, "ROW", 8, "ACTION_GET_NEWS");
		assertTrue(HttpRequestServiceHelper.isRequestingForPageId(app, 7));
		Host.settle();
		assertFalse(HttpRequestServiceHelper.isRequestingForPageId(app, 7));
		// The album answer carries the request's albumId extra back, so a receiver can match it to
		// its request.
		assertEquals("a1", answers.get(0).getStringExtra("albumId"));
		assertEquals(200, answers.get(0).getIntExtra(HttpRequestService.EXTRA_STATUS_CODE, 0));
		assertEquals(404, answers.get(1).getIntExtra(HttpRequestService.EXTRA_STATUS_CODE, 0));

		// With the portal gone, no HTTP status exists. The -1 default below shows that the status
		// extra is set to 0, not merely absent.
		Host.killPortal();
		HttpRequestServiceHelper.getByRequestAction(app, "ROW", 8, "ACTION_GET_NEWS");
		Host.settle();
		assertEquals(0, answers.get(2).getIntExtra(HttpRequestService.EXTRA_STATUS_CODE, -1));
		// A failed request still clears its page's in-flight mark.
		assertFalse(HttpRequestServiceHelper.isRequestingForPageId(app, 8));
	}

	@Test
	public void postedPollAnswerIsKeptForThePage() throws Exception {
		HttpRequestServiceHelper.postPollAnswer(app, "ROW", 4, 9, "Because");
		Host.settle();
		// The answer is kept under "poll" plus the page id, so page 4 gives "poll4", and the value
		// is the poll id "9", not the answer text.
		assertEquals("9", app.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString("poll4", null));
	}
}
