/*
 * Shows a splash screen with a spinning loader, a background and a logo, then moves on to the next
 * screen. When a subapp code is stored and keep_search_screen is off, onResume asks the server to
 * log into that subapp, and the success callback opens Main. Otherwise an AsyncTask waits
 * Constants.minLoadingTime, and continueToNextActivity opens Login, ExtendedSearch or Search. A
 * connection error shows a reusable dialog offering retry or close; other errors fall through to
 * the next screen.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

public class SplashScreen extends HttpActivity {	
	
	private RalnovioApplication mRalnovioApp;
	/**
	 * Built on the first connection error and reused afterwards; onPause dismisses it if it is
	 * showing.
	 */
	AlertDialog mNoConnectionAlertDialog;	
	/**
	 * Read in onCreate from the stored "code" preference, where "NoCode" means no subapp is
	 * chosen. It decides both the background and the path taken in onResume.
	 */
	private String mSubappCode;
	private WaitSplashTask mWaitSplashTask;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		
		mRalnovioApp = (RalnovioApplication) getApplicationContext();
		
		SharedPreferences prefs = getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
		
		// if Ralnovio settings say there is a code that should be set:
		if(mRalnovioApp.getGlobalBool("fixed_code") && prefs.getString("code", "NoCode").equals("NoCode")){
			// The configured fixed code is saved only when fixed_code is set and no code is stored
			// yet, so a code already chosen is not replaced here.
			prefs.edit().putString("code", mRalnovioApp.getCommonString("fixed_code_string")).commit();
		}
		
		mSubappCode = prefs.getString("code", "NoCode");
		
		// Setup the spinner
		ImageView img = (ImageView) findViewById(R.id.loader);
		img.setImageResource(mRalnovioApp.getCommonImage("loader"));

		Display display = getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();

		RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1200);
		// Linear interpolation gives a constant speed of one full turn around the image centre
		// every 1200 ms, repeated without end.
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setRepeatCount(Animation.INFINITE);

		// Passing false lets the fade-in and the rotation each keep their own interpolator, so the
		// fade does not alter the rotation's steady speed.
		AnimationSet spinnerAnimation = new AnimationSet(false);
		spinnerAnimation.addAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
		spinnerAnimation.addAnimation(rotate);

		img.startAnimation(spinnerAnimation);
		
		// The subapp's own background is used only when a code is stored and the standard
		// background is not forced; otherwise the common background applies.
		if(!mSubappCode.equals("NoCode") && !mRalnovioApp.getGlobalBool("splashscreen_standard_background")){
			findViewById(R.id.splashscreen_background).setBackgroundResource(mRalnovioApp.getDrawableImage("background_splashscreen"));
		}else{
			findViewById(R.id.splashscreen_background).setBackgroundResource(mRalnovioApp.getCommonImage("background_splashscreen"));
		}
		
		
		ImageView ivLogo = (ImageView) findViewById(R.id.logo);
		if(mRalnovioApp.getGlobalBool("splashscreen_standard_logo")){
			// An image id of 0 means no standard logo exists, so the view is hidden instead.
			if(mRalnovioApp.getCommonImage("standard_logo") == 0){
				ivLogo.setVisibility(View.GONE);
			}else{
				ivLogo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
			}
		}else{
			// try to load the logo of the subapp:
			Bitmap bmLogo = mRalnovioApp.getLogo(this, mSubappCode);
			
			if(bmLogo != null){
				ivLogo.setImageBitmap(bmLogo);
			}else{
				ivLogo.setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
			}
		}
		
		// Top padding is a percentage of the display height, e.g. 10 on a 1920 px display gives
		// 192 px. The sides get 20 dp and the bottom 25 dp, converted to pixels.
		ivLogo.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
                mRalnovioApp.getGlobalInt("search_input_top_margin_percentage") * displayHeight / 100,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));

		ivLogo.setMaxHeight((int) (displayHeight*0.5));
	}

	@Override
	public void onResume() {
		super.onResume();		
		
		if(!mSubappCode.equals("NoCode") && !mRalnovioApp.getGlobalBool("keep_search_screen")){
			// Skipped while a login request is already running, so a repeated resume does not send
			// a second one.
			if(!HttpRequestServiceHelper.isRequestingAction(SplashScreen.this, "ACTION_LOGINTO_SUBAPP")) {
				HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0);
			}
		}else{
			mWaitSplashTask = new WaitSplashTask();
			mWaitSplashTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The wait is cancelled so that only the wait of the last resume opens the next screen.
		if (mWaitSplashTask != null) {
			// cancel(true) interrupts the sleep, and a cancelled AsyncTask does not run
			// onPostExecute, so a paused splash opens no screen.
			mWaitSplashTask.cancel(true);
		}
		if (mNoConnectionAlertDialog != null && mNoConnectionAlertDialog.isShowing()) {
			mNoConnectionAlertDialog.dismiss();
		}
	}

	/**
	 * Holds the splash for the minimum loading time in the background. An interrupted sleep is
	 * logged and the task still returns.
	 */
	private class WaitSplashTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			try {
				Thread.sleep(Constants.minLoadingTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			continueToNextActivity();
		}
	}

	/**
	 * The login_screen boolean resource picks Login, with continue set to false. Otherwise
	 * extended_search chooses between ExtendedSearch and Search. Each target gets
	 * startedAfterSplashscreen=true, and the splash then finishes.
	 */
	private void continueToNextActivity() {
		// decide which activity to start first... search or login
		if (getResources().getBoolean(R.bool.login_screen)) {
			Intent i = new Intent(SplashScreen.this, Login.class);
			i.putExtra("startedAfterSplashscreen", true);
			i.putExtra("continue", false);
			startActivity(i);
		} else {
			Intent i;
			if (getResources().getBoolean(R.bool.extended_search)) {
				i = new Intent(SplashScreen.this, ExtendedSearch.class);
			} else {
				i = new Intent(SplashScreen.this, Search.class);
			}
			i.putExtra("startedAfterSplashscreen", true);
			startActivity(i);
		}

		// The activity is disposed
		finish();
	}
	
	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent addIntent) {
		// Only the subapp login response is acted on here; other actions are ignored.
		if(requestAction.equals("ACTION_LOGINTO_SUBAPP")){
			Intent intent = new Intent(SplashScreen.this, Main.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing Main forward and clears any activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse,
			JSONObject jsonResponse, Intent addIntent) {
		// The dialog cannot be cancelled, so the user must pick close, which finishes the splash,
		// or retry, which repeats the login request.
		if (statusCode == 0) { // error connecting to the server show the error
								// message
			if (mNoConnectionAlertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
						.setTitle(getString(R.string.no_connection_title))
						.setMessage(getString(R.string.no_connection_message))
						.setNegativeButton(getString(R.string.message_close), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0);
							}
							
						});
				mNoConnectionAlertDialog = builder.create();
			}
			mNoConnectionAlertDialog.show();
		} else {
			
			// Any other status shows the response body, then continues the same way as when no
			// subapp code is set.
			Toast.makeText(this, strResponse, Toast.LENGTH_LONG).show();
			continueToNextActivity(); // workaround
		}
	}
}
