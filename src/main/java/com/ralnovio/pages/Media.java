/*
 * Fetches media with the ACTION_GET_MEDIA request and lays it out as a thumbnail grid in which
 * video entries carry an overlay badge. JSON entries become image or video items in mItems, the
 * list the lazily built MediaAdapter wraps. The column count, 8 in landscape and 4 otherwise, is
 * set when the view is created and again on configuration changes, and each cell's height is
 * derived from it. Tapping a cell starts MediaPager with the full item list and the tapped index.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.MediaImageItem;
import com.ralnovio.models.MediaItem;
import com.ralnovio.models.MediaVideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple media
 * 
 */
public class Media extends HttpAdapterViewFragment<ArrayAdapter<MediaItem>,MediaItem> {

	private MediaAdapter mAdapter;
	private ArrayList<MediaItem> mItems;
	/**
	 * Read by getView as a divisor for the cell height, so it must stay positive.
	 */
	private int mNumColumns = 4;
	/**
	 * Holds only the height computed by the most recent getView call.
	 */
	private int mGridItemHeight;
	
	@Override
	protected int getLayoutId() {
		return R.layout.media;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MEDIA";
	}

	@Override
	protected MediaAdapter getAdapter() {
		// The adapter's imageLoader field calls getRalnovioApp during construction, which returns
		// null until onCreate has run, so the first call must come after that.
		if (mAdapter == null) {
			mAdapter = new MediaAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<MediaItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<MediaItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// Appends to mItems directly; a missing key in any entry throws and stops parsing, so
			// entries before it remain and later ones are skipped.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				String type = tmp.getString("type");
				String title = tmp.getString("title");
				String description = tmp.getString("description");
				String thumbnail = tmp.getString("thumbnail");
				int id = tmp.getInt("itemid");
				
				// Only the exact string "video" builds a video item, which also needs video and
				// rtsp keys; every other type builds an image item from an image key.
				if(type.equals("video")) {
					String video = tmp.getString("video");
					String rtsp = tmp.getString("rtsp");
					mItems.add(new MediaVideoItem(id, type,thumbnail,title,description,video,rtsp));
				} else {
					String image = tmp.getString("image");
					mItems.add(new MediaImageItem(id, type,thumbnail,title,description,image));
				}
			}
		} catch (JSONException e) {
			// A parse failure is only logged and is not reported to the caller.
			e.printStackTrace();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation the width/height comparison may flip, so the grid gets a new column count
		// and notifyDataSetChanged makes every cell recompute its height.
		calcAndSetNumColumns();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Calcs out number of columns required and saves.
	 */
	private void calcAndSetNumColumns() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth;
		int screenHeight;

		// Display.getSize is only available from API 13
		if(Build.VERSION.SDK_INT < 13) {
	        screenWidth = display.getWidth();
	        screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
	        screenHeight = size.y;
		}
        

        
        // Wider than tall gives 8 columns; equal or taller gives 4.
        if(screenWidth > screenHeight) {
        	mNumColumns = 8;
        } else {
        	mNumColumns = 4;
        }
        
        ((GridView)getAdapterView()).setNumColumns(mNumColumns);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((GridView)getAdapterView()).setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((GridView)getAdapterView()).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		// Padding is set on the surrounding holder rather than on the grid, so the grid's own
		// background is inset.
		view.findViewById(R.id.gridview_holder).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		
		// The cast to GridView requires the superclass to have created the adapter view already,
		// which is why this comes after super.onCreateView.
		calcAndSetNumColumns();
		
		return view;
	}
	

	@Override
	protected int getErrorMessageId() {
		return R.string.media_get_error;
	}
	
	private class MediaAdapter extends ArrayAdapter<MediaItem> {
		 private ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		 LayoutInflater mInflater;
		 Context context;
	        public MediaAdapter(Context context, ArrayList<MediaItem> items) {
	        	super(context, R.layout.mediaitem, items);
	        	this.context = context;
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }

	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	FrameLayout view;
	       	 
				// Recycled cells keep the previous image, height, click target and overlay, so all
				// of them are reset below for the current position.
				if (convertView == null) {
	       		 view = (FrameLayout)mInflater.inflate(R.layout.mediaitem, parent, false);
	            } else {
	           		view = (FrameLayout)convertView;
	   			}
				ImageView iv = (ImageView) view.findViewById(R.id.image);
				iv.setImageResource(((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image"));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// calculate height of grid view item
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int screenwidth = display.getWidth();
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
				
				// Each column gives up its share of a 20dp margin. For example, 720px wide, 8
				// columns and density 2: 20dp is 40px, so 720/8 − round(40/8) = 90 − 5 = 85px.
				mGridItemHeight = (screenwidth / mNumColumns) - Math.round(px/mNumColumns);
				
				view.getLayoutParams().height = mGridItemHeight;
				
				final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
				
				// While loading, the cell shows dummy_image if that id is positive, or no bitmap
				// otherwise.
				imageLoader.displayImage(getItem(position).getThumbnail(), iv, null, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if(dummyImageId > 0) {
							((ImageView) view).setImageResource(dummyImageId);
						} else {
							((ImageView) view).setImageBitmap(null);
						}
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// Retries the failed URL once through the plain overload; no listener is
						// attached, so a second failure ends there.
						imageLoader.displayImage(imageUri, (ImageView) view);
					}
				});
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, MediaPager.class);
						// Sends the entire list as a Serializable extra plus the tapped index, so
						// the pager opens at this item and can move to the others.
						intent.putExtra("items", getItems());
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
				
				// videooverlay layer
				view.findViewById(R.id.ivVideoOverlay).setVisibility(getItem(position).getType().equals("video") ? View.VISIBLE : View.GONE);
				
				return view;
	        }
		}

}
