/*
 * Lists sponsors fetched by the ACTION_GET_SPONSORS request and opens one in a detail fragment
 * when its row is tapped. addItems turns the JSON reply into Sponsor models and appends them to
 * mItems. mItems is the same list that backs the lazily created SponsorListAdapter, so the adapter
 * and the click handler read the same data. Each row shows a title, a two-line text and a
 * thumbnail loaded in the background. Rows sit on alternating backgrounds that switch to the
 * selected color when pressed, focused or selected.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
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
import com.ralnovio.http.HttpAdapterViewFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sponsors extends HttpAdapterViewFragment
{
    ///////////////////////////////////////////////////////////////////////////////////
    // VARIABLES /////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    
    /**
     * The adapter for displaying Sponsors
     */
    private SponsorListAdapter mAdapter;
    
    /**
     * The items displayed by the adapter
     */
    private ArrayList<com.ralnovio.models.Sponsor> mItems;
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    // ABSTRACT METHODS OVERRIDE /////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    
    @Override
	protected int getLayoutId()
	{
		return R.layout.sponsors;
	}

	@Override
	protected String getRequestAction()
	{
		return "ACTION_GET_SPONSORS";
	}

	@Override
	protected SponsorListAdapter getAdapter()
	{
	    // Created once and backed by getItems(), so the adapter and mItems always share one list.
	    if (mAdapter == null)
        {
            mAdapter = new SponsorListAdapter(getActivity(), getItems());
        }
        return mAdapter;
	}

	@Override
	protected ArrayList<com.ralnovio.models.Sponsor> getItems()
	{
	    // Created on first use; getAdapter and the click handler both depend on this list.
	    if (mItems == null)
        {
            mItems = new ArrayList<com.ralnovio.models.Sponsor>();
        }
        return mItems;
	}

	@Override
	protected void addItems(JSONObject jsonItems)
	{
        try
        {
            // Expects an "items" array whose objects carry id, title, thumbnail, image, excerpt
            // and content. A missing key or wrong type throws and ends the loop, and sponsors
            // added before it stay in the list. Items go straight into mItems, so getItems must
            // have created the list first.
            JSONArray jsonarray = jsonItems.getJSONArray("items");
            for (int i = 0; i < jsonarray.length(); i++)
            {
                JSONObject tmp = jsonarray.getJSONObject(i);
                mItems.add(new com.ralnovio.models.Sponsor(tmp.getInt("id"), tmp.getString("title"), tmp.getString("thumbnail"), tmp.getString("image"), tmp.getString("excerpt"), tmp.getString("content")));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
	}
	
	@Override
	protected int getErrorMessageId()
	{
		return R.string.sponsors_get_error;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
    // OVERRIDE METHODS //////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHeaderFooterHack(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listView = ((ListView) getAdapterView());
		
        // Handles navigation when clicking a list item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			        int position, long arg3)
			{
                // The tapped position is one past the item index, so position 1 maps to mItems[0].
                // This assumes exactly one row comes before the items.
                final int index = position - 1;
                Bundle tmpArgs = new Bundle();
                tmpArgs.putString("image", mItems.get(index).getImage());
                tmpArgs.putString("title", mItems.get(index).getTitle());
                tmpArgs.putString("description", mItems.get(index).getDescription());
                // The detail fragment receives the image, title and description through its
                // arguments Bundle.
                Fragment newfragment = Fragment.instantiate(getActivity(), Sponsor.class.getName(), tmpArgs);
                Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
                // The list is hidden rather than replaced, and the detail is added over it in
                // tabcontent. The back stack entry lets Back undo both steps and bring the list
                // back as it was.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                transaction.hide(curFragment);
                transaction.add(android.R.id.tabcontent, newfragment);
                transaction.addToBackStack(null);
                transaction.commit();
                ((Main) getActivity()).setBackButton();
			}
		});
		
		return view;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
    // INTERNAL CLASSES //////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

	/**
	 * An adapter for showing a list of Sponsors.
	 */
	private class SponsorListAdapter extends ArrayAdapter<com.ralnovio.models.Sponsor>
	{
		LayoutInflater mInflater;
		Context context;
		/**
		 * Taken from the application when the adapter is built and shared by every row.
		 */
		ImageLoader imageLoader = getRalnovioApp().getImageLoader();

		public SponsorListAdapter(Context context, ArrayList<com.ralnovio.models.Sponsor> items)
		{
			super(context, R.layout.newslistitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Rows can be recycled, so every property below is set again for each position.
			if (convertView == null)
			{
				view = mInflater.inflate(R.layout.newslistitem, parent, false);
			}
			else
			{
				view = convertView;
			}

			view.setBackgroundResource(((RalnovioApplication) context
					.getApplicationContext()).getDrawableImage("list_selector"));
			final ImageView itemImage = (ImageView) view.findViewById(R.id.icon);
			Typeface marker = ((RalnovioApplication) context.getApplicationContext())
					.getTitleFont();
			((TextView) view.findViewById(R.id.title)).setText(getItem(position).getTitle());
			((TextView) view.findViewById(R.id.title)).setTypeface(marker);
			((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication) context
					.getApplicationContext()).getColor("regular_text_color"));
			((TextView) view.findViewById(R.id.title)).setMaxLines(1);
			((TextView) view.findViewById(R.id.title)).setSingleLine();
			((TextView) view.findViewById(R.id.text)).setMaxLines(2);
			((TextView) view.findViewById(R.id.text)).setLines(2);
			((TextView) view.findViewById(R.id.text)).setTextColor(((RalnovioApplication) context
					.getApplicationContext()).getColor("regular_text_color"));

			((ImageView) view.findViewById(R.id.icon)).setImageResource(((RalnovioApplication) context
					.getApplicationContext()).getDrawableImage("dummy_image"));
			// The text area is capped at 72 dp of height, converted to pixels for the current
			// screen density.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources()
					.getDisplayMetrics());
			((TextView) view.findViewById(R.id.text)).setMaxHeight(Math.round(px));

			final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");

			imageLoader.displayImage(getItem(position).getThumb(), itemImage, null,
					new SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
							// An id above zero shows the placeholder while loading. Otherwise the
							// image is cleared, so a recycled row does not keep the previous
							// thumbnail.
							if (dummyImageId > 0)
							{
								((ImageView) view).setImageResource(dummyImageId);
							}
							else
							{
								((ImageView) view).setImageBitmap(null);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							// On failure the same URI is requested once more without a listener,
							// so a second failure starts no further retry.
							imageLoader.displayImage(imageUri, (ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
						}
					});
			// Create background
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp()
					.getContentBlockBackground().getConstantState().newDrawable().mutate();
			// Each background is built from getConstantState().newDrawable().mutate(), so setting
			// its color leaves the shared content-block drawable and other rows unchanged.
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));

			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp()
					.getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));

			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor(
					"list_selected"));

			// A StateListDrawable uses the first matching entry. The pressed, focused and selected
			// states therefore show list_selected, and the empty state set, added last, is the
			// fallback.
			StateListDrawable statesEven = new StateListDrawable();
			statesEven.addState(new int[]
			{ android.R.attr.state_pressed }, backgroundPressed);
			statesEven.addState(new int[]
			{ android.R.attr.state_focused }, backgroundPressed);
			statesEven.addState(new int[]
			{ android.R.attr.state_selected }, backgroundPressed);
			statesEven.addState(new int[] {}, backgroundEven);

			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[]
			{ android.R.attr.state_pressed }, backgroundPressed);
			statesOdd.addState(new int[]
			{ android.R.attr.state_focused }, backgroundPressed);
			statesOdd.addState(new int[]
			{ android.R.attr.state_selected }, backgroundPressed);
			statesOdd.addState(new int[] {}, backgroundOdd);
			// Rows alternate starting at position 0, which takes the list_even background.
			if (position % 2 == 0)
			{
				view.setBackgroundDrawable(statesEven);
			}
			else
			{
				view.setBackgroundDrawable(statesOdd);
			}
			return view;
		}
	}
}
