/*
 * Account login screen. After checking that both fields are filled, it asks the request service
 * for ACTION_LOGIN and waits for the answer through HttpActivity. A successful answer opens
 * ExtendedSearch or Search, chosen by the extended_search resource flag, passes on whether the
 * splash screen started this screen, and closes it. Errors are shown as a toast.
 */
package com.ralnovio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * Logs into the portal with an account (the portal's cookie is kept by the request service), then
 * goes on to the code screen.
 */
public class Login extends HttpActivity {

	private EditText mUsername;
	private EditText mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		RalnovioApplication app = (RalnovioApplication) getApplication();
		findViewById(R.id.search_background).setBackgroundResource(app.getCommonImage("background_splashscreen"));
		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String username = mUsername.getText().toString().trim();
		// The user name is trimmed but the password is sent as typed, so spaces in a password
		// count and a password of only spaces passes this check.
		if (username.length() == 0) {
			mUsername.setError(getString(R.string.login_empty));
		} else if (mPassword.getText().length() == 0) {
			mPassword.setError(getString(R.string.login_empty));
		} else if (!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGIN")) {
			HttpRequestServiceHelper.login((RalnovioApplication) getApplication(), username, mPassword.getText().toString());
		}
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		if (requestAction.equals("ACTION_LOGIN")) {
			Intent i = new Intent(this, getResources().getBoolean(R.bool.extended_search) ? ExtendedSearch.class : Search.class);
			i.putExtra("startedAfterSplashscreen", getIntent().getBooleanExtra("startedAfterSplashscreen", false));
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		// Status 0 means the portal could not be reached and 401 a rejected account; any other
		// status gets the generic search error.
		String message = getString(statusCode == 0 ? R.string.no_connection_message
				: statusCode == 401 ? R.string.login_wrong : R.string.search_error);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
