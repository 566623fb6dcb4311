/*
 * Shows a Twitter feed for the "ACTION_GET_TWITTER_USERNAME" request in one of two ways, chosen by
 * the response. When the response holds a "tweets" array, each entry becomes a Tweet in mItems,
 * which backs the list adapter. Otherwise a WebView is built, loads the response's "url" and is
 * placed in twitter_container. The WebView client callbacks share the loadingFinished and redirect
 * flags so the spinner is removed only when the last page of a redirect chain finishes. onResume
 * loads data only while no request runs for this page, no tweets are held and no url has been
 * loaded.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.Tweet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter extends HttpAdapterViewFragment  {

	private ArrayList<Tweet> mItems;
	private TwitterListAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Both start as "finished, no redirect"; the WebView client updates them as pages start,
	 * redirect and finish.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.twitter;
	}	

	/**
	 * Stays empty until the web view branch of addItems runs; onResume reads an empty url together
	 * with an empty list as nothing loaded yet.
	 */
	private String url = "";
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TWITTER_USERNAME";
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled") protected void addItems(JSONObject jsonItems) {
		try {
	        if (  jsonItems.has("tweets") ){

	        	JSONArray jsonArray = jsonItems.getJSONArray("tweets"); 
				for (int i = 0; i < jsonArray.length(); i++) {
				
					Tweet tweet;
					
					//RT tweet
					if (jsonArray.getJSONObject(i).has("retweeted_status")){
						
						 // For a retweet, the shown text and profile image come from the original
						 // tweet under retweeted_status, while the outer tweet's own text is
						 // passed as the third argument.
						 tweet = new Tweet(jsonArray.getJSONObject(i)
								  .getJSONObject("retweeted_status").get("text")
								  .toString(), ((JSONObject) ((JSONObject) jsonArray.getJSONObject(i)
								  .get("retweeted_status"))
								  .get("user")).get("profile_image_url_https").toString(),
								  jsonArray.getJSONObject(i).get("text").toString()) ;
					
					} else { //normal tweet
						
						 // A normal tweet passes its own text as both first and third argument,
						 // with its author's profile image.
						 tweet = new Tweet(jsonArray.getJSONObject(i).get("text")
								  .toString(), ((JSONObject) jsonArray.getJSONObject(i)
								  .get("user")).get("profile_image_url_https")
								  .toString(),jsonArray.getJSONObject(i).get("text").toString()) ;
					}

						 
					mItems.add(tweet);	
					
				}
				
	        } else { //if show in web view 
	        	
	        	// Old views are removed first so a repeated response replaces the web view instead
	        	// of stacking a second one below it.
	        	if( ((LinearLayout) getView().findViewById(R.id.twitter_container)).getChildCount()>0 ){
	        		((LinearLayout) getView().findViewById(R.id.twitter_container)).removeAllViews();
        		}
				
	        	 WebView mWebView = new WebView(getActivity());
	        	 mWebView.setSaveEnabled(true);
	        	 mWebView.getSettings().setJavaScriptEnabled(true);
	        	 mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        	 mWebView.getSettings().setBuiltInZoomControls(true);
	        	 
	        	 mWebView.setWebViewClient(new WebViewClient() {
	        		    @Override
	        		    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
	        		        // A new navigation that arrives before the current page has finished
	        		        // is treated as a redirect.
	        		        if (!loadingFinished) {
	        		            redirect = true;
	        		        }

	        		        loadingFinished = false;
	        		        // Loading the url in this same WebView and returning true keeps the
	        		        // navigation inside this view.
	        		        mWebView.loadUrl(urlNewString);
	        		        return true;
	        		    }

	        		    @Override
	        		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		        super.onPageStarted(view, url, favicon);
	        		        loadingFinished = false;
	        		      startSpinner();
	        		    }

	        		    @Override
	        		    public void onPageFinished(WebView view, String url) {
	        		        if(!redirect){
	        		            loadingFinished = true;
	        		        }

	        		        // Example: page A starts, then redirects to B before finishing, which
	        		        // sets redirect. When A finishes, redirect is cleared and the spinner
	        		        // stays. When B finishes, redirect is false, loadingFinished becomes
	        		        // true and the spinner is removed.
	        		        if(loadingFinished && !redirect){
	        		            removeSpinner();
	        		        } else{
	        		            redirect = false;
	        		        }

	        		    }
	        		    
	        		    @Override
	        			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        				// Cancelling refuses any page whose certificate check fails, so such a
	        				// page is not shown.
	        				handler.cancel() ;
	        			}
	        		});
	        	 
	        	
	        	// A missing "url" key throws JSONException here, and the catch below then skips
	        	// adding the web view.
	        	url=   jsonItems.getString("url");
	        	mWebView.loadUrl(url);
	        	
	        	
	        	((LinearLayout) getView().findViewById(R.id.twitter_container)).addView(mWebView);
	        	
	        }
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
	}
	private TextView mTvIfEmptyListView;

	@Override
	public void onResume() {

		super.onResume();
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			startSpinner();
		} else if (mItems.size() == 0 && url.equals("")) {
			loadData();
		} else {
			removeSpinner();
		}
	}

	/**
	 * Cuts the string right after the first whole-word match of target, keeping an optional comma
	 * before it and the target itself. Example: "a,b,c" with target "b" matches ",b,c" and yields
	 * "a,b". target goes into the pattern unescaped, so regex characters in it act as pattern
	 * syntax. With no match, the string comes back unchanged.
	 */
	public static String deleteLastOccurrence(String original, String target) {
		return original.replaceAll("(,)?\\b" + target + "\\b.*", "$1" + target);
	}

	@Override
	protected TwitterListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new TwitterListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<Tweet> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<Tweet>();
		}
		return mItems;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.twitter_get_error;
	}
	
	private class TwitterListAdapter extends ArrayAdapter<Tweet> {
		 /**
		  * Taken from the application once per adapter and reused for every row.
		  */
		 ImageLoader imageLoader = getRalnovioApp()
				.getImageLoader();

		Context context;
		LayoutInflater mInflater;

		public TwitterListAdapter(Context context, ArrayList<Tweet> items) {
			super(context, R.layout.twitterlistitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			
			if (view == null) {
				view = mInflater.inflate(R.layout.twitterlistitem, parent, false);
			}
			Tweet item = mItems.get(position);

			//set text 
			((TextView) view.findViewById(R.id.text))
					.setText(Html.fromHtml(item.getMessage()));
			//set regular text color
			((TextView) view.findViewById(R.id.text))
					.setTextColor(((RalnovioApplication) context
							.getApplicationContext())
							.getColor("regular_text_color"));
			
			// Runs after the HTML text is set, turning plain web URLs in it into links; the link
			// color set next applies to them.
			Linkify.addLinks(((TextView) view.findViewById(R.id.text)),
					Linkify.WEB_URLS);
			
			
			//set link color from selected_color
			((TextView) view.findViewById(R.id.text))
					.setLinkTextColor(((RalnovioApplication) context
							.getApplicationContext()).getColor("selected_color"));

		
			 ImageView itemImage = ((ImageView) view.findViewById(R.id.thumbnail));
			
			 // A value of 0 or less is treated below as meaning no placeholder image is available.
			 final int dummyImageId = Twitter.this.getRalnovioApp()
						.getDrawableImage("dummy_image");							

			 
			 //load the larger profile image, showing the dummy image meanwhile
			 imageLoader.displayImage(
						item.getThumbnail().replace("_normal", "_reasonably_small"), itemImage, null,
						new SimpleImageLoadingListener() {

							// Shows the placeholder, or clears the image, so a recycled row does
							// not briefly show the previous tweet's picture while the new one
							// loads.
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								if (dummyImageId > 0) {
									((ImageView) view).setImageResource(dummyImageId);
								} else {
									((ImageView) view).setImageBitmap(null);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								// Retries the same URI once without this listener, so a second
								// failure does not start another retry.
								imageLoader.displayImage(imageUri, (ImageView) view);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
							}

						});
			
			 
			//set background for this item on odd and even items
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			
			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();	
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			
			GradientDrawable backgroundDrawable;
			
			// These backgrounds have no pressed or selected state, in line with isEnabled
			// returning false; position 0 gets the even color.
			backgroundDrawable = position % 2 != 0 ? backgroundOdd
					: backgroundEven;

			view.setBackgroundDrawable(backgroundDrawable);
			

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row reports itself as disabled, so rows cannot be clicked or selected.
			return false; 
		}

		
	}
}
