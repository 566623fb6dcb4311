/*
 * Loads a time table address in a web view with JavaScript and zoom enabled, building the view
 * once for each fragment. A url ending in ".pdf" is wrapped in the document viewer's embed
 * address, with the original url encoded as its parameter so that its own query characters
 * survive. A missing argument becomes an empty url.
 */
package com.ralnovio.pages;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One time table, opened by TimeTable on top of its list: the row's "url" in a web view. A pdf
 * is shown through the document viewer, as Menu2 does.
 */
public class TimeTablePage extends RalnovioPage {
	private View mView;

	@Override
	protected int getLayoutId() {
		return R.layout.timetablepage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = super.onCreateView(inflater, container, savedInstanceState);
			String url = getArguments() != null ? getArguments().getString("url") : null;
			if (url == null) {
				url = "";
			}
			// The check is case-sensitive and looks only at the very end, so "a.pdf?v=2" or
			// "a.PDF" is loaded directly.
			if (url.endsWith(".pdf")) {
				try {
					url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			WebView webView = (WebView) mView.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Any certificate error cancels the load, so such a page stays blank.
					handler.cancel();
				}
			});
			webView.loadUrl(url);
		}
		return mView;
	}
}
