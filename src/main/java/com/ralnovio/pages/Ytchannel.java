/*
 * Lists YouTube channels from one HTTP answer and opens a YtchannelPage fragment for a chosen
 * channel. onHttpResponseSuccess and onCreate both pass the raw JSON text to addItems, which fills
 * mItems, the list behind YoutubeListAdapter. When exactly one channel results, goToSinglePage
 * opens it at once instead of leaving the list on screen. Only the raw response goes into the
 * instance state, so a recreated fragment rebuilds its items in onCreate before onCreateView
 * attaches the adapter. The spinner overrides switch the list's empty view between the spinner and
 * the empty-list message.
 */
package com.ralnovio.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.YtChannel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ytchannel extends HttpFragment {
	private Context context;
	private ListView mListView;
	private TextView mTvIfEmptyListView;
	/**
	 * The adapter is backed by this list and shows changes to it after notifyDataSetChanged. It is
	 * created in onCreate on restore and in onCreateView otherwise.
	 */
	private ArrayList<YtChannel> mItems;
	private YoutubeListAdapter mAdapter;
	/**
	 * Raw text of the last successful answer, and the only content written to the instance state.
	 */
	private String mStrResponse;

	@Override
	protected int getLayoutId() {
		return R.layout.ytchannel;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_YOUTUBE_CHANNEL";
	}

	private void addItems(String strResponse) {
		JSONObject json;
		try {
			json = new JSONObject(strResponse);
			if(json.has("channels")) {
				JSONArray items = json.getJSONArray("channels");
				
				for(int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					String user = o.getString("user");
					String title = o.getString("title");
					String thumbnail = o.getString("thumbnail");
					thumbnail = thumbnail.replace("http://", "https://");
					mItems.add(new YtChannel(title, thumbnail, user));			
				}
			}
			if(json.has("ytchannel")) {
				if(mItems.size() == 0) {
					String theUser = json.getString("ytchannel");
					if(!theUser.equals("")) {
						mItems.add(new YtChannel("", "", theUser));
					}
				}
			}
			
			// Exactly one item, from channels or from the fallback, skips the list. Zero or
			// several items leave the list shown.
			if(mItems.size() == 1) {
				goToSinglePage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces this list with the page for mItems.get(0). The current fragment is hidden, not
	 * removed, and the transaction goes on the back stack, so Back returns to the list. mItems
	 * must be non-empty. Nothing happens while the page is already open, as on a restored back stack.
	 */
	public void goToSinglePage() {
		String youtubeFragmentTag = "YtchannelPage";
		if (getActivity().getSupportFragmentManager().findFragmentByTag(youtubeFragmentTag) != null) {
			return;
		}

		Bundle tmpArgs = new Bundle();
		tmpArgs.putString("user", mItems.get(0).getUser());
		tmpArgs.putString("fragmentTag", youtubeFragmentTag);
		tmpArgs.putString("code", getSubAppCode());

		Fragment newfragment = Fragment.instantiate(getActivity(), YtchannelPage.class.getName(), tmpArgs);

		// The current fragment is looked up by its own tag so it can be hidden under the new page.
		Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		transaction.hide(curFragment);				
		transaction.add(android.R.id.tabcontent, newfragment, youtubeFragmentTag);	
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Rebuilds the list from the saved raw response after super.onCreate has set the app, code and
	 * tag that it needs, so onCreateView finds mItems and mAdapter already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a saved response is restored. Without one, the list and adapter are created in
		// onCreateView and filled by loadData.
		if (savedInstanceState != null && savedInstanceState.getString("strResponse") != null) {
			mStrResponse = savedInstanceState.getString("strResponse");

			mItems = new ArrayList<YtChannel>();
			mAdapter = new YoutubeListAdapter(getActivity(), mItems);
			// Parsing here can already open the single page, before any view exists.
			addItems(mStrResponse);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mStrResponse != null) {
			outState.putString("strResponse", mStrResponse);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onResume() {
		super.onResume();
		if(HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			startSpinner();
		} else {
			// With no items, the data is fetched. With exactly one, it jumps to the single page
			// again on each resume while the list itself is shown.
			if(mItems.size() == 0) {
				Log.i("ytchannel", "onresume: load data");
				loadData();
			} else {
				removeSpinner();
				if(mItems.size() == 1 && !isHidden()) {
					goToSinglePage();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		// Skipped when onCreate has already built the restored list and adapter.
		if (mItems == null) {
			mItems = new ArrayList<YtChannel>();
			mAdapter = new YoutubeListAdapter(getActivity(), mItems);
		}

		if (mTvIfEmptyListView == null) {
			mTvIfEmptyListView = (TextView)view.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		}


		// The ListView is set up once per fragment instance, and later onCreateView calls keep it
		// with its listener.
		if (mListView == null) {
			mListView = (ListView) view.findViewById(R.id.mlist);
			// The empty header and footer views shift list positions by one, which the click
			// handler allows for.
			mListView.addHeaderView(new View(getActivity()));
			mListView.addFooterView(new View(getActivity()));
			mListView.setAdapter(mAdapter);

			if(getRalnovioApp().getBool("has_list_divider")){
				mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
			} else {
				mListView.setDividerHeight(0);
			}

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int which, long arg3) {
					Log.v("curfrag 1", getFragmentTag());
					Log.v("curfrag 2", YtchannelPage.class.getName());

					// This tag differs from the one goToSinglePage uses, so its already-open check
					// does not see pages opened from the list.
					String youtubeFragmentTag = "youtubepage";

					Bundle tmpArgs = new Bundle();
					// position 0 is the list header
					tmpArgs.putString("user", mItems.get(which-1).getUser());
					tmpArgs.putString("fragmentTag", youtubeFragmentTag);
					tmpArgs.putString("code", getSubAppCode());

					Fragment newfragment = Fragment.instantiate(getActivity(), YtchannelPage.class.getName(), tmpArgs);

					Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

					// Slide animations for entering and leaving, and for both directions of a
					// back-stack pop.
					transaction.setCustomAnimations( android.R.anim.slide_in_left,android.R.anim.slide_out_right,android.R.anim.slide_in_left , android.R.anim.slide_out_right);
					transaction.hide(curFragment);				
					transaction.add(android.R.id.tabcontent, newfragment, youtubeFragmentTag);	
					transaction.addToBackStack(null);
					transaction.commit();
					((Main)getActivity()).setBackButton();
				}
			});
			mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);

			mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
			mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			mListView.setHeaderDividersEnabled(false);
			mListView.setFooterDividersEnabled(false);

			mListView.setBackgroundColor(getResources().getColor(R.color.transparent));

			mListView.setFadingEdgeLength(0);
			mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}

		if (getRalnovioApp().getBool("has_tabcontent_padding")) {
			view.setBackgroundResource(getResources().getColor(R.color.transparent));
		}
		
		return view;
	}

	@Override
	public void onHttpResponseSuccess(String action, String strResponse, JSONObject jsonResponse,
			Intent i) {
		// The raw response is stored for instance-state restore. mItems is cleared, then rebuilt.
		// The adapter is notified even when addItems has navigated away to the one item, so the
		// list shown again on Back matches its items.
		if (action.equals("ACTION_GET_YOUTUBE_CHANNEL")) {
			mStrResponse = strResponse;
			mItems.clear();
			addItems(strResponse);
			mAdapter.notifyDataSetChanged();
			// The base handling runs only for this action.
			super.onHttpResponseSuccess(action, strResponse, jsonResponse, i);
		}
	}


	@Override
	protected boolean startSpinner() {
		// When the base class shows the spinner, it becomes the list's empty view and is shown in
		// place of the list while there are no items.
		if (super.startSpinner()) {
			mListView.setEmptyView(getSpinner());
			return true;
		} 
		else {
			return false;
		}
	}

	@Override
	protected boolean removeSpinner() {
		// Once the spinner is gone, the empty-list message becomes the empty view only when there
		// are no items. Otherwise the spinner stays set as the empty view but is not seen while
		// items exist.
		if (super.removeSpinner()) {
			if (mAdapter.isEmpty()) {
				mListView.setEmptyView(mTvIfEmptyListView);
			}
			return true;
		} 
		else {
			return false;
		}
	}

	/** Adapter for the YouTube channel list items. */
	private class YoutubeListAdapter extends ArrayAdapter<YtChannel> {
		Context context;	    
		// Image loader
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		LayoutInflater mInflater;

		public YoutubeListAdapter(Context context, ArrayList<YtChannel> items) {
			super(context, R.layout.ytchannelitem, items);
			this.context = context;	        
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View view, ViewGroup parent) {	        
			// Rows are recycled, so most properties of a reused view are set again below.
			if (view == null) {	            
				view = mInflater.inflate(R.layout.ytchannelitem, parent, false);
			}
			// The state-list drawable set at the end of this method replaces this selector
			// background.
			view.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector"));		
			ImageView itemImage = (ImageView)view.findViewById(R.id.icon);
			((TextView)view.findViewById(R.id.title)).setText(getItem(position).getTitle());
			((TextView)view.findViewById(R.id.title)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			
			Typeface marker = ((RalnovioApplication)context.getApplicationContext()).getTitleFont();
			((TextView)view.findViewById(R.id.title)).setTypeface(marker);
			
			((TextView)view.findViewById(R.id.text)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			((TextView)view.findViewById(R.id.text)).setMaxLines(6);
			((ImageView)view.findViewById(R.id.arrow)).setVisibility(View.GONE);
	
			((ImageView)view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image"));
			
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			
			// On failure the loader is asked again for the URI, with no listener. On start the
			// icon shows the dummy_image drawable, or no bitmap when its id is not positive.
			imageLoader.displayImage(getItem(position).getThumbnail(), itemImage, null, new SimpleImageLoadingListener() {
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
			
			// mutate gives each drawable its own state, so setColor does not change other
			// drawables made from the same background. The cast requires that background to be a
			// GradientDrawable. New drawables are built each time a row is bound.
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));

			StateListDrawable stlEven = new StateListDrawable();
			stlEven.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			stlEven.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			stlEven.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			// The empty state set matches any state, so it has to come last because a
			// StateListDrawable uses the first entry that matches. Pressed, focused and selected
			// rows show list_selected.
			stlEven.addState(new int[] { }, backgroundEven);  // backgroundPressend nicht hier

			StateListDrawable stlOdd = new StateListDrawable();
			stlOdd.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
			stlOdd.addState(new int[] { android.R.attr.state_focused }, backgroundPressed);
			stlOdd.addState(new int[] { android.R.attr.state_selected }, backgroundPressed);
			stlOdd.addState(new int[] { }, backgroundOdd);

			// Java's remainder keeps the sign. Position 0 gives -1 and gets the odd background,
			// position 1 gives 0 and gets the even one, and rows alternate from there.
			if((position-1)%2 == 0) {
				view.setBackgroundDrawable(stlEven);
			} else {
				view.setBackgroundDrawable(stlOdd);
			}
			return view;
		}
	}	

	@Override
	protected int getErrorMessageId() {
		return R.string.ytchannel_get_error;
	}
	
	/**
	 * Hands this fragment to the host activity's setSubTabFragment. The activity must be a Main,
	 * or the cast throws ClassCastException.
	 */
	public void onFragmentResumeFromBackStack() {
		((Main)getActivity()).setSubTabFragment(this);
	}
}
