/*
 * Sends pushes to the app as GCM broadcasts and checks what follows: a dialog when the pushed
 * sub-app is shown in front, a notification otherwise whose intent opens Main on that message, and
 * a dropped push when notifications are off, the code is missing, the code is not a favourite or
 * the id was seen before. Two sub-apps, P and Q, serve the same two messages under different
 * names. Each push is a broadcast, an idle for the receiver, and a settle for the service it
 * starts; registration runs the GCM library's service by hand to inspect the request it queues.
 */
package com.ralnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.pages.Message;

import fresh.mavie.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pushes as the GCM host sends them: a RECEIVE broadcast to the app's GCM receiver. The service
 * keeps the last id in a static field, so each push here has an id of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static final String CLUB = "{\"name\": \"Padel Club\", \"style\": \"standard\", \"pages\": [{\"pageid\": 1, \"type\": \"News\", \"title\": \"News\", \"content\": {\"items\": []}}],"
			+ " \"categories\": [{\"id\": 1, \"title\": \"Club\"}],"
			+ " \"messages\": [{\"id\": 201, \"categoryid\": 1, \"title\": \"Match moved\", \"content\": \"To Sunday\", \"date\": \"2024-05-01 12:00:00\"},"
			+ " {\"id\": 202, \"categoryid\": 1, \"title\": \"Bar open\", \"content\": \"From six\", \"date\": \"2024-05-02 12:00:00\"}]}";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Q's definition is P's with the name changed, so its club is "Squash Club".
		Host.startPortal(Host.dataDir("subapps/P.json", CLUB, "subapps/Q.json", CLUB.replace("Padel", "Squash")));
	}

	@After
	public void tearDown() {
		Host.stopPortal();
	}

	static void login(String code) throws Exception {
		// A login also makes the code a favourite; a code never logged in counts as "not a
		// favourite" below.
		HttpRequestServiceHelper.logintoSubapp(MessagesTest.app(), code, true, 0);
		Host.settle();
	}

	/**
	 * Extras are read in pairs as in Host.dataDir; a last key without a value is skipped.
	 */
	static void gcm(String action, String... extras) {
		Intent intent = new Intent(action);
		intent.addCategory("apprentice.sterkvo");
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		MessagesTest.app().sendBroadcast(intent);
		// Runs the receiver; the service it starts stays queued until the caller settles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void push(String code, String id, String title) throws Exception {
		// A null code sends the push without any "code" extra.
		if (code == null) {
			gcm("com.google.android.c2dm.intent.RECEIVE", "message", title, "content", "Details", "id", id);
		} else {
			gcm("com.google.android.c2dm.intent.RECEIVE", "code", code, "message", title, "content", "Details", "id", id);
		}
		Host.settle();
	}

	static int count(String code) {
		// Reads the stored favourite's count; a code that is not a favourite has none, and this
		// throws NullPointerException.
		return MessagesTest.app().getFavoriteByCode(code).getNumMessages();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) MessagesTest.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void inFrontTheAppShowsThePushAndNoNotificationFollows() throws Exception {
		Main main = Host.openMain("P");
		assertTrue(RalnovioGCMIntentService.getRegistrationId(main).startsWith("standin-"));
		assertEquals("0", MessagesTest.badge(main));
		push("P", "301", "Court booked");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The title joins the sub-app's name and the pushed message with a colon.
		assertEquals("Padel Club: Court booked", shadowOf(dialog).getTitle().toString());
		assertEquals("Details", shadowOf(dialog).getMessage().toString());
		assertEquals(0, notifications().size());
		// The push raises P's count from 0 to 1, and the badge shown follows it.
		assertEquals(1, count("P"));
		assertEquals("1", MessagesTest.badge(main));
	}

	@Test
	public void elseANotificationOpensMainOnTheMessage() throws Exception {
		// for a favourite other than the sub-app shown now
		login("Q");
		login("P");
		push("Q", "201", "Match moved");
		assertEquals(1, count("Q"));
		assertEquals(1, notifications().size());
		// The notification's id is the pushed id, 201.
		Notification notification = notifications().getNotification(201);
		assertEquals("Squash Club: Match moved", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Details", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's pending intent names Main; starting Main with it opens the message
		// directly.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		Main main = Host.start(Main.class, open);
		Host.settle();
		String html = shownMessage(main);
		assertTrue(html, html.contains("Match moved") && html.contains("To Sunday"));
		// Opening from the notification marks 201 read for Q.
		assertEquals(Arrays.asList(201), MessagesTest.app().readMessageIdsRead("Q"));
		main.onBackPressed();
		// Reading the one pushed message leaves no unread count, so the badge is 0.
		assertEquals("0", MessagesTest.badge(main));
	}

	static String shownMessage(Main main) {
		// The top fragment of the tab area; anything other than a Message throws
		// ClassCastException here.
		Message message = (Message) main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		return shadowOf((WebView) ((ViewGroup) message.getView().findViewById(R.id.webviewholder)).getChildAt(0))
				.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void inTheBackgroundEachNotificationOpensItsOwnMessage() throws Exception {
		login("Q");
		Main main = Host.openMain("P");
		ActivityController<Main> background = (ActivityController<Main>) Host.controller(main);
		// Paused and stopped, Main is in the background, so even P's push, the code shown, becomes
		// a notification.
		background.pause().stop();
		push("Q", "201", "Match moved");
		push("P", "202", "Bar open");
		assertEquals(2, notifications().size());
		// Restart, newIntent and resume act like tapping notification 202 while Main is stopped;
		// the same Main instance shows the message.
		background.restart().newIntent(shadowOf(notifications().getNotification(202).contentIntent).getSavedIntent()).resume();
		Host.settle();
		assertTrue(shownMessage(main).contains("From six"));
		main.onBackPressed();
		assertEquals("0", MessagesTest.badge(main));
		// A second background cycle with notification 201 shows Q's message in the same Main.
		background.pause().stop().restart().newIntent(shadowOf(notifications().getNotification(201).contentIntent).getSavedIntent()).resume();
		Host.settle();
		assertTrue(shownMessage(main).contains("To Sunday"));
		assertEquals(Arrays.asList(201), MessagesTest.app().readMessageIdsRead("Q"));
	}

	@Test
	public void pushesAreDroppedForEachReason() throws Exception {
		login("P");
		// Each of the three pushes is dropped for one reason: notifications off, no code, and Q
		// never logged in.
		RalnovioGCMIntentService.setNotificationsActive(MessagesTest.app(), false);
		push("P", "401", "Off");
		RalnovioGCMIntentService.setNotificationsActive(MessagesTest.app(), true);
		push(null, "402", "No code");
		push("Q", "403", "Not a favourite");
		assertEquals(0, count("P"));
		assertEquals(0, notifications().size());

		push("P", "404", "Once");
		assertEquals(1, count("P"));
		assertEquals(1, notifications().size());
		((NotificationManager) MessagesTest.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push("P", "404", "Once");
		assertEquals(1, count("P"));
		assertEquals(0, notifications().size());
	}

	@Test
	public void registrationKeepsTheIdAndRegistersTheDevice() throws Exception {
		login("P");
		// The REGISTRATION broadcast queues the GCM library's own service.
		gcm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
		Intent gcmService = shadowOf(MessagesTest.app()).getNextStartedService();
		assertEquals("apprentice.sterkvo.GCMIntentService", gcmService.getComponent().getClassName());
		apprentice.sterkvo.GCMIntentService service = Robolectric.buildService(apprentice.sterkvo.GCMIntentService.class, gcmService).create().get();
		// Called by hand rather than through settle, so the request it queues can be inspected
		// before it runs.
		java.lang.reflect.Method handle = com.google.android.gcm.GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, gcmService);
		assertEquals("reg-42", RalnovioGCMIntentService.getRegistrationId(MessagesTest.app()));

		// peek leaves the request queued for the settle below.
		Intent request = shadowOf(MessagesTest.app()).peekNextStartedService();
		assertEquals("ACTION_REGISTER_DEVICE", request.getStringExtra(HttpRequestServiceHelper.EXTRA_ACTION));
		assertEquals("P", request.getStringExtra(HttpRequestServiceHelper.EXTRA_CODE));
		Bundle params = request.getBundleExtra(HttpRequestServiceHelper.EXTRA_PARAMS);
		assertEquals("reg-42", params.getString("regid"));
		Host.settle();
		// Once settle has run the request, no register action is still in progress.
		assertTrue(!HttpRequestServiceHelper.isRequestingAction(MessagesTest.app(), "ACTION_REGISTER_DEVICE"));
	}
}
