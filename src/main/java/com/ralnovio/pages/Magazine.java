/*
 * Lists magazines fetched with the ACTION_GET_MAGAZINE request, each row showing a styled title
 * and the first page thumbnail on a striped, state-aware background. addItems builds a
 * MagazineItem from each JSON entry with arrays of page image and thumbnail URLs and appends it to
 * mItems, the list the adapter reads. The item click handler shifts the list position down by one
 * before indexing mItems and opens MagazinePager with that magazine's id and page images.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpAdapterViewFragment;
import com.ralnovio.models.MagazineItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Magazine
 * 
 */
public class Magazine extends HttpAdapterViewFragment<ArrayAdapter<MagazineItem>,MagazineItem> {

	private MagazineListAdapter mAdapter;
	/**
	 * Shared by the adapter, addItems and the click handler; list positions are mapped into it by
	 * index.
	 */
	private ArrayList<MagazineItem> mItems;
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.magazine;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MAGAZINE";
	}

	@Override
	protected MagazineListAdapter getAdapter() {
		// The adapter reads getRalnovioApp when its fields are set up, so it must be built after
		// onCreate has stored the application.
		if (mAdapter == null) {
			mAdapter = new MagazineListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}

	@Override
	protected ArrayList<MagazineItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<MagazineItem>();
		}
		return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems) {
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject tmp = jsonarray.getJSONObject(i);
				// Both arrays are sized from numberofpages, not from the JSON arrays' lengths; if
				// a JSON array is shorter, the remaining slots stay null.
				String[] images = new String[tmp.getInt("numberofpages")];
				String[] thumbs = new String[tmp.getInt("numberofpages")];
				JSONArray imgarray = tmp.getJSONArray("images");
				for(int j=0;j<imgarray.length();j++) {
					images[j] = imgarray.getString(j);
				}
				JSONArray thumbarray = tmp.getJSONArray("thumbs");
				for(int j=0;j<thumbarray.length();j++) {
					thumbs[j] = thumbarray.getString(j);
				}
				// A missing key or wrong type throws JSONException, which ends the loop and keeps
				// only the magazines already added.
				mItems.add(new MagazineItem(tmp.getInt("id"), tmp.getString("title"), images, thumbs));
			}
		} catch (JSONException e) {
			// Errors are only logged, so a malformed response leaves a shorter or empty list.
			e.printStackTrace();
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderFooterHack(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		((ListView)getAdapterView()).setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	// Clicked positions are one higher than the index in mItems: a click at list
            	// position 1 opens mItems.get(0).
            	position--;
				Intent intent = new Intent(getRalnovioApp(), MagazinePager.class);
				intent.putExtra("id", mItems.get(position).getId());
				// Only the full-size page URLs are passed on; the thumbnail array is not sent to
				// the pager.
				intent.putExtra("images", mItems.get(position).getImages());
				startActivity(intent);
            }
        });
		
		return view;
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.magazine_get_error;
	}
	
	private class MagazineListAdapter extends ArrayAdapter<MagazineItem> {
		 ImageLoader imageLoader = getRalnovioApp().getImageLoader();
		 LayoutInflater mInflater;
		 Context context;
	        public MagazineListAdapter(Context context, ArrayList<MagazineItem> items) {
	        	super(context, R.layout.newslistitem, items);
	        	this.context = context;
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View view;
	       	 
	       	 // A recycled row keeps its old title, image and background until they are set again
	       	 // below, so each one is reassigned on every call.
	       	 if (convertView == null) {
	       		 view = mInflater.inflate(R.layout.magazineitem, parent, false);
	            } else {
	           		view = convertView;
	   		 }
	       	 
	       	 // Uses the adapter position directly, unlike the click handler, which subtracts one.
	       	 MagazineItem item = mItems.get(position);
	       	 
	       	 TextView title = ((TextView) view.findViewById(R.id.title));
	       	 final Typeface marker = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
	       	 title.setTypeface(marker);
	       	 title.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("title_color"));
	       	 title.setText(item.getTitle());
	       	 
	       	 final ImageView thumb = (ImageView) view.findViewById(R.id.image);
	       	 final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
	       	 // Only the first thumbnail is shown, so each magazine needs at least one page for
	       	 // this index to exist.
	       	 imageLoader.displayImage(item.getThumbs()[0], thumb, null, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// A positive dummy_image id shows that placeholder while loading;
						// otherwise the image is cleared.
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
						// A failed load is retried once without a listener, so a second failure is
						// not retried again.
						imageLoader.displayImage(imageUri, (ImageView) view);
					}
			});
	       	 
	       	 // define color for stripes
	       	GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
	       	// Each copy is mutated before it is recoloured, so the shared content-block background
	       	// used elsewhere keeps its own colour.
	       	backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
	       	GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
	       	backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
	       	ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));

	       	// make stripes states, even and odd
	       	StateListDrawable statesEven = new StateListDrawable();
	       	statesEven.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
	       	statesEven.addState(new int[]{android.R.attr.state_focused}, backgroundPressed);
	       	statesEven.addState(new int[]{android.R.attr.state_selected}, backgroundPressed);
	       	// A StateListDrawable uses the first state that matches, so the empty state set must
	       	// come last as the default after pressed, focused and selected.
	       	statesEven.addState(new int[]{}, backgroundEven);
	       	
	       	StateListDrawable statesOdd = new StateListDrawable();
	       	statesOdd.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
	       	statesOdd.addState(new int[]{android.R.attr.state_focused}, backgroundPressed);
	       	statesOdd.addState(new int[]{android.R.attr.state_selected}, backgroundPressed);
	       	statesOdd.addState(new int[]{}, backgroundOdd);
	       	
	       	// alternate the stripe states by row
	       	if((position-1)%2 == 0) {
	       		// Because Java's % keeps the sign, position 0 gives −1 and gets the odd stripe,
	       		// position 1 gives 0 and gets the even stripe, and they alternate from there.
	       		view.setBackgroundDrawable(statesEven);
	       	} else {
	       		view.setBackgroundDrawable(statesOdd);
	       	}
	       	
	           
	           return view;
	        }
		}

}
