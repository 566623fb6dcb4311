/*
 * Leaves inflation to RalnovioPage and only sets up the layout's web view the first time it sees
 * it. It enables JavaScript, keeps link navigation inside the view, then loads the argument url.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fresh.mavie.R;

/**
 * Shows the page at the "url" argument in a WebView. Twitter3 opens it on top of its tab when the
 * Twitter setting is a url instead of tweets.
 */
public class TwitterWebView extends RalnovioPage {

	/**
	 * Non-null once the page has been loaded; it doubles as the flag that stops a second load.
	 */
	private WebView mWebView;

	@Override
	protected int getLayoutId() {
		return R.layout.twitterwebview;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The view is kept by RalnovioPage, so the page is loaded only once.
		if (mWebView == null) {
			mWebView = (WebView) view.findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			// Links open inside this WebView, not in the browser.
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.loadUrl(getArguments().getString("url"));
		}
		return view;
	}
}
