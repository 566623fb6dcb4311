/*
 * Shared base of the app's screens that takes push messages while a screen is resumed. The
 * receiver is registered in onResume and removed in onPause. It shows the message in a dialog
 * through onGcmMessage, which subclasses override to add work, then sets the broadcast's result to
 * cancelled. styleHeader paints the header, background, back button and logo from the
 * application's current style.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import fresh.mavie.R;

/**
 * Base of the app's screens: while one is in front it shows an incoming push message itself and
 * cancels the push broadcast, so no notification follows.
 */
public class GlobalActivity extends FragmentActivity {

	private final BroadcastReceiver mGcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onGcmMessage(intent);
			// The result code is set after the dialog is shown, and only a broadcast sent as
			// ordered passes it back to its sender.
			setResultCode(Activity.RESULT_CANCELED);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(RalnovioGCMIntentService.BROADCAST_GCM_MESSAGE);
		// On API 33 and up the receiver is registered as not exported, so broadcasts from other
		// apps don't reach it. Older versions have no such flag.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mGcmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGcmReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so only the screen in front shows messages;
		// each resume registers the receiver afresh.
		unregisterReceiver(mGcmReceiver);
		super.onPause();
	}

	/**
	 * The header and background of the current style, as MediaPager sets them: the sub-app's logo
	 * (else the style's standard logo), the back image, and the settings view, which has no job,
	 * hidden.
	 */
	protected void styleHeader(RalnovioApplication app, String subAppCode) {
		if (app.getBool("has_header_background_image")) {
			findViewById(R.id.header_background).setBackgroundResource(app.getDrawableImage("header_background"));
		} else {
			findViewById(R.id.header_background).setBackgroundColor(app.getColor("header_background_color"));
		}
		if (app.getBool("has_background_image")) {
			findViewById(R.id.content_container).setBackgroundResource(app.getDrawableImage("background"));
		} else {
			findViewById(R.id.content_container).setBackgroundColor(app.getColor("background_color"));
		}
		((ImageView) findViewById(R.id.back)).setImageResource(app.getDrawableImage("back"));
		findViewById(R.id.settings).setVisibility(View.GONE);
		Bitmap logo = app.getLogo(this, subAppCode);
		if (logo != null) {
			((ImageView) findViewById(R.id.logo)).setImageBitmap(logo);
		} else {
			((ImageView) findViewById(R.id.logo)).setImageResource(app.getDrawableImage("standard_logo"));
		}
	}

	/**
	 * Shows the pushed message: the sub-app and message title, and its content.
	 */
	protected void onGcmMessage(Intent intent) {
		// The close button has no listener of its own, so it only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(intent.getStringExtra(RalnovioGCMIntentService.GCM_SUBAPP_TITLE) + ": "
						+ intent.getStringExtra(RalnovioGCMIntentService.GCM_MESSAGE_TITLE))
				.setMessage(intent.getStringExtra(RalnovioGCMIntentService.GCM_MESSAGE_CONTENT))
				.setPositiveButton(R.string.message_close, null).show();
	}
}
