/*
 * Robolectric tests for the entry screens (splash, code search, name search and login), run
 * against a portal that Host starts from a data directory holding two clubs and one account. Each
 * test drives a screen through its views and calls Host.settle. It then checks the activity that
 * was started, the latest toast and the code stored in the "Prefs" preferences.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import fresh.mavie.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

	/**
	 * A minimal club with one empty News page; SAIL is the same JSON with "Rowing" replaced, so
	 * its name is "Sailing Club", which the name search test expects.
	 */
	static final String CLUB = "{\"name\": \"Rowing Club\", \"style\": \"standard\", \"pages\": [{\"pageid\": 1, \"type\": \"News\", \"title\": \"News\", \"content\": {\"items\": []}}]}";
	private File data;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Paths and contents alternate: two club files named by code, and an accounts file with
		// the one valid login the login test uses.
		data = Host.dataDir("subapps/ROW.json", CLUB, "subapps/SAIL.json", CLUB.replace("Rowing", "Sailing"),
				"accounts.json", "[{\"username\": \"ann\", \"password\": \"secret\", \"name\": \"Ann\"}]");
		// Started before every test and stopped after it, so a test that kills the portal can
		// start it again on the same data.
		Host.startPortal(data);
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	private static void storeCode(String code) {
		// commit writes synchronously, so the code is stored before the splash screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("code", code).commit();
	}

	/**
	 * Fills a field, clicks the button and returns what Host.next gives for the screen; the tests
	 * expect null when no activity was started.
	 */
	private static Activity type(Activity screen, int field, String text, int button) throws Exception {
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
		Host.settle();
		return Host.next(screen);
	}

	@Test
	public void splashWithStoredCodeLogsInAndOpensMain() throws Exception {
		storeCode("ROW");
		SplashScreen splash = Host.start(SplashScreen.class, null);
		Host.settle();
		Activity next = Host.next(splash);
		assertTrue(next instanceof Main);
		assertEquals("ROW", ((RalnovioApplication) next.getApplication()).getFavoriteByCode("ROW").getCode());
	}

	@Test
	public void splashWithoutConnectionOffersRetry() throws Exception {
		storeCode("ROW");
		// With the portal down and the app functions property pointed elsewhere, the splash's
		// request fails, and the retry dialog must appear without any activity being started.
		Host.killPortal();
		System.setProperty("ralnovio.appfunctions", "http://127.0.0.1:9/");
		SplashScreen splash = Host.start(SplashScreen.class, null);
		Host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// The portal is started again before retry is pressed, so the second attempt succeeds and
		// reaches Main.
		Host.startPortal(data);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(Host.next(splash) instanceof Main);
	}

	@Test
	public void splashWithUnknownCodeShowsAnswerAndGoesToCodeScreen() throws Exception {
		storeCode("NOPE");
		SplashScreen splash = Host.start(SplashScreen.class, null);
		Host.settle();
		// An unknown stored code both shows the answer as a toast and falls back to the code entry
		// screen.
		assertEquals("unknown code: NOPE", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.next(splash) instanceof Search);
	}

	@Test
	public void searchRefusesEmptyShowsErrorAndOpensMain() throws Exception {
		Search search = Host.start(Search.class, null);
		// A blank code, here a single space, must be refused with a field error and start nothing.
		assertNull(type(search, R.id.search_input, " ", R.id.search_button));
		assertNotNull(((EditText) search.findViewById(R.id.search_input)).getError());

		assertNull(type(search, R.id.search_input, "NOPE", R.id.search_button));
		assertEquals("unknown code: NOPE", ShadowToast.getTextOfLatestToast());
		// The button is usable again after a refused code, so the user can try once more.
		assertTrue(search.findViewById(R.id.search_button).isEnabled());

		assertTrue(type(search, R.id.search_input, "SAIL", R.id.search_button) instanceof Main);
		// A successful search stores the chosen code under "code", the key that storeCode writes.
		assertEquals("SAIL", search.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
	}

	@Test
	public void extendedSearchSuggestsByNameAndLogsIntoThePick() throws Exception {
		ExtendedSearch search = Host.start(ExtendedSearch.class, null);
		((EditText) search.findViewById(R.id.search_input)).setText("sail");
		Host.settle();
		ListView suggestions = (ListView) search.findViewById(R.id.suggestions);
		assertEquals(1, suggestions.getAdapter().getCount());
		assertEquals("Sailing Club", suggestions.getAdapter().getItem(0));

		suggestions.performItemClick(null, 0, 0);
		Host.settle();
		assertTrue(Host.next(search) instanceof Main);
		assertEquals("SAIL", search.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("code", null));
	}

	@Test
	public void loginRefusesWrongAccountThenKeepsCookieAndGoesToCodeScreen() throws Exception {
		Login login = Host.start(Login.class, null);
		((EditText) login.findViewById(R.id.login_username)).setText("ann");
		// An empty password is refused with an error on the password field and nothing is started.
		assertNull(type(login, R.id.login_password, "", R.id.login_button));
		assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());

		assertNull(type(login, R.id.login_password, "wrong", R.id.login_button));
		assertEquals(login.getString(R.string.login_wrong), ShadowToast.getTextOfLatestToast());

		Activity next = type(login, R.id.login_password, "secret", R.id.login_button);
		assertTrue(next instanceof Search);
		// After the right password the next screen is the code search, and the application holds a
		// session cookie header.
		assertTrue(((RalnovioApplication) login.getApplication()).getCookieHeader().startsWith("session="));
	}
}
