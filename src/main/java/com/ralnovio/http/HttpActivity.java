/*
 * Base for screens that wait on HttpRequestService. Between onResume and onPause a local receiver
 * takes each answer broadcast, parses its text as JSON where it can, and passes it by status to
 * one of the two abstract callbacks. Answers that arrive while the screen is paused are not
 * delivered to it.
 */
package com.ralnovio.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnovio.GlobalActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the screens that ask the request service: while resumed it hands each answer to
 * onHttpResponseSuccess (a 2xx status) or onHttpResponseError.
 */
public abstract class HttpActivity extends GlobalActivity {

	private final BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every resumed HttpActivity gets every answer, so subclasses check requestAction for
			// the ones they asked for.
			String requestAction = intent.getStringExtra(HttpRequestServiceHelper.EXTRA_ACTION);
			int statusCode = intent.getIntExtra(HttpRequestService.EXTRA_STATUS_CODE, 0);
			String strResponse = intent.getStringExtra(HttpRequestService.EXTRA_RESPONSE);
			JSONObject jsonResponse = null;
			try {
				// Text that isn't a JSON object, such as an empty body, leaves jsonResponse null.
				jsonResponse = new JSONObject(strResponse);
			} catch (JSONException e) {
				// not JSON: the handlers get null
			}
			// Example: 200 and 204 go to success; 0 for an unreachable portal, 304 and 404 go to
			// error.
			if (statusCode / 100 == 2) {
				onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			} else {
				onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver,
				new IntentFilter(HttpRequestService.BROADCAST_RESPONSE));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
		super.onPause();
	}

	protected abstract void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent addIntent);

	protected abstract void onHttpResponseError(String requestAction, int statusCode, String strResponse,
			JSONObject jsonResponse, Intent addIntent);
}
