// Stand-in for the GCM client library's broadcast receiver: the GCM host's intents (a registration
// result or a received message) reach the app here and are handed on to its GCM service,
// <package>.GCMIntentService, which turns them into onRegistered, onMessage and the others.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), GCMRegistrar.serviceClassName(context));
		// Starts the service without the wake lock the GCM library takes for it.
		context.startService(service);
	}
}
