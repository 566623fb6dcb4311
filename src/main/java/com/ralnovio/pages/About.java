/*
 * Fragment for the about page: a header block with title, text and image, followed by a list of
 * items with titles, texts and icons. On resume it shows the spinner while a request is running,
 * starts a load when it holds no content, and otherwise removes the spinner. A successful response
 * fills the fields and items, and setLayoutItems then builds the views from them. The fields are
 * saved to the Bundle and restored in onCreate, and onCreateView rebuilds the views when restored
 * content exists.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AboutItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class About extends HttpFragment {
	
	private LinearLayout textcontainer;
	private LinearLayout itemcontainer;
	private TextView empty_list_view_message;
	private ImageView mImage;
	private String image;
	private String text;
	private String title;
	/**
	 * Filled from the response's items array and kept across recreation as a Serializable in the
	 * Bundle.
	 */
	private ArrayList<AboutItem> items;

	@Override
	protected int getLayoutId() {
		return R.layout.about_page;
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.about_get_error;
	}
	
	@Override
    protected String getRequestAction() {
        // The same action string is checked in onHttpResponseSuccess and passed to
        // isRequestingAction in onResume, so both must match this value.
        return "ACTION_GET_ABOUT";
    }
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Without saved state, every field starts as an empty string or an empty list, so the
		// equals("") and size() checks elsewhere have a value to test.
		if (savedInstanceState != null){
			image = savedInstanceState.getString("image");
			text = savedInstanceState.getString("text");
			title = savedInstanceState.getString("title");
			// Unchecked cast of the list stored by onSaveInstanceState under the same key.
			items = (ArrayList<AboutItem>) savedInstanceState.get("items");
		} else {
			image = "";
			text = "";
			title = "";
			items = new ArrayList<AboutItem>();
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("image", image);
		outState.putString("text", text);
		outState.putString("title", title);
		outState.putSerializable("items", items);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.v("curfrag 5", getFragmentTag());
		
		// A request still running, for example after recreation, only gets the spinner back and no
		// second request; empty content triggers a load; anything else means content is already
		// shown.
		if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
            startSpinner();
        } else if (title.equals("") && image.equals("") && items.size() == 0){
        	loadData();
        } else {
        	removeSpinner();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		v.setBackgroundResource(getResources().getColor(R.color.transparent));

		Typeface titleFont = getRalnovioApp().getTitleFont();
		mImage = (ImageView) v.findViewById(R.id.image);
		textcontainer = (LinearLayout) v.findViewById(R.id.textcontainer);
		itemcontainer = (LinearLayout) v.findViewById(R.id.itemcontainer);
		empty_list_view_message = (TextView) v.findViewById(R.id.empty_list_view_message);
		
		empty_list_view_message.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		
		((LinearLayout) v.findViewById(R.id.textcontainerholder)).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		// newDrawable from the constant state gives this container its own drawable instance
		// instead of sharing the app's one.
		textcontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		itemcontainer.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());

		TextView mTitle = (TextView) textcontainer.findViewById(R.id.title);
		mTitle.setTypeface(titleFont);
		mTitle.setTextColor(getRalnovioApp().getColor("title_color"));
		mTitle.setTextSize(getRalnovioApp().getInt("title_size"));
		
		TextView mText = (TextView) textcontainer.findViewById(R.id.text);
		mText.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		
		// A page restored with its content fills its new views here; a load fills them on its answer.
		if (savedInstanceState != null && !(title.equals("") && image.equals("") && items.size() == 0)) {
			setLayoutItems();
		}
		return v;
	}
	
	public void setLayoutItems() {
		// The header block is hidden when there is no title.
		if (title.equals("")) {
			textcontainer.setVisibility(View.GONE);
		} else {
			textcontainer.setVisibility(View.VISIBLE);
		}
		
		// A value of 0 or less means no placeholder, so the view is cleared to no bitmap while
		// loading.
		final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
		final ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		imageLoader.displayImage(image, mImage, null, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (dummyImageId > 0) {
					((ImageView) view).setImageResource(dummyImageId);
				} else {
					((ImageView) view).setImageBitmap(null);
				}
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// On failure the image is requested once more with default options and no
				// listener, so a second failure does not call this method again.
				imageLoader.displayImage(imageUri, (ImageView) view);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
		});

		((TextView) textcontainer.findViewById(R.id.title)).setText(title);
		((TextView) textcontainer.findViewById(R.id.text)).setText(text);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		for (int i = 0; i < items.size(); i ++)	{
			// Inflated with no parent, so the layout params for the margin are set by hand below.
			LinearLayout aboutitem = (LinearLayout) inflater.inflate(R.layout.aboutitem, null, false);
			aboutitem.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
			
			// Only items after the first get a top margin, one top padding apart, so there is no
			// extra gap above the first item.
			if (i > 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, getRalnovioApp().getPaddingTop(), 0, 0);
				aboutitem.setLayoutParams(params); 
			}
			
			TextView mItemTitle = (TextView) aboutitem.findViewById(R.id.title); 
			mItemTitle.setText(items.get(i).getTitle());
			mItemTitle.setTypeface(titleFont);
			mItemTitle.setTextColor(getRalnovioApp().getColor("title_color"));
			mItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
			mItemTitle.setMaxLines(2);
			
			TextView mItemText = (TextView) aboutitem.findViewById(R.id.text);
			mItemText.setText(items.get(i).getText());
			mItemText.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			mItemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
			
			imageLoader.displayImage(items.get(i).getImage(), (ImageView) aboutitem.findViewById(R.id.icon), null, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if (dummyImageId > 0) {
						((ImageView) view).setImageResource(dummyImageId);
					} else {
						((ImageView) view).setImageBitmap(null);
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageLoader.displayImage(imageUri, (ImageView) view);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			itemcontainer.addView(aboutitem);
		}
		
		// The empty-page message shows when the response had neither a title nor an image, even
		// when items exist.
		if (title.equals("") && image.equals("")) {
			empty_list_view_message.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent request) {
		Log.i("About", "http response success");
		if (requestAction.equals("ACTION_GET_ABOUT")) {
			// A null JSON body leaves all fields unchanged, but the layout is still refreshed
			// below.
			if (jsonResponse != null) {
				try {
					// getString and getJSONArray throw when a key is missing, and the catch keeps
					// whatever was set before it; for example, with no "items" key the title, text
					// and image are set but no items are added.
					title = jsonResponse.getString("title");
					text = jsonResponse.getString("text");
					image = jsonResponse.getString("image");
					
					JSONArray jsonItems = jsonResponse.getJSONArray("items");
					
					for (int i = 0; i < jsonItems.length(); i++) {
						items.add(new AboutItem(jsonItems.getJSONObject(i).getInt("id"),
												jsonItems.getJSONObject(i).getString("title"),
												jsonItems.getJSONObject(i).getString("text"),
												jsonItems.getJSONObject(i).getString("image")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
			
			// Views are filled before the base class runs its own success handling; responses for
			// other actions are ignored entirely.
			setLayoutItems();
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, request);
		}
    }

}
