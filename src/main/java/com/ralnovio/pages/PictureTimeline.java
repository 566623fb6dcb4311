/*
 * Loads a picture timeline through the HTTP adapter-view base class, turns the JSON reply into
 * PictureTimelineItem objects and shows them in a ListView, one row per item with its first image.
 * The overridden hooks supply the layout, request action, adapter and item list. getAdapter wraps
 * the same list that getItems creates and addItems appends to, so the fragment and the adapter
 * share mItems. Tapping a row opens MagazinePager with that item's id and image URLs. The upload
 * button opens SocialAuthLogin. The screen size read in onCreate scales each loaded row image.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.SocialAuthLogin;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.PictureTimelineItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureTimeline extends HttpAdapterViewFragment {

	private ItemListAdapter mAdapter;
	/**
	 * Created lazily by getItems; the adapter holds this same list instance, so entries appended
	 * by addItems are the ones the adapter renders.
	 */
	private ArrayList<PictureTimelineItem> mItems;
	
	@Override
	protected int getLayoutId() {
		return R.layout.picturetimeline;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_PICTURE_TIMELINE";
	}

	@Override
	protected ItemListAdapter getAdapter() {
		if (mAdapter == null) {
			// Built over getItems() rather than a copy, which ties the adapter's contents to
			// mItems.
			mAdapter = new ItemListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<PictureTimelineItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<PictureTimelineItem>();
		}
		return mItems;
	}
	
	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			// Expects
			// {"items":[{"id":int,"images":[string,...],"description":string,"date":string},...]}.
			// A JSONException ends parsing at the failing entry, and entries already appended stay
			// in the list.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				JSONArray jsonImages = tmp.getJSONArray("images");
				String[] images = new String[jsonImages.length()];
				for (int j = 0; j < jsonImages.length(); j++) {
					images[j] = jsonImages.getString(j);
				}
				mItems.add(new PictureTimelineItem(
						tmp.getInt("id"),
						images,
						tmp.getString("description"),
						tmp.getString("date")
				));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private int screenHeight;
	private int screenWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Raw pixel size of the default display, read once here and used later to scale loaded
		// images.
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ImageView upload = (ImageView)view.findViewById(R.id.upload);
		upload.setImageDrawable(getRalnovioApp().getDrawable("imgupload"));
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent chooserIntent = new Intent(getActivity(), SocialAuthLogin.class);
				chooserIntent.putExtra("code", getSubAppCode());
				chooserIntent.putExtra("pageid", getPageId());
				startActivity(chooserIntent);
			}
		});
		
		ListView listView = ((ListView)getAdapterView());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex,
					long id) {
				// The click position is shifted down by one before indexing mItems, so position 1
				// maps to mItems[0] and position 0 is treated as a row that is not an item.
				itemIndex = itemIndex - 1;
				Intent intent = new Intent(getRalnovioApp(), MagazinePager.class);
				intent.putExtra("id", mItems.get(itemIndex).getId());
				// Passes the whole URL array as a String[] extra, not just the first image shown
				// in the row.
				intent.putExtra("images", mItems.get(itemIndex).getImages());
				startActivity(intent);
			}
		});

		return view;
	}
	
	private class ItemListAdapter extends ArrayAdapter<PictureTimelineItem> {

		private Context context;
		LayoutInflater mInflater;
		/**
		 * Field initializer, so it runs before the constructor body and uses the outer fragment's
		 * app instance.
		 */
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		
		public ItemListAdapter(Context context, ArrayList<PictureTimelineItem> items) {
			super(context, R.layout.picturetimelineitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflation, child lookups and text colors happen only for a new row view. Recycled
			// views get their cached holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.picturetimelineitem,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.description);
				viewHolder.tvDescription.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				viewHolder.tvDate = (TextView) convertView.findViewById(R.id.date);
				viewHolder.tvDate.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.number);
				viewHolder.tvNumber.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// mutate() on a fresh copy gives each row its own GradientDrawable, so setColor does
			// not recolor the shared content-block background used by other rows.
			GradientDrawable backgroundEven = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			GradientDrawable backgroundOdd = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));

			// A StateListDrawable uses the first state set that matches. The empty set matches any
			// state, so it must come last, or the pressed, focused and selected colour would never
			// show.
			StateListDrawable statesEven = new StateListDrawable();
			statesEven.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
			statesEven.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
			statesEven.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
			statesEven.addState(new int[] { }, backgroundEven);
			
			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
			statesOdd.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
			statesOdd.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
			statesOdd.addState(new int[] { }, backgroundOdd);

			// Rows 0, 2, 4… get list_even and rows 1, 3, 5… get list_odd.
			if(position % 2 == 0) {
				convertView.setBackgroundDrawable(statesEven);
			} else {
				convertView.setBackgroundDrawable(statesOdd);
			}
			
			// A value of 0 or less means no placeholder resource is available; onLoadingStarted
			// then clears the bitmap instead.
			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
			
			// Visibility is set in both branches because a recycled row may still be GONE from an
			// earlier item with no description.
			if(getItem(position).getDescription().equals("")) {
				viewHolder.tvDescription.setVisibility(View.GONE);
			} else {
				viewHolder.tvDescription.setVisibility(View.VISIBLE);
				viewHolder.tvDescription.setText(getItem(position).getDescription());
			}
			viewHolder.tvDate.setText(getItem(position).getDate());
			// Shows the image count, for example 3 URLs gives "3 foto".
			viewHolder.tvNumber.setText(getItem(position).getImages().length + " foto");
			
			imageLoader.displayImage(getItem(position).getImages()[0], viewHolder.ivImage, null, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Resetting the image at load start stops a recycled row from showing the
					// previous item's picture while the new one loads.
					if (dummyImageId > 0) {
						((ImageView)view).setImageResource(dummyImageId);
					} else {
						((ImageView)view).setImageBitmap(null);
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Retries the same URI with no listener, so the retry neither shows the
					// placeholder nor resizes the view.
					imageLoader.displayImage(imageUri, (ImageView)view);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					float bmapWidth = loadedImage.getWidth();
					float bmapHeight = loadedImage.getHeight();							
							
					// Scale to fit the screen while keeping the aspect ratio
					float wRatio = (float)screenWidth/bmapWidth;
					float hRatio = (float)screenHeight/bmapHeight;
							
					// The smaller ratio makes both sides fit. For a 1080x1920 screen and a
					// 540x1440 bitmap, wRatio is 2.0 and hRatio is about 1.333, so the view
					// becomes 720x1920.
					float ratioMultiplier = wRatio;
					if (hRatio < wRatio) {
						ratioMultiplier = hRatio;
					}
							
					int newBmapWidth = (int)(bmapWidth * ratioMultiplier);
					int newBmapHeight = (int)(bmapHeight * ratioMultiplier);
							
					// Replaces the view's layout params with the scaled size, which also discards
					// any earlier width and height set on the image view.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newBmapWidth, newBmapHeight);
					view.setLayoutParams(lp);
					view.refreshDrawableState();
				}
			});
			return convertView;
		}
	}

	/**
	 * Child views cached per row view through setTag and getTag.
	 */
	private class ViewHolder {
		HorizontalScrollView ivHsv;
		TextView tvDate;
		TextView tvDescription;
		ImageView ivImage;
		TextView tvNumber;
	}

	/**
	 * String resource id this fragment supplies to the base class as its error message.
	 */
	@Override
	protected int getErrorMessageId() {
		return R.string.news_get_error;
	}
}
