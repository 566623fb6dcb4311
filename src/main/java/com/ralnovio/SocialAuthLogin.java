/*
 * Runs a three-step upload. SocialSignIn.signIn comes first; on success a system picker for any
 * image type opens. onActivityResult then reads the picked content and sends it Base64-encoded
 * through HttpRequestServiceHelper.postPicture, with the sub-app code, the timeline page id and
 * the signed-in user. The screen is a single centred status text updated at each step. It finishes
 * on a sign-in error, when nothing is picked, on an unreadable picture, and when the post's answer
 * comes back either way.
 */
package com.ralnovio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestService;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.stub.SocialSignIn;

import fresh.mavie.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Uploads a picture to a picture timeline (PictureTimeline's upload button): signs the user in,
 * lets them pick a picture and posts it as theirs. Extras: "code" of the sub-app and "pageid" of
 * the timeline.
 */
public class SocialAuthLogin extends HttpActivity {

	/**
	 * Request code for the picker, checked in onActivityResult so other results are ignored.
	 */
	private static final int PICK_PICTURE = 1;

	private TextView mStatus;
	/**
	 * Name given back by the sign-in. It is saved across recreation because the picker's result
	 * can arrive in a new instance.
	 */
	private String mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatus = new TextView(this);
		mStatus.setGravity(Gravity.CENTER);
		mStatus.setText(R.string.social_signing_in);
		setContentView(mStatus);

		// Signed in already when recreated: the picker was started then.
		if (savedInstanceState != null) {
			mUser = savedInstanceState.getString("user");
			return;
		}
		SocialSignIn.signIn(this, new SocialSignIn.Listener() {
			@Override
			public void onSignedIn(String user) {
				mUser = user;
				mStatus.setText(getString(R.string.social_signed_in, user));
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(Intent.createChooser(pick, getString(R.string.social_pick_title)), PICK_PICTURE);
			}

			@Override
			public void onError(String message) {
				Toast.makeText(SocialAuthLogin.this, message, Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("user", mUser);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Posts the picked picture's bytes (Base64); nothing picked closes the screen, and so does a
	 * picture that can't be read, with a word to the user.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PICTURE) {
			return;
		}
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			byte[] picture;
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				if (in == null) {
					// A null stream takes the same error path as a failed read.
					throw new IOException("no stream for " + data.getData());
				}
				// The whole picture is held in memory, and readAll closes the stream before
				// encoding.
				picture = HttpRequestService.readAll(in);
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.social_upload_error), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mStatus.setText(R.string.social_uploading);
			// NO_WRAP gives Base64 without line breaks; a missing pageid extra is sent as 0.
			HttpRequestServiceHelper.postPicture((RalnovioApplication) getApplication(), getIntent().getStringExtra("code"),
					getIntent().getIntExtra("pageid", 0), Base64.encodeToString(picture, Base64.NO_WRAP), "", mUser);
		} else {
			finish();
		}
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		// Only the post's answer closes the screen; answers to other actions are ignored.
		if (requestAction.equals("ACTION_POST_PICTURE")) {
			Toast.makeText(this, getString(R.string.social_upload_done), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent addIntent) {
		if (requestAction.equals("ACTION_POST_PICTURE")) {
			Toast.makeText(this, getString(statusCode == 0 ? R.string.no_connection_message : R.string.social_upload_error), Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
