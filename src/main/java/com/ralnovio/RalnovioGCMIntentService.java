/*
 * Handles incoming GCM push messages and device registration for the app. onMessage drops a push
 * unless notifications are enabled in the c2dmPref preferences, the push carries a code matching a
 * favorite, and its id differs from the last one seen. It then raises that favorite's unread count
 * and sends an ordered broadcast. The broadcast's final receiver posts a status-bar notification
 * only if no earlier receiver cancelled the result. onRegistered stores the new registration key,
 * keeps the former key under a second preference that getRegistrationId reads first, and reports
 * the new key to the server.
 */
package com.ralnovio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.FavoritesItem;

import fresh.mavie.R;

import java.util.ArrayList;

public abstract class RalnovioGCMIntentService extends GCMBaseIntentService{
	public final static String BROADCAST_GCM_MESSAGE = "BROADCAST_GCM_MESSAGE";
	public final static String GCM_MESSAGE_ID = "GCM_MESSAGE_ID";
	public final static String GCM_MESSAGE_TITLE = "GCM_MESSAGE_TITLE";
	public final static String GCM_MESSAGE_CONTENT = "GCM_MESSAGE_MESSAGE";
	public final static String GCM_SUBAPP_TITLE = "GCM_APP_TITLE";
	protected static String senderID = "SHOULD BE OVERWRITTEN BY SUBCLASS!";
	/**
	 * Only the single most recent message id is kept, in a static field, so a repeat is caught
	 * only when it directly follows its first delivery.
	 */
	private static int lastMessageId = 0;
	private static String TAG = "GCMIntentService";
	public static String PREFS_KEY = "c2dmPref";
	public static String REGISTRATION_ID = "registrationKey";
	public static String PREV_REGISTRATION_ID = "prevRegistrationKey";
	public static String NOTIFICATIONS_ACTIVE = "notificationsActive";	
	
	public RalnovioGCMIntentService(){
		// empty constructor
		super(senderID);
		Log.v(TAG, "GCMIntentService() - senderId: " + senderID);
	}
	
	public RalnovioGCMIntentService(String senderId) {
		 super(senderId);
		 Log.d(TAG, "GCMIntentService(String senderId): " + senderId);
	}
	
	/**
	 * Returns a one-element array holding the gcm_sender_id string resource, read through the
	 * application context.
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		Log.i("RalnovioGCMIntentService", "SenderId: " + context.getApplicationContext().getResources().getString(R.string.gcm_sender_id));
		String senderIds[] = { context.getApplicationContext().getResources().getString(R.string.gcm_sender_id) };
		return senderIds;
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "onError: " + errorId);
	}
	
	/**
	 * Returning false tells the GCM base service not to retry after this error; the error is only
	 * logged.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "onRecoverableError: " + errorId);
		return false;
	}
	
	/**
	 * Defaults to true, so notifications stay on until setNotificationsActive stores false.
	 */
	public static boolean isNotificationsActive(Context context){
		SharedPreferences gcmPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		return gcmPrefs.getBoolean(NOTIFICATIONS_ACTIVE, true);
	}
	
	public static void setNotificationsActive(Context context, boolean active){
		SharedPreferences gcmPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		gcmPrefs.edit().putBoolean(NOTIFICATIONS_ACTIVE, active).commit();
	}
		
	@Override
	protected void onMessage(Context context, Intent intent) {		 
		Log.d(TAG, "onMessage: " + intent);		
		Log.d(TAG, "extras: " + intent.getExtras());
				
		// ignore when notifications deactivated
		if(!isNotificationsActive(context)){
			return;
		}
		
		// ignore when 'code' was not set
		if(!intent.hasExtra("code")){
			return;
		}
		
		// get message code
		String pushedSubAppCode = intent.getStringExtra("code");
		
		// ignore when this is a message for an app that is not in favorites list
		ArrayList<FavoritesItem> fList = ((RalnovioApplication) context.getApplicationContext()).readFavorites();
		boolean subAppFoundInFavorites = false;
		String subAppTitle = "";
		// A null or empty favorites list ends processing at once, since no code can match.
		if(fList != null && fList.size() != 0){
			// The linear scan stops at the first favorite whose code equals the pushed code. That
			// favorite's name becomes the title used in both the notification and the broadcast.
			for(int i = 0; i < fList.size(); i++){
				if(fList.get(i).getCode().equals(pushedSubAppCode)){
					subAppFoundInFavorites = true;
					subAppTitle = fList.get(i).getName();
					Log.i("push intentservice", "app title: " + subAppTitle);
					break;
				}
			}
		}else{
			return;
		}
		
		if(!subAppFoundInFavorites){
			Log.e("push intentservice", "app not in favorites, so ignore");
			return;
		}
		
		// final copies for use in the result receiver
		final String fSubAppCode = pushedSubAppCode;
		final String fSubAppTitle = subAppTitle;
		final String fPushedMessageTitle = intent.getStringExtra("message");
		final String fPushedMessageContent = intent.getStringExtra("content");
		// The id extra arrives as a string and is parsed to an int. It later serves as both the
		// notification id and the PendingIntent request code.
		final int fPushedMessageId = Integer.valueOf(intent.getStringExtra("id"));
		
		if(fPushedMessageId == lastMessageId){
			Log.d("push intentservice", "we already received this message, so ignore it now");
			return;
		}
		lastMessageId = fPushedMessageId;
		
		// update unread message count
		Log.i("push intentservice", "+1 unread message");
		// The favorite is fetched again by code and written back with its count raised by one,
		// e.g. 2 unread becomes 3.
		FavoritesItem fi = ((RalnovioApplication)getApplication()).getFavoriteByCode(pushedSubAppCode);
		fi.setNumMessages(fi.getNumMessages() + 1);
		((RalnovioApplication)getApplication()).writeFavoritesItem(fi);
		
		// Runs as the final result receiver of the ordered broadcast below, after every other
		// receiver has had the chance to change the result code.
		BroadcastReceiver notifyReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent i) {
				// A receiver that handled the message sets RESULT_CANCELED; any other code,
				// including the initial RESULT_OK, leads to a notification.
				if(getResultCode() == Activity.RESULT_CANCELED){
					// do nothing
					Log.i("push intentservice", "push broadcast was handled, so ignore it here");					
				}
				else{
					Log.i("push intentservice", "push broadcast was not handled, so show notification in status bar");
					// do the notification
					CharSequence tickerText = fSubAppTitle + ": " + fPushedMessageTitle;
					long when = System.currentTimeMillis();

					Notification notification = new Notification(R.drawable.status_icon, tickerText, when);

					CharSequence contentTitle = tickerText;
					CharSequence contentText = fPushedMessageContent;

					Intent notificationIntent = new Intent(context, Main.class);

					notificationIntent.putExtra(GCM_MESSAGE_ID, fPushedMessageId);
					notificationIntent.putExtra(GCM_MESSAGE_TITLE, fPushedMessageTitle);
					notificationIntent.putExtra(GCM_SUBAPP_TITLE, fSubAppTitle);
					notificationIntent.putExtra("subappCode", fSubAppCode);
					
					// Using the message id as request code gives each message its own
					// PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when the same id
					// comes again.
					PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), fPushedMessageId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					
					notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
					notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
					notification.contentIntent = contentIntent;

					// FLAG_AUTO_CANCEL removes the notification when it is tapped, and
					// FLAG_ONLY_ALERT_ONCE keeps a re-posted notification with the same id from
					// alerting again.
					notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.defaults |= Notification.DEFAULT_SOUND;
					// Pattern values alternate off and on durations in milliseconds: wait 100,
					// vibrate 100, pause 200, vibrate 500.
					notification.vibrate = new long[] {100, 100, 200, 500};

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
					
					int notifId = 1;
					try{
						notifId = Integer.valueOf(fPushedMessageId);
					}catch(Exception e){ e.printStackTrace(); }
									
					// Posting with the message id keeps notifications for different messages
					// separate, while a repeated id replaces the earlier one.
					mNotificationManager.notify(notifId, notification);					
				}
			}			
		};
			
		// broadcast
		Intent resultIntent = new Intent(BROADCAST_GCM_MESSAGE);
		resultIntent.putExtra(GCM_MESSAGE_ID, fPushedMessageId);
		resultIntent.putExtra(GCM_MESSAGE_TITLE, fPushedMessageTitle);
		resultIntent.putExtra(GCM_MESSAGE_CONTENT, fPushedMessageContent);
		resultIntent.putExtra(GCM_SUBAPP_TITLE, fSubAppTitle);
		resultIntent.putExtra("subappCode", fSubAppCode);
		
		Log.i("push intentservice", "send push broadcast");
		
		// The result code starts at RESULT_OK and no permission is required. Receivers therefore
		// see OK unless one of them cancels it before notifyReceiver runs.
		context.sendOrderedBroadcast(resultIntent, null, notifyReceiver, null, Activity.RESULT_OK, null, null);
	}
	
	/**
	 * Prefers the stored previous key over the current one. With keys A and then B registered, it
	 * returns A; after a single registration it returns that key.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences gcmPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		String prevRegId = gcmPrefs.getString(PREV_REGISTRATION_ID, "");
		if(prevRegId.equals(""))
			prevRegId = gcmPrefs.getString(REGISTRATION_ID, "");
		
		return prevRegId;
	}
	
	// called when registered
	@Override
	protected void onRegistered(Context context, String regId) {		
		Log.d(TAG, "onRegistered: " + regId);
		
		// store new key
		SharedPreferences gcmPrefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// Any key already stored is copied to PREV_REGISTRATION_ID before it is overwritten. On
		// the first registration this key is empty, so nothing is copied.
		String prevRegId = gcmPrefs.getString(REGISTRATION_ID, "");
		SharedPreferences.Editor editor = gcmPrefs.edit();
		
		// 'copy' key to 'crashproof'-key here, so we can temporarily revert to old key if needed
		if(!prevRegId.equals(""))
			editor.putString(PREV_REGISTRATION_ID, prevRegId);		
        
		editor.putString(REGISTRATION_ID, regId);
        editor.commit();
        
        // The subapp code from the Constants.PREFS file, or "NoCode" when none is set, is sent
        // along with the new key.
        Log.i(TAG, "send regId to Ralnovio server");
		// Let Ralnovio servers know about RegID
		HttpRequestServiceHelper.registerDevice((RalnovioApplication)getApplication(),
				getSharedPreferences(Constants.PREFS, MODE_PRIVATE).getString("code", "NoCode"), regId);
	}

	@Override
	protected void onUnregistered(Context context, String registration) {
		Log.d(TAG, "onUnRegistered: " + registration);
	}
}
