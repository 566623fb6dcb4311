/*
 * Shows one message, identified by the messageId argument, as HTML in a WebView that is built at
 * runtime inside the layout's holder. Title and content come from the arguments or from saved
 * state. If the content is still missing on resume, loadData requests it, and
 * onHttpResponseSuccess stores and renders it. fillContent wraps the title and content in a page
 * styled with the theme's text colour and records the id in the application's per-sub-app list of
 * read messages.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends HttpFragment{
	
	private WebView mWebView;
	private String mHtmlColor;
	
	
	/**
	 * Zero until it is set from the arguments or saved state; it is sent with the request in
	 * loadData.
	 */
	private int mMessageId = 0;
	
	private String mMessageTitle;
	private String mMessageContent;
	public static final int PAGE_ID = 1912345671;
	
	protected int getLayoutId() {
		return R.layout.message;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MESSAGE";
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page id is set here so that getPageId supplies it when loadData requests the
		// message.
		setPageId(PAGE_ID);
		
		Bundle args = this.getArguments();
		if(args != null){
			mMessageId = args.getInt("messageId");
			mMessageTitle = args.getString("messageTitle");
			mMessageContent = args.getString("messageContent");
		}
		
		// Saved state is applied after the arguments, so values from before recreation override
		// the original arguments.
		if(savedInstanceState != null){
			mMessageId = savedInstanceState.getInt("messageId");
			mMessageTitle = savedInstanceState.getString("messageTitle");
			mMessageContent = savedInstanceState.getString("messageContent");
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("messageId", mMessageId);
		// Title and content are saved only when content exists, because onResume treats missing
		// content as a reason to reload.
		if(mMessageContent != null){
			outState.putString("messageTitle", mMessageTitle);
			outState.putString("messageContent", mMessageContent);
		}
		
		if(mWebView != null){
			 mWebView.saveState(outState);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		((Main)getActivity()).setSubTabFragment(this);
		super.onResume();
		
		// While a request for this action is running, only the spinner is shown. When content is
		// already in memory, the page is rendered without a new request.
		if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
		} else {
			if(mMessageContent == null) {
				loadData();
			}
			else{
				removeSpinner();
				fillContent();
				}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		
		// The WebView is created once and added to the holder; later view recreations keep the
		// same instance.
		if(mWebView == null){
			Context context = this.getActivity();
			
			mWebView = new WebView(context);
			
			LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			mWebView.clearView();
			mWebView.setLayoutParams(itemImageParams);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			
			mHtmlColor = ((RalnovioApplication)context.getApplicationContext()).getColorHtml("regular_text_colorhtml");
			// The first three characters of the theme's HTML colour string are dropped, and the
			// rest is placed after '#' in the page CSS.
			mHtmlColor = mHtmlColor.substring(3);
			
			// Links in the message open in an external app.
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
		        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		                // An SSL error cancels the load.
		                handler.cancel() ;
		        }

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any link in the message opens through an ACTION_VIEW intent, and returning
					// true keeps the WebView itself from navigating away.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}
			});
			
			((ViewGroup)view.findViewById(R.id.webviewholder)).addView(mWebView);
		}
		// When the view is recreated with saved state, any missing fields are filled in and the
		// WebView history is restored.
		if(savedInstanceState != null){
			if(mMessageContent == null){
				mMessageId = savedInstanceState.getInt("messageId");
				mMessageTitle = savedInstanceState.getString("messageTitle");
				mMessageContent = savedInstanceState.getString("messageContent");
			}
			mWebView.restoreState(savedInstanceState);
		}
		
		
		view.findViewById(R.id.container).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		view.findViewById(R.id.webviewholder).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		
		
        // Keep the page background transparent.
		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		return view;
	}

	@Override
	protected void loadData() {
		startSpinner();
		HttpRequestServiceHelper.getMessage(getRalnovioApp(), getSubAppCode(), getPageId(), mMessageId);
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Responses for other actions are ignored. A missing "message", "title" or "content" field
		// leads to showError instead of rendering.
		if(requestAction.equals(getRequestAction())){
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
			try{
				Log.i("message", strResponse);
				JSONObject jsonMessage = jsonResponse.getJSONObject("message");
				mMessageTitle = jsonMessage.getString("title");
				mMessageContent = jsonMessage.getString("content");
				fillContent();
			} catch(JSONException e){
				e.printStackTrace();
				showError();
			}
		}
	}



	@Override
	public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Errors are passed to the base handler only for this page's own action.
		if(requestAction.equals(getRequestAction())){
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}

	private void fillContent(){
		// Title and content are inserted as raw HTML, so markup in the content is rendered. The
		// viewport meta tag fixes the scale to the device width.
		String html = "<html>" +
				"<head>" +
				"<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/>" +
				"<style type='text/css'>" +
				"* {color: #"+mHtmlColor+";}" +
				"</style>" +
				"</head>"+
				"<body>" +
				"<p style=\"font-size: 20px;\">"+mMessageTitle+"</p>"+
				mMessageContent+
				"</body>" +
				"</html>";
		// A base URL is given so that relative links and resources in the content resolve against
		// it.
		mWebView.loadDataWithBaseURL("http://baseurl.baseurl.net", html, "text/html", "utf-8", "");
		ArrayList<Integer> messageIdsRead = getRalnovioApp().readMessageIdsRead(getSubAppCode());
		
		// The id is added and the list written back only when it is not already present, so
		// viewing a message again does not duplicate it.
		if(!messageIdsRead.contains(mMessageId)){
			messageIdsRead.add(mMessageId);
			getRalnovioApp().writeMessageIdsRead(getSubAppCode(), messageIdsRead);
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.message_error;
	}

}
