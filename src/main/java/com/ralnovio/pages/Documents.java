/*
 * Shows the media items fetched with the ACTION_GET_MEDIA request as a grid of square-ish
 * thumbnails, with a video badge on video entries. addItems turns each JSON entry into an image or
 * video item and appends it to mItems, the list the adapter was built on. calcAndSetNumColumns
 * picks 4 or 8 columns from the screen shape when the view is created and again on every
 * configuration change. MediaAdapter sizes each cell from that column count, loads its thumbnail,
 * and opens MediaPager on tap with the whole list and the tapped position.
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
 * Simple docs
 * 
 */
public class Documents extends HttpAdapterViewFragment<ArrayAdapter<MediaItem>,MediaItem> {

	/**
	 * Created lazily by getAdapter and backed by mItems, so items appended to mItems are the ones
	 * the grid shows.
	 */
	private MediaAdapter mAdapter;
	private ArrayList<MediaItem> mItems;
	/**
	 * Shared with MediaAdapter.getView, which divides the screen width by it; it must never be 0.
	 */
	private int mNumColumns = 4;
	/**
	 * Last computed cell height in pixels; overwritten on every getView call.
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
		// The adapter's imageLoader field is filled from getRalnovioApp when the adapter is built,
		// so this must first run after onCreate; before that the app reference is null.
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
			// Each entry needs type, title, description, thumbnail and itemid; a missing key
			// throws and ends the loop, keeping only the entries already appended.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				String type = tmp.getString("type");
				String title = tmp.getString("title");
				String description = tmp.getString("description");
				String thumbnail = tmp.getString("thumbnail");
				int id = tmp.getInt("itemid");
				
				// Only the exact type "video" makes a video item, which also needs video and rtsp
				// keys; any other type is treated as an image and needs an image key.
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
			// Parse errors are only logged, so a bad response yields a partial or empty grid
			// rather than an error.
			e.printStackTrace();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation flips the width/height comparison, so the column count is recomputed and the
		// adapter redraws every cell with heights based on the new count.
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
        

        
        // Landscape (wider than tall) gets 8 columns; a square or portrait screen gets 4.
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
		// The padding goes on the holder around the grid, not on the grid itself, so the grid's
		// background stays inside it.
		view.findViewById(R.id.gridview_holder).setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		
		// Runs after the superclass has created the view, because it casts getAdapterView to a
		// GridView and sets its column count.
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
	       	 
				// A recycled cell is reused as-is, so every property below is reset on each call
				// to avoid showing the previous item's image, height or overlay.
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
				
				// Splits a 20dp margin across the columns. For example, 1080px wide, 4 columns and
				// density 3: 20dp is 60px, so 1080/4 − round(60/4) = 270 − 15 = 255px.
				mGridItemHeight = (screenwidth / mNumColumns) - Math.round(px/mNumColumns);
				
				view.getLayoutParams().height = mGridItemHeight;
				
				final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
				
				// The placeholder is set again when loading starts; if the dummy_image id is not
				// positive the view is cleared instead.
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
						// A failed load is retried once with no listener, so a second failure just
						// ends there.
						imageLoader.displayImage(imageUri, (ImageView) view);
					}
				});
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, MediaPager.class);
						// The whole list goes as a Serializable extra together with the tapped
						// index, so the pager can page through every item starting at this one.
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
