/*
 * Builds a sponsor's detail view once and reuses it. The title and the HTML description are styled
 * from the app's theme values, and the image is loaded with a placeholder shown while it
 * downloads. Missing arguments are treated as an empty Bundle, so an absent title, description or
 * image leaves that view blank instead of failing.
 */
package com.ralnovio.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

/**
 * One sponsor, opened by Sponsors on top of its list with the args "image", "title" and
 * "description" (HTML).
 */
public class Sponsor extends RalnovioPage {
	/**
	 * Kept across onCreateView calls, so returning to the page reuses the built view instead of
	 * inflating and loading it again.
	 */
	private View mView;

	@Override
	protected int getLayoutId() {
		return R.layout.sponsor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = super.onCreateView(inflater, container, savedInstanceState);
			Bundle args = getArguments() != null ? getArguments() : new Bundle();

			TextView tvTitle = (TextView) mView.findViewById(R.id.title);
			tvTitle.setTypeface(getRalnovioApp().getTitleFont());
			tvTitle.setTextColor(getRalnovioApp().getColor("title_color"));
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			tvTitle.setText(args.getString("title"));

			TextView tvText = (TextView) mView.findViewById(R.id.text);
			tvText.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			// Html.fromHtml is given an empty string when there is no description, so the text
			// view ends up empty.
			tvText.setText(Html.fromHtml(args.getString("description") == null ? "" : args.getString("description")));

			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			final ImageLoader imageLoader = getRalnovioApp().getImageLoader();
			// With null display options the loader uses its defaults; the listener only changes
			// what is shown while loading and after a failure.
			imageLoader.displayImage(args.getString("image"), (ImageView) mView.findViewById(R.id.image), null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// A resource id above zero means the theme has a dummy image; otherwise the
					// view is cleared so a previous image does not linger.
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// On failure the same uri is requested again without the listener, so this
					// second attempt shows no placeholder and does not come back here.
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			mView.findViewById(R.id.content_container2).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
			// The inner container gets the app's content padding, while the outer one gets the
			// content block background.
			mView.findViewById(R.id.content_container).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
			mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		}
		return mView;
	}
}
