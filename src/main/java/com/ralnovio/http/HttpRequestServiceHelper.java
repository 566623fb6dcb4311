/*
 * Builds service intents for each kind of request and starts them, keeping a pending count per
 * action and per page id in private shared preferences. Every public request method passes through
 * newRequest, which packs the action, code, page id and a Bundle of string parameters. It then
 * passes through startRequest, which raises both counts before starting the service. markPending
 * alone changes the counts, and the isRequesting methods only read them. The counts stay raised
 * until code in this package calls markPending with -1.
 */
package com.ralnovio.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnovio.RalnovioApplication;

import java.util.ArrayList;

/**
 * Starts the requests of the request service. Each request is marked as pending, by its action and
 * by its page id, in the "HttpRequestServicePreferences" until the service has answered it.
 */
public class HttpRequestServiceHelper {

	/**
	 * The keys inside this file are "action_" plus an action name and "pageid_" plus a page id,
	 * each mapped to a count.
	 */
	public static final String PREFERENCES = "HttpRequestServicePreferences";
	/**
	 * These are the intent extra names under which newRequest stores the request; markPending
	 * reads the action and page id back from them.
	 */
	public static final String EXTRA_ACTION = "requestAction";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_PAGEID = "pageid";
	public static final String EXTRA_PARAMS = "params";

	private HttpRequestServiceHelper() {
	}

	/**
	 * True while at least one started request with this action has not been lowered back, whatever
	 * page it was for.
	 */
	public static boolean isRequestingAction(Context context, String requestAction) {
		return getPreferences(context).getInt("action_" + requestAction, 0) > 0;
	}

	/**
	 * All actions started for the same page id add to one count, so two requests for page 5 give a
	 * count of 2, and this stays true until both are lowered.
	 */
	public static boolean isRequestingForPageId(Context context, int pageId) {
		return getPreferences(context).getInt("pageid_" + pageId, 0) > 0;
	}

	public static void logintoSubapp(RalnovioApplication app, String code, boolean fromSearch, int pageId) {
		Intent intent = newRequest(app, "ACTION_LOGINTO_SUBAPP", code, pageId);
		// fromSearch is a top-level extra, outside the params Bundle.
		intent.putExtra("fromSearch", fromSearch);
		startRequest(app, intent);
	}

	public static void login(RalnovioApplication app, String username, String password) {
		// Requests without a page use page id 0, so login, suggestions and device registration all
		// share the "pageid_0" count.
		startRequest(app, newRequest(app, "ACTION_LOGIN", null, 0, "username", username, "password", password));
	}

	public static void getSuggestions(RalnovioApplication app, String query) {
		startRequest(app, newRequest(app, "ACTION_GET_SUGGESTIONS", null, 0, "q", query));
	}

	public static void getByRequestAction(RalnovioApplication app, String code, int pageId, String requestAction) {
		startRequest(app, newRequest(app, requestAction, code, pageId));
	}

	public static void getTeamInfo(RalnovioApplication app, String code, int pageId, int teamId) {
		startRequest(app, newRequest(app, "ACTION_GET_TEAM_INFO", code, pageId, "teamid", String.valueOf(teamId)));
	}

	public static void getMessages(RalnovioApplication app, String code, int pageId, int categoryId) {
		startRequest(app, newRequest(app, "ACTION_GET_MESSAGES", code, pageId, "categoryid", String.valueOf(categoryId)));
	}

	public static void getMessage(RalnovioApplication app, String code, int pageId, int messageId) {
		startRequest(app, newRequest(app, "ACTION_GET_MESSAGE", code, pageId, "messageid", String.valueOf(messageId)));
	}

	public static void getFacebookAlbumPhotos(RalnovioApplication app, String code, int pageId, String albumId) {
		Intent intent = newRequest(app, "ACTION_GET_ALBUM_PHOTOS", code, pageId, "type", "facebook", "albumid", albumId);
		// albumId goes into the params Bundle as "albumid" and also into a top-level "albumId"
		// extra, so the intent carries it twice under names that differ in case.
		intent.putExtra("albumId", albumId);
		startRequest(app, intent);
	}

	public static void getPicasaAlbumPhotos(RalnovioApplication app, String code, int pageId, String username, String albumId) {
		Intent intent = newRequest(app, "ACTION_GET_ALBUM_PHOTOS", code, pageId, "type", "picasa", "albumid", albumId, "username", username);
		intent.putExtra("albumId", albumId);
		startRequest(app, intent);
	}

	public static void getYoutubeVideosByChannel(RalnovioApplication app, String code, int pageId, String user, int groupId) {
		startVideoRequest(app, newRequest(app, "ACTION_GET_YOUTUBE_VIDEOS", code, pageId, "user", user), groupId);
	}

	public static void getYoutubeVideosByPlaylist(RalnovioApplication app, String code, int pageId, String listId, int groupId) {
		startVideoRequest(app, newRequest(app, "ACTION_GET_YOUTUBE_VIDEOS", code, pageId, "listid", listId), groupId);
	}

	public static void getYoutubeVideosByIds(RalnovioApplication app, String code, int pageId, ArrayList<String> ids, int groupId) {
		// The ids are sent as one comma-joined string, e.g. [a, b, c] becomes "a,b,c"; an empty
		// list gives an empty value.
		startVideoRequest(app, newRequest(app, "ACTION_GET_YOUTUBE_VIDEOS", code, pageId, "ids", TextUtils.join(",", ids)), groupId);
	}

	private static void startVideoRequest(RalnovioApplication app, Intent intent, int groupId) {
		intent.putExtra("groupId", groupId);
		startRequest(app, intent);
	}

	public static void getLatLonByAddress(RalnovioApplication app, String code, int pageId, String street, String city) {
		startRequest(app, newRequest(app, "ACTION_GET_LATLON", code, pageId, "street", street, "city", city));
	}

	public static void postReservation(RalnovioApplication app, String code, int pageId, String date, String time,
			String persons, String phone, String email) {
		startRequest(app, newRequest(app, "ACTION_POST_RESERVATION", code, pageId, "date", date, "time", time,
				"persons", persons, "phone", phone, "email", email));
	}

	public static void postPollAnswer(RalnovioApplication app, String code, int pageId, int pollId, String answer) {
		startRequest(app, newRequest(app, "ACTION_POST_POLL_ANSWER", code, pageId, "pollid", String.valueOf(pollId), "answer", answer));
	}

	public static void postPicture(RalnovioApplication app, String code, int pageId, String image, String description, String user) {
		startRequest(app, newRequest(app, "ACTION_POST_PICTURE", code, pageId, "image", image, "description", description, "user", user));
	}

	public static void registerDevice(RalnovioApplication app, String code, String regId) {
		startRequest(app, newRequest(app, "ACTION_REGISTER_DEVICE", code, 0, "regid", regId));
	}

	/**
	 * Names and values alternate in nameValues.
	 */
	private static Intent newRequest(Context context, String requestAction, String code, int pageId, String... nameValues) {
		Bundle params = new Bundle();
		// Pairs are read two at a time; with an odd count the last name has no value and is
		// dropped, e.g. three strings give one parameter.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.putString(nameValues[i], nameValues[i + 1]);
		}
		Intent intent = new Intent(context, HttpRequestService.class);
		intent.putExtra(EXTRA_ACTION, requestAction);
		intent.putExtra(EXTRA_CODE, code);
		intent.putExtra(EXTRA_PAGEID, pageId);
		intent.putExtra(EXTRA_PARAMS, params);
		return intent;
	}

	private static void startRequest(Context context, Intent intent) {
		// The count is raised before startService, so an isRequesting check made right after this
		// call already sees the request as pending.
		markPending(context, intent, 1);
		context.startService(intent);
	}

	/**
	 * Raises (by 1) or lowers (by -1) the pending count of the request's action and page id.
	 */
	static synchronized void markPending(Context context, Intent intent, int change) {
		// static synchronized locks the class, so two changes in this process cannot both read the
		// same old count and lose an update.
		SharedPreferences prefs = getPreferences(context);
		String actionKey = "action_" + intent.getStringExtra(EXTRA_ACTION);
		String pageKey = "pageid_" + intent.getIntExtra(EXTRA_PAGEID, 0);
		// Both counts move together and are clamped at 0; e.g. "action_ACTION_LOGIN" at 1 goes to
		// 0 on -1, and a further -1 keeps it at 0. commit writes synchronously before the method
		// returns.
		prefs.edit().putInt(actionKey, Math.max(0, prefs.getInt(actionKey, 0) + change))
				.putInt(pageKey, Math.max(0, prefs.getInt(pageKey, 0) + change)).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
