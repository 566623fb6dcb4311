/*
 * Shows one voucher page with a title, body text, a main image, a code image and terms, loaded by
 * an HTTP request through the HttpFragment base. The five strings are the whole content state, and
 * empty strings mean not loaded. onResume starts loadData only when title and image are both empty
 * and no request for the action is running. onHttpResponseSuccess fills the strings from the JSON
 * answer, and setLayoutItems then binds them to the views. The strings go into the instance state,
 * so a recreated page shows its content again without a new request.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends HttpFragment {
	private ImageView mImage;
	private ImageView mCodeImage;
	private TextView empty_list_view_message;
	private LinearLayout textcontainer;
	private LinearLayout termscontainer;
	/**
	 * Content strings from the last answer. The empty string is the not-loaded value that
	 * onResume, onCreateView and setLayoutItems test for.
	 */
	private String title;
	private String text;
	private String terms;
	private String image;
	private String codeimage;
	
	@Override
	protected int getLayoutId() {
		return R.layout.voucher;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_VOUCHER";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the five strings written by onSaveInstanceState. On a fresh start they are set
		// to the empty string, so the page counts as not loaded.
		if(savedInstanceState != null) {
			image = savedInstanceState.getString("image");
			text = savedInstanceState.getString("text");
			title = savedInstanceState.getString("title");
			codeimage = savedInstanceState.getString("codeimage");
			terms = savedInstanceState.getString("terms");
		} else {
			image = "";
			text = "";
			title = "";
			codeimage = "";
			terms = "";
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("image", image);
		savedInstanceState.putString("text", text);
		savedInstanceState.putString("title", title);		
		savedInstanceState.putString("codeimage", codeimage);
		savedInstanceState.putString("terms", terms);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a request is still running, for instance across recreation, only its spinner comes
		// back and no second request is started.
		if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
			startSpinner();
		} else {
			// Only title and image decide whether content exists, so a voucher with just text or
			// terms counts as not loaded and is fetched again on each resume.
			if(title.equals("") && image.equals("")) {
				loadData();
			} else {
				removeSpinner();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundResource(getResources().getColor(R.color.transparent));
		Typeface titleFont = getRalnovioApp().getTitleFont();
		
		mImage = (ImageView) view.findViewById(R.id.image);		
		mCodeImage = (ImageView) view.findViewById(R.id.codeimage);
		
		textcontainer = (LinearLayout) view.findViewById(R.id.textcontainer);
		termscontainer = (LinearLayout) view.findViewById(R.id.termscontainer);
		
		empty_list_view_message = (TextView) view.findViewById(R.id.empty_list_view_message);
		empty_list_view_message.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		

		LinearLayout textcontainerholder = (LinearLayout) view.findViewById(R.id.textcontainerholder);
		textcontainerholder.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		// Each container gets its own drawable built from the shared background's constant state,
		// not one drawable object set on two views.
		textcontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		TextView mTitle = (TextView) textcontainer.findViewById(R.id.title);
		mTitle.setTypeface(titleFont);
		mTitle.setTextColor(getRalnovioApp().getColor("title_color"));
		mTitle.setTextSize(getRalnovioApp().getInt("title_size"));		
		TextView mText = (TextView) textcontainer.findViewById(R.id.text);
		mText.setTextColor(getRalnovioApp().getColor("regular_text_color"));


		LinearLayout termscontainerholder = (LinearLayout) view.findViewById(R.id.termscontainerholder);
		termscontainerholder.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		termscontainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());
		
		// The code image spans the full width, keeps its own height and gets a bottom margin equal
		// to the app's bottom padding.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, getRalnovioApp().getPaddingBottom());
		mCodeImage.setLayoutParams(params);
		
		TextView mTerms = (TextView) termscontainer.findViewById(R.id.terms);
		mTerms.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		
		// A page restored with its content fills its new views here; a load fills them on its answer.
		if (savedInstanceState != null && !(title.equals("") && image.equals(""))) {
			setLayoutItems();
		}
		return view;
	}
	
	public void setLayoutItems() {
		// The visibility of the text block depends on the title alone, so body text without a
		// title stays hidden.
		if(title.equals("")) {
			textcontainer.setVisibility(View.GONE);
		} else {
			textcontainer.setVisibility(View.VISIBLE);
		}
		
		if(terms.equals("")) {
			termscontainer.setVisibility(View.GONE);
		} else {
			termscontainer.setVisibility(View.VISIBLE);
		}
		
		final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
		final ImageLoader imageLoader = getRalnovioApp().getImageLoader();

		// On failure the loader is asked once more for the same URI, with no listener. On start
		// the view shows the dummy_image drawable when that id is positive, and no bitmap
		// otherwise.
		imageLoader.displayImage(image, mImage, null, new SimpleImageLoadingListener() {    
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				imageLoader.displayImage(imageUri, (ImageView)view);
			}
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if(dummyImageId > 0) {
					((ImageView)view).setImageResource(dummyImageId);
				} else {
					((ImageView)view).setImageBitmap(null);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View arg1, Bitmap arg2) {
			}
		});

		imageLoader.displayImage(codeimage, mCodeImage, null, new SimpleImageLoadingListener() {    
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				imageLoader.displayImage(imageUri, (ImageView)view);
			}
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if(dummyImageId > 0) {
					((ImageView)view).setImageResource(dummyImageId);
				} else {
					((ImageView)view).setImageBitmap(null);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View arg1, Bitmap arg2) {
			}
		});		
		
		((TextView) textcontainer.findViewById(R.id.title)).setText(title);
		((TextView) textcontainer.findViewById(R.id.text)).setText(text);
		((TextView) termscontainer.findViewById(R.id.terms)).setText(terms);

		// Nothing in this method hides the empty message again once it has been made visible.
		if(title.equals("") && image.equals("")) {
			empty_list_view_message.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onHttpResponseSuccess(String action, String strResponse, JSONObject jsonResponse, Intent i) {
		Log.i("Voucher","http response success");
		if(action.equals("ACTION_GET_VOUCHER")) {
			
			// getString throws on a missing key, so fields read before that key take the new
			// values and the rest keep the old ones. With no codeimage key, title, text and image
			// change while codeimage and terms stay as before. The views are bound in either case.
			if(jsonResponse != null) {
				try {
					title = jsonResponse.getString("title");
					text = jsonResponse.getString("text");
					image = jsonResponse.getString("image");
					codeimage = jsonResponse.getString("codeimage");
					terms = jsonResponse.getString("terms");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			setLayoutItems();
			// The base handling runs only for this action, and answers for other actions are
			// ignored here.
			super.onHttpResponseSuccess(action, strResponse, jsonResponse, i);
		}
	}
		
	@Override
	protected int getErrorMessageId() {
		return R.string.voucher_get_error;
	}
}
