// Stand-in for the social sign-in services SocialAuthLogin signs in with (sign-in services are
// not rebuilt). Signing in always succeeds, as the user named by the system property
// "ralnovio.socialUser" (default "Stand-in user"), answered on the main thread.
package com.ralnovio.stub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SocialSignIn {
	public static final String USER_PROPERTY = "ralnovio.socialUser";
	public static final String DEFAULT_USER = "Stand-in user";

	public interface Listener {
		void onSignedIn(String user);

		void onError(String message);
	}

	private SocialSignIn() {
	}

	public static void signIn(Context context, final Listener listener) {
		final String user = System.getProperty(USER_PROPERTY, DEFAULT_USER);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSignedIn(user);
			}
		});
	}
}
