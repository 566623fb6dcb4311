/*
 * Code entry screen. search trims the input and refuses an empty one, and loginto starts
 * ACTION_LOGINTO_SUBAPP through the request service. Success opens Main with
 * FLAG_ACTIVITY_CLEAR_TOP, so a Main already in the task comes back with the screens above it
 * closed, and this screen finishes. Any error re-enables the button and shows a toast.
 * ExtendedSearch reuses mRalnovioApp, mInput and loginto.
 */
package com.ralnovio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * The code screen: logs into the sub-app whose code is entered and opens Main.
 */
public class Search extends HttpActivity {

	protected RalnovioApplication mRalnovioApp;
	protected EditText mInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mRalnovioApp = (RalnovioApplication) getApplication();
		findViewById(R.id.search_background).setBackgroundResource(mRalnovioApp.getCommonImage("background_splashscreen"));
		((ImageView) findViewById(R.id.logo)).setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
		mInput = (EditText) findViewById(R.id.search_input);
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	/**
	 * Logs into the entered code; an empty field is refused.
	 */
	protected void search() {
		String code = mInput.getText().toString().trim();
		if (code.length() == 0) {
			mInput.setError(getString(R.string.search_empty));
			return;
		}
		loginto(code);
	}

	protected void loginto(String code) {
		// A sub-app login already in flight is not repeated. The button stays disabled until an
		// error answer enables it again, and success closes the screen.
		if (!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")) {
			findViewById(R.id.search_button).setEnabled(false);
			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, code, true, 0);
		}
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			Intent intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		// Every error answer re-enables the button, whatever its action, including answers to
		// suggestion requests from ExtendedSearch.
		findViewById(R.id.search_button).setEnabled(true);
		showError(statusCode, strResponse);
	}

	/**
	 * Shows the portal's error text as the splash screen does (search_error when it is empty), or
	 * the no-connection message for status 0.
	 */
	protected void showError(int statusCode, String strResponse) {
		String message = getString(R.string.no_connection_message);
		if (statusCode != 0) {
			// Example: status 404 with the body "unknown code" shows that text, 500 with an empty
			// body shows search_error, and 0 shows no_connection_message.
			message = strResponse != null && strResponse.length() > 0 ? strResponse : getString(R.string.search_error);
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
