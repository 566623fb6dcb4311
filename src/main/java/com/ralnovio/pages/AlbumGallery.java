/*
 * Shows the photos of one remote album, from either a Facebook-style or a Picasa-style JSON feed,
 * as a grid of square thumbnails. loadData sends the request through HttpRequestServiceHelper, and
 * the response callbacks pass on only responses whose albumId matches this album. addItems parses
 * a response into two parallel lists: thumbnail URLs in mItems for the grid and full-size URLs in
 * bigitems for the pager opened on tap. The column count follows screen orientation and is
 * recomputed on configuration changes, while album id, user name and source type survive
 * recreation through the saved state.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumGallery extends HttpAdapterViewFragment { 

	private ImageAdapter mAdapter;
	/**
	 * Thumbnail URLs shown in the grid; index i matches index i of bigitems.
	 */
	private ArrayList<String> mItems;
	private String mAlbumId;
	private String username;
	private String type;
	/**
	 * Full-size URLs handed to AlbumPager; recreated empty on each onCreateView.
	 */
	private ArrayList<String> bigitems;
	/**
	 * Cell height in pixels, recomputed in every getView call.
	 */
	int mGridItemHeight;
	/**
	 * Set to 4 in portrait and 8 in landscape by calcAndSetNumColumns.
	 */
	private int mNumColumns = 4;
	
	@Override
	protected int getLayoutId() {
		return R.layout.albumgallery;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_ALBUM_PHOTOS";
	}

	@Override	
	protected ImageAdapter getAdapter() {		
		// Created lazily over the list from getItems, so URLs appended to mItems reach the grid
		// through that same list object.
		if(mAdapter == null) {
			mAdapter = new ImageAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<String> getItems() {
		if(mItems == null) {
			mItems = new ArrayList<String>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// type selects the JSON shape: "facebook" reads the entries of data[], and "picasa"
			// reads feed.entry[] with URLs under media$group. Any other type adds nothing. A
			// JSONException stops parsing and keeps the entries already added.
			if(type.equals("facebook")) {
				JSONArray jsonarray = jsonItems.getJSONArray("data");
					for(int i=0; i <= jsonarray.length()-1; i++){
						JSONObject item = jsonarray.getJSONObject(i);
						// Both are read before either is added, so the two lists stay in step.
						String picture = item.getString("picture");
						bigitems.add(item.getString("source"));
						mItems.add(picture);
					}
			}
			else if(type.equals("picasa")) {
				JSONObject feed = jsonItems.getJSONObject("feed");
				JSONArray jsonarray = feed.getJSONArray("entry");
					for(int i=0; i <= jsonarray.length()-1; i++){
						// Picasa entries use the first thumbnail for the grid and the first
						// media$content for the full-size image. Both URLs are read before either
						// list is touched.
						JSONObject item = (JSONObject) jsonarray.get(i);
						JSONObject mediagroup = item.getJSONObject("media$group");
						JSONArray thumbnails = mediagroup.getJSONArray("media$thumbnail");
						JSONObject thumbnail = (JSONObject) thumbnails.get(0);
						String url = thumbnail.getString("url");
						JSONArray contents = mediagroup.getJSONArray("media$content");
						JSONObject content = (JSONObject) contents.get(0);
						bigitems.add(content.getString("url"));
						mItems.add(url);
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		// Nothing is saved while type is null.
		if(type != null) {
			outState.putString("albumId", mAlbumId);
			outState.putString("username", username);
			outState.putString("type", type);
		}
		super.onSaveInstanceState(outState);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // An orientation change recomputes the column count and redraws the cells, whose height
	    // depends on it.
	    calcAndSetNumColumns();
	    mAdapter.notifyDataSetChanged();
	}
	
	private void calcAndSetNumColumns() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width, height;
		// Display.getSize needs API 13; older devices use the deprecated width and height getters.
		if(android.os.Build.VERSION.SDK_INT < 13) 
		{
			@SuppressWarnings("deprecation")
			int tempwidth = display.getWidth(); @SuppressWarnings("deprecation")
			int tempheight = display.getHeight();
			width = tempwidth;
			height = tempheight;
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		// A window wider than it is tall counts as landscape: 1280x720 gives 8 columns, and
		// 720x1280 gives 4.
		if(width > height) {
			mNumColumns = 8;
		}
		else {
			mNumColumns = 4;
		}
		((GridView) getAdapterView()).setNumColumns(mNumColumns);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Saved state is used ahead of the arguments so a recreated fragment keeps the same
		 // album. Without arguments the fields default to empty strings.
		 if (savedInstanceState != null) {
			 mAlbumId = savedInstanceState.getString("albumId");
			username = savedInstanceState.getString("username");
			type = savedInstanceState.getString("type");
		 } else {
			 mAlbumId = getArguments() != null ? getArguments().getString("albumid") : "";
			username = getArguments() != null ? getArguments().getString("username") : "";
			type = getArguments() !=null ? getArguments().getString("type"): "";
		 }
		 // bigitems must exist before any response is parsed into it.
		 bigitems = new ArrayList<String>();	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		((GridView) getAdapterView()).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((GridView) getAdapterView()).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		((GridView) getAdapterView()).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		view.findViewById(R.id.gridview_holder).setPadding(
				getRalnovioApp().getPaddingLeft(), 
	        	getRalnovioApp().getPaddingTop(),
	        	getRalnovioApp().getPaddingRight(), 
	        	getRalnovioApp().getPaddingBottom());
		
		// This needs the grid created by super.onCreateView, so it runs after that call.
		calcAndSetNumColumns();
		return view;
	}
	
	/**
	 * While resumed, this fragment is registered with the Main activity as its sub-tab fragment,
	 * and the registration is cleared on pause. The host activity must be Main for the casts to
	 * succeed.
	 */
	@Override
	public void onResume() {
		((Main)getActivity()).setSubTabFragment(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		((Main)getActivity()).setSubTabFragment(null);
		super.onPause();
	}
	
	@Override
	protected void loadData() {
		// The spinner starts before the request. The source type picks the helper call, and Picasa
		// also needs the user name; an unknown type sends no request.
		startSpinner();
		if(type.equals("facebook")) {
			HttpRequestServiceHelper.getFacebookAlbumPhotos(getRalnovioApp(), getSubAppCode(), getPageId(), mAlbumId);
		}
		else if (type.equals("picasa")){
			HttpRequestServiceHelper.getPicasaAlbumPhotos(getRalnovioApp(), getSubAppCode(), getPageId(), username, mAlbumId);
		}
	}
	

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		Log.i("albumgallery","succes!");
		Log.i("albumgallery", intent.getStringExtra("albumId") + " == " + mAlbumId);
		// Responses carry the album id they were requested for. Replies for any other album are
		// dropped, so an earlier gallery's response cannot fill this one.
		if(intent.getStringExtra("albumId").equals(mAlbumId)){
			super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
		}
	}



	@Override
	public void onHttpResponseError(String requestAction, int statusCode,
			String strResponse, JSONObject jsonResponse, Intent intent) {
		if(intent.getStringExtra("albumId").equals(mAlbumId)){
			super.onHttpResponseError(requestAction, statusCode, strResponse, jsonResponse, intent);
		}
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.albumgallery_error;
	}


	/**
	 * Grid adapter over mItems; it keeps a view holder in each cell's tag so recycled cells skip
	 * the findViewById lookups.
	 */
	private class ImageAdapter extends ArrayAdapter<String> {

	    Context context;
	    LayoutInflater mInflater;

		public ImageAdapter(Context context, ArrayList<String> items) {
			super(context, R.layout.albumgalleryitem, items) ;
			this.context = context;
			this.mInflater = (LayoutInflater) context
					.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
		}
		
		private class ViewHolder {
			ImageView ivGridItem;
			ProgressBar pbSpinner;
		} 
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.albumgalleryitem, parent, false);
				holder = new ViewHolder();
				holder.ivGridItem = (ImageView) convertView.findViewById(R.id.image);
				holder.pbSpinner = (ProgressBar) convertView.findViewById(R.id.loading);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int screenwidth = display.getWidth();
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			// square cells: column width minus a share of the 20dp margin
			mGridItemHeight = (screenwidth / mNumColumns) - Math.round(px / mNumColumns);
			convertView.getLayoutParams().height = mGridItemHeight;
			final ViewHolder finalHolder = holder;
			
			// A configured placeholder drawable (id > 0) is shown while loading; otherwise the
			// cell is cleared so a recycled view does not keep its old image. A failed load swaps
			// in the system delete icon.
			int dummyImageId = ((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image");
			
			getRalnovioApp().getImageLoader().displayImage(mItems.get(position), holder.ivGridItem, null, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if(dummyImageId > 0){
							finalHolder.ivGridItem.setImageResource(dummyImageId);
						}
						else{
							finalHolder.ivGridItem.setImageBitmap(null);
						}
						finalHolder.pbSpinner.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						finalHolder.pbSpinner.setVisibility(View.GONE);
						finalHolder.ivGridItem.setImageResource(android.R.drawable.ic_delete);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						finalHolder.pbSpinner.setVisibility(View.GONE); 
					}
				});
			// A tap opens AlbumPager with all full-size URLs and this position, which relies on
			// mItems and bigitems keeping the same order.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, AlbumPager.class);
					i.putExtra("items", bigitems);
					i.putExtra("position", position);
					startActivity(i);
				}
			});
			return convertView;
			
		}	
	}
}
