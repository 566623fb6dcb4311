/*
 * Fetches the Twitter setting for this sub-app with "ACTION_GET_TWITTER_USERNAME". On success it
 * hides itself and opens, in the tab content area, either a TwitterSingleTimeline when the
 * response has "tweets" or a TwitterWebView when it has "url". image, text, title and items are
 * saved in onSaveInstanceState and restored in onCreate, and onResume uses them to decide whether
 * to load again. The new fragment receives its data, its own tag and the sub-app code through
 * arguments.
 */
package com.ralnovio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.AboutItem;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Twitter3 extends HttpFragment  {

	private ArrayList<AboutItem> items;
	private TextView empty_list_view_message;
	private LinearLayout itemcontainer;
	private LinearLayout textcontainer;
	private ImageView mImage;
	private String image;
	private String text;
	private String title;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activiteitenbank;
	}	

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TWITTER_USERNAME";
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	
	        //init from instance if available
			if ( savedInstanceState != null ) {
				image = savedInstanceState.getString("image" );
				text = savedInstanceState.getString( "text" );
				title = savedInstanceState.getString( "title" );
				// Reads back the list stored with putSerializable in onSaveInstanceState.
				items = (ArrayList<AboutItem>) savedInstanceState.get("items");

			} else {
				// A fresh start uses empty strings and an empty list, which onResume reads as
				// nothing loaded yet.
				image = "";
				text = "";
				title = "";
				items = new ArrayList<AboutItem>();
			}	
		
	    }

	 @Override
	    public void onSaveInstanceState( Bundle outState ) {
	    	outState.putString("image",image);
	    	outState.putString("text", text );
	    	outState.putString( "title", title );
	    	outState.putSerializable("items", items);

	        super.onSaveInstanceState( outState );
	    }


	 

	 @Override
	 public void onResume() {
	 	super.onResume();		
	 	
	 	// Shows the spinner while this action is in flight. Otherwise it reloads only when title,
	 	// image and items are all empty (text is not checked) and no timeline is shown over it.
	 	if (HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) {
	 		startSpinner();
	 	} else if (title.equals("") && image.equals("") && items.size()==0 && !isHidden()) {
	 		loadData();
	 	} else {
	 		removeSpinner();
	 	}
	 }

	@Override
  	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	 	View view = super.onCreateView(inflater, container, savedInstanceState);
 
  	 	view.setBackgroundResource(this.getResources().getColor(R.color.transparent));
  	 	
  	 	return view;
  	 }

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent request) {
		
		Log.i("Twitter", "http response success");
		// Only this action is handled here; responses for other actions are neither handled nor
		// passed on to the superclass.
		if (requestAction.equals("ACTION_GET_TWITTER_USERNAME")) {
			
			//open the timeline list or the web view, depending on the response
			
			if ( jsonResponse !=null ) {
								
				try {
					// "tweets" is checked first, so a response with both keys opens the timeline;
					// with neither key nothing is opened.
					if (  jsonResponse.has("tweets") ){
						String fragmentTag = "TwitterSingleTimeline";
						Bundle tmpArgs = new Bundle();
					    // The array is passed as its JSON text, since a Bundle cannot hold a
					    // JSONArray directly.
					    tmpArgs.putString("tweets",jsonResponse.getJSONArray("tweets").toString());
						tmpArgs.putString("fragmentTag", fragmentTag);
						tmpArgs.putString("code", getSubAppCode() ); //send subAppCode to identify submenu

						Fragment newfragment = Fragment.instantiate(getActivity(),
								 TwitterSingleTimeline.class.getName(), tmpArgs);

						Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());

						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						// Hiding rather than removing keeps this fragment in place; the isHidden
						// check in onResume then stops it from loading again while the new
						// fragment covers it.
						transaction.hide(curFragment);

						// The tag used here matches the fragmentTag argument sent to the new
						// fragment.
						transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);

						transaction.addToBackStack(null);

						transaction.commit();
					
					} else if (  jsonResponse.has("url") ){
						String fragmentTag = "TwitterWebView";
						Bundle tmpArgs = new Bundle();
					    tmpArgs.putString("url",jsonResponse.getString("url"));
						tmpArgs.putString("fragmentTag", fragmentTag);
						tmpArgs.putString("code", getSubAppCode() ); //send subAppCode to identify submenu

						Fragment newfragment = Fragment.instantiate(getActivity(),
								 TwitterWebView.class.getName(), tmpArgs);

						Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(
								getFragmentTag());

						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.hide(curFragment);

						transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);

						transaction.addToBackStack(null);

						transaction.commit();
					
					} 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			
			// Runs after navigation, and also when the response is null or JSON parsing failed.
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, request);
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.twitter_get_error;
	}
}
