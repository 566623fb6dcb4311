/*
 * Callbacks for a finished request, split into success and error, each given the action name and
 * the raw and parsed body.
 */
package com.ralnovio.http;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Receives the answers of the request service. The intent is the answer's broadcast, which carries
 * the extras of the request that asked.
 */
public interface HttpResponseHandler {

	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent startingIntent);

	/**
	 * Unlike success, the error callback also receives the status code of the answer.
	 */
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse,
			JSONObject jsonResponse, Intent startingIntent);
}
