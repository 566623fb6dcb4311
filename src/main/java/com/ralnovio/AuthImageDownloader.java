/*
 * Builds each image connection through the base downloader and adds the session cookie held by the
 * application, so images load in the same portal session as the other requests.
 */
package com.ralnovio;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader that sends the portal's authentication cookie with every image request.
 */
public class AuthImageDownloader extends BaseImageDownloader {

	public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected HttpURLConnection createConnection(String url) throws IOException {
		HttpURLConnection connection = super.createConnection(url);
		// The cookie is read on every connection, so one stored later by the request service
		// applies at once; with none stored the request goes without a Cookie header.
		String cookie = ((RalnovioApplication) context.getApplicationContext()).getCookieHeader();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}
}
