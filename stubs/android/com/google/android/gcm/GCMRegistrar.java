// Stand-in for the GCM client library's registrar: the static calls an app makes to read its
// registration id and start registration. There is no GCM host
// here, so register() does the host's part itself: it hands the app's GCM service a
// REGISTRATION intent with a registration id made up on the spot.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "gcm_standin";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The app's GCM service, as the library names it: <package>.GCMIntentService. */
	static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	/** The id the last registration gave, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the GCM library, this keeps the id across app updates; the library returns ""
		// once the app's version code has changed.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	/** Delivers a REGISTRATION intent with a new id to the app's GCM service. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id given");
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), serviceClassName(context));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
