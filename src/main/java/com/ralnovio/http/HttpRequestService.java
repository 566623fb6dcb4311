/*
 * Background worker for all portal calls. IntentService runs the queued intents one after another
 * on its worker thread. Each intent becomes one HTTP request built from its action, code, page id
 * and params, sent as a GET or a form POST with the stored cookie. The status and body are read,
 * and a new session cookie replaces the stored one. keepAnswer stores successful sub-app logins
 * and poll answers before the answer is broadcast locally to HttpActivity screens.
 */
package com.ralnovio.http;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnovio.Constants;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.models.FavoritesItem;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the requests that HttpRequestServiceHelper starts, one at a time, and broadcasts each
 * answer (BROADCAST_RESPONSE) with the request's extras, its status ("statusCode", 0 when the
 * portal can't be reached) and its text ("strResponse").
 */
public class HttpRequestService extends IntentService {

	public static final String BROADCAST_RESPONSE = "com.ralnovio.http.RESPONSE";
	public static final String EXTRA_STATUS_CODE = "statusCode";
	public static final String EXTRA_RESPONSE = "strResponse";

	public HttpRequestService() {
		super("HttpRequestService");
	}

	/**
	 * The portal base: the system property "ralnovio.appfunctions" where it is set, else
	 * Constants.appfunctions.
	 */
	public static String getBaseUrl() {
		return System.getProperty("ralnovio.appfunctions", Constants.appfunctions);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		RalnovioApplication app = (RalnovioApplication) getApplication();
		String requestAction = intent.getStringExtra(HttpRequestServiceHelper.EXTRA_ACTION);
		// Stays 0 when connecting or reading fails, which receivers treat as no connection.
		int statusCode = 0;
		String strResponse = "";
		try {
			HttpURLConnection connection = openConnection(app, intent, requestAction);
			statusCode = connection.getResponseCode();
			// From 400 up the body comes from the error stream, which may be null and then gives
			// an empty text.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			strResponse = in == null ? "" : new String(readAll(in), "UTF-8");
			String cookie = connection.getHeaderField("Set-Cookie");
			if (cookie != null) {
				// Only the name=value part before the first ';' is kept; for example "sid=abc;
				// Path=/" stores "sid=abc".
				app.setCookieHeader(cookie.split(";")[0]);
			}
			connection.disconnect();
		} catch (IOException e) {
			Log.w("HttpRequestService", requestAction + ": " + e);
			statusCode = 0;
		}

		// Only 2xx answers are stored, and before the broadcast, so a screen reacting to a login
		// answer finds the new definition file already written.
		if (statusCode / 100 == 2) {
			keepAnswer(app, intent, requestAction, strResponse);
		}

		// Runs on success and failure alike, before the answer is sent.
		HttpRequestServiceHelper.markPending(this, intent, -1);
		Intent answer = new Intent(BROADCAST_RESPONSE);
		// The answer carries all the request's extras, including action and page id, which
		// receivers use to route it.
		answer.putExtras(intent);
		answer.putExtra(EXTRA_STATUS_CODE, statusCode);
		answer.putExtra(EXTRA_RESPONSE, strResponse);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private HttpURLConnection openConnection(RalnovioApplication app, Intent intent, String requestAction) throws IOException {
		// Example: ACTION_GET_SUGGESTIONS with code "ab", no page id and a param q of "x y" gives
		// action=ACTION_GET_SUGGESTIONS&code=ab&pageid=0&q=x+y.
		StringBuilder query = new StringBuilder("action=").append(encode(requestAction));
		String code = intent.getStringExtra(HttpRequestServiceHelper.EXTRA_CODE);
		if (code != null) {
			query.append("&code=").append(encode(code));
		}
		query.append("&pageid=").append(intent.getIntExtra(HttpRequestServiceHelper.EXTRA_PAGEID, 0));
		Bundle params = intent.getBundleExtra(HttpRequestServiceHelper.EXTRA_PARAMS);
		if (params != null) {
			for (String name : params.keySet()) {
				// Params are read with getString, so only string values are sent; a null value
				// goes out empty.
				query.append('&').append(encode(name)).append('=').append(encode(params.getString(name)));
			}
		}

		// Posts, the login and the device registration go as a form body to the bare base URL;
		// every other action is a GET with the query in the URL.
		boolean post = requestAction.startsWith("ACTION_POST_") || requestAction.equals("ACTION_LOGIN")
				|| requestAction.equals("ACTION_REGISTER_DEVICE");
		URL url = new URL(post ? getBaseUrl() : getBaseUrl() + "?" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// The cookie from an earlier answer is sent on every request, which keeps the portal
		// session.
		if (app.getCookieHeader() != null) {
			connection.setRequestProperty("Cookie", app.getCookieHeader());
		}
		if (post) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		return connection;
	}

	/**
	 * What a successful answer leaves behind: a sub-app login its code, definition, favourite, logo,
	 * style and colours; a poll answer the poll's id under "poll"+pageid.
	 */
	private void keepAnswer(RalnovioApplication app, Intent intent, String requestAction, String strResponse) {
		try {
			if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
				JSONObject subapp = new JSONObject(strResponse);
				String code = subapp.getString("code");
				// The whole login answer is stored as the definition file that Main reads in
				// readDefinition.
				writeFile(Constants.data, strResponse.getBytes("UTF-8"));
				getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit().putString("code", code)
						.putString("style", subapp.optString("style")).commit();
				app.setStyle(subapp.optString("style"));
				if (subapp.has("colors")) {
					app.setCustomColors(subapp.getJSONObject("colors"));
				}
				ArrayList<FavoritesItem> favorites = app.readFavorites();
				// Added only when the favourites could be read and hold no item with this code, so
				// repeated logins don't duplicate it.
				if (favorites != null && app.getFavoriteByCode(code) == null) {
					favorites.add(new FavoritesItem(code, subapp.optString("name"), 0));
					app.writeFavorites(favorites);
				}
				// Called before any download, so when the answer has no logo or the download isn't
				// 200, no logo file is written for this code.
				app.removeLogo(code);
				if (subapp.optString("logo").length() > 0) {
					HttpURLConnection logo = (HttpURLConnection) new URL(subapp.getString("logo")).openConnection();
					logo.setRequestProperty("Cookie", app.getCookieHeader());
					if (logo.getResponseCode() == HttpURLConnection.HTTP_OK) {
						writeFile(code + "_" + Constants.logo, readAll(logo.getInputStream()));
					}
				}
			} else if (requestAction.equals("ACTION_POST_POLL_ANSWER")) {
				// Keyed by page id; for example pageid 5 stores the pollid param under "poll5".
				getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit()
						.putString("poll" + intent.getIntExtra(HttpRequestServiceHelper.EXTRA_PAGEID, 0),
								intent.getBundleExtra(HttpRequestServiceHelper.EXTRA_PARAMS).getString("pollid")).commit();
			}
		} catch (JSONException e) {
			// Failures here are only logged, and the answer is still broadcast as a success.
			Log.w("HttpRequestService", requestAction + ": " + e);
		} catch (IOException e) {
			Log.w("HttpRequestService", requestAction + ": " + e);
		}
	}

	private void writeFile(String fileName, byte[] data) throws IOException {
		FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
		out.write(data);
		out.close();
	}

	/**
	 * The whole stream, which is then closed.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads 8192 bytes at a time until read returns -1.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
