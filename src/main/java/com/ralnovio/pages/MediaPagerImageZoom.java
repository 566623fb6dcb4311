/*
 * Shows one image full screen on black, with no title bar and scaled to fit, and a tap anywhere on
 * it closes the activity. The url comes from the "imageurl" extra and is loaded through the
 * application's image loader once the view is the content.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralnovio.RalnovioApplication;

/**
 * A media image (MediaPager) full screen; a tap closes it. Extra: "imageurl".
 */
public class MediaPagerImageZoom extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework refuses
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(Color.BLACK);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(image);
		((RalnovioApplication) getApplicationContext()).getImageLoader().displayImage(getIntent().getStringExtra("imageurl"), image);
	}
}
