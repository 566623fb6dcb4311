// Stand-in for the OpenYouTubePlayerActivity library (a YouTube video player). The player
// (renderer) is not rebuilt: this Activity shows the video id it was started for, taken from
// the intent's data "ytv://ID", in a TextView built in code.
package com.keyes.youtube;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {
	public static final String SCHEME_YOUTUBE_VIDEO = "ytv";

	private String mVideoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoId = videoIdOf(getIntent().getData());

		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(mVideoId == null ? "No video" : "Video ID: " + mVideoId);
		setContentView(text);
	}

	/** The video this player was started for, or null when the data is no ytv:// address. */
	public String getVideoId() {
		return mVideoId;
	}

	private static String videoIdOf(Uri data) {
		if (data == null || !SCHEME_YOUTUBE_VIDEO.equals(data.getScheme())) {
			return null;
		}
		// "ytv://ID": the id is what follows "//"
		String id = data.getSchemeSpecificPart();
		if (id.startsWith("//")) {
			id = id.substring(2);
		}
		return id.length() == 0 ? null : id;
	}
}
