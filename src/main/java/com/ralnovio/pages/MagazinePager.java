/*
 * Shows full-size images as pages of a ViewPager under the app's styled header, with a back
 * control that finishes the activity. onCreate asks the overridable getImages and getPosition for
 * the urls and the first page, so a subclass changes only those two. The inner adapter creates one
 * fit-centred ImageView per page on demand and loads it through the application's image loader.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnovio.Constants;
import com.ralnovio.GlobalActivity;
import com.ralnovio.RalnovioApplication;

import fresh.mavie.R;

/**
 * The full images of a magazine's pages (Magazine) or of a timeline item (PictureTimeline), one a
 * page in a pager. Extras: "id" of the item, "images" the image urls.
 */
public class MagazinePager extends GlobalActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediapager);
		RalnovioApplication app = (RalnovioApplication) getApplicationContext();

		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		// The adapter is set before setCurrentItem, because the pager can only move to a page that
		// its adapter already counts.
		vp.setAdapter(new ImagePagerAdapter(getImages()));
		vp.setCurrentItem(getPosition());

		// The stored club code, or "NoCode" when none is saved, is what styleHeader gets to style
		// the header.
		styleHeader(app, getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString("code", "NoCode"));
		findViewById(R.id.backcontainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The messages badge of the shared header layout is hidden on this screen.
		findViewById(R.id.tv_messages_badge).setVisibility(View.GONE);
	}

	/**
	 * The image urls to show.
	 */
	protected String[] getImages() {
		String[] images = getIntent().getStringArrayExtra("images");
		return images != null ? images : new String[0];
	}

	/**
	 * The page shown first.
	 */
	protected int getPosition() {
		return 0;
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private String[] mImages;

		public ImagePagerAdapter(String[] images) {
			mImages = images;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(MagazinePager.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((RalnovioApplication) getApplicationContext()).getImageLoader().displayImage(mImages[position], image);
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are not cached: a page leaving the pager's kept range is removed here and
			// rebuilt by instantiateItem when it comes back.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}
	}
}
