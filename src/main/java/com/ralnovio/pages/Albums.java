/*
 * Shows the photo albums that the shared HTTP list fragment fetches with the ACTION_GET_ALBUMS
 * request, and opens one album's gallery when its row is tapped. addItems turns each facebook or
 * picasa entry of the JSON reply into an Album and appends it to mItems, the same list
 * AlbumAdapter draws from. A tap builds an argument Bundle from the chosen Album, adds an
 * AlbumGallery fragment into the tab content over this one, and keeps those arguments so they
 * survive a saved instance state.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.ralnovio.models.Album;
import com.ralnovio.models.AlbumImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Albums extends HttpAdapterViewFragment {

	/**
	 * Created lazily by getItems; addItems appends to this field directly, so getItems or
	 * getAdapter must have run before the first reply is parsed.
	 */
	private ArrayList<Album> mItems;
    private AlbumAdapter mAdapter;
	private FragmentManager sfmanager;
	/**
	 * Arguments of the gallery opened last, saved under "curFragmentArgs" and read back in
	 * onCreateView; null until a row has been tapped.
	 */
	private Bundle mCurFragmentArgs;

    @Override
    protected int getLayoutId()
    {
        return R.layout.albums;
    }
    
    @Override
    protected String getRequestAction()
    {
    	return "ACTION_GET_ALBUMS";
    }

    @Override
    protected AlbumAdapter getAdapter()
    {
    	// The adapter wraps the very list getItems returns, so albums appended later by addItems
    	// are the ones it shows.
    	if( mAdapter == null )
        	mAdapter = new AlbumAdapter(getActivity(), getItems() );

    	return mAdapter;
    }

    @Override
    protected ArrayList<Album> getItems()
    {
        if (mItems == null)
        	mItems = new ArrayList<Album>();

        return mItems;
    }

    @Override
    protected void addItems(JSONObject jsonItems)
    {
    	try {
			// One JSONException ends the whole parse: if the third entry lacks "coverimage", the
			// first two albums stay in mItems and the rest are skipped.
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for(int i = 0; i < jsonarray.length(); i++ )
			{
				JSONObject tmp = jsonarray.getJSONObject(i);
				
				// Entries of any other type are dropped without notice.
				if( tmp.getString("type").equals("facebook") || tmp.getString("type").equals("picasa") )
				{
					// numberofimages only sets the starting capacity; the album's image count
					// follows the length of the "images" array. A negative value makes the
					// constructor throw IllegalArgumentException, which the JSONException handler
					// does not catch.
					ArrayList<AlbumImage> images = new ArrayList<AlbumImage>(tmp.getInt("numberofimages"));
					JSONArray imgarray = tmp.getJSONArray("images");
					for( int j = 0; j < imgarray.length(); j++ )
						images.add( new AlbumImage(imgarray.getString(j), imgarray.getString(j)) );
					
					String coverimage = tmp.getString("coverimage");
	             	mItems.add( new Album( tmp.getInt("id"), tmp.getString("title"), images, coverimage, tmp.getString("type"), tmp.getString("albumid"), tmp.getString("username") ));
				}
			}
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With this set, the list carries a header row ahead of the albums, which is why the click
		// handler subtracts one from the position.
		setHeaderFooterHack(true);
		// Used by the click handler to find this fragment by tag and swap in the gallery.
		sfmanager = getActivity().getSupportFragmentManager();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    // Nothing is written until a gallery has been opened.
	    if( mCurFragmentArgs != null )
	    	outState.putBundle("curFragmentArgs", mCurFragmentArgs);

	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    if( savedInstanceState != null ) 
	    	mCurFragmentArgs = savedInstanceState.getBundle("curFragmentArgs");
	    
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		ListView listView = (ListView)getAdapterView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle tmpArgs = new Bundle();
				// The header takes list position 0, so a tap on position 1 opens mItems.get(0).
				int i = position-1; //Header hack
				
				tmpArgs.putSerializable("images", mItems.get(i).getImages());
				tmpArgs.putString("position", mItems.get(i).getTitle() );
				tmpArgs.putString("type", mItems.get(i).getType() );
				tmpArgs.putString("username", mItems.get(i).getUsername() );
				tmpArgs.putString("albumid", mItems.get(i).getAlbumId() );
				tmpArgs.putString("code", getSubAppCode() );
				tmpArgs.putInt("pageid", getPageId() );
				// The album id is also the tag the gallery is added under below, so the gallery
				// can be found again by that tag.
				tmpArgs.putString("fragmentTag", mItems.get(i).getAlbumId() );
				
				mCurFragmentArgs = tmpArgs;
				Fragment newFragment = Fragment.instantiate(getActivity(), AlbumGallery.class.getName(), tmpArgs );
				// The gallery instance is kept across configuration changes rather than rebuilt.
				newFragment.setRetainInstance(true);
				
				// This fragment is hidden, not removed, so its loaded list and scroll state remain
				// when the back stack is popped.
				Fragment curFragment = sfmanager.findFragmentByTag(getFragmentTag());
				FragmentTransaction transaction = sfmanager.beginTransaction();
				// The four resources are the enter, exit, pop-enter and pop-exit animations, so
				// popping back slides the same way.
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newFragment, mCurFragmentArgs.getString("albumid"));
				// Pressing Back reverses both the hide and the add as a single step.
				transaction.addToBackStack(null);
				transaction.commit();
			    ((Main) getActivity()).setBackButton();
			}
		});
		
		return  view;
    } 

    private class AlbumAdapter extends ArrayAdapter<Album>
    {
    	LayoutInflater mInflater;
    	Context context;
    	/**
    	 * Runs when the adapter is built and takes the image loader shared by the application.
    	 */
    	ImageLoader imageLoader = getRalnovioApp().getImageLoader();

    	public AlbumAdapter(Context context, ArrayList<Album> items) 
    	{
    		super(context, R.layout.albumitem, items);
    		this.context = context;
    		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{ 
    		View view = convertView;
    		// A recycled row still shows the previous album, so every field below is set again on
    		// each call.
    		if(convertView == null)
    		{
    			view = mInflater.inflate(R.layout.albumitem, parent, false);
    		}

    		view.setBackgroundResource( ((RalnovioApplication) context.getApplicationContext()).getDrawableImage("list_selector") );
    		ImageView itemImage = (ImageView)view.findViewById(R.id.icon);
    		((TextView)view.findViewById(R.id.title)).setText(getItem(position).getTitle());
    		((TextView)view.findViewById(R.id.title)).setTextColor( ((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color") );

    		Typeface titleFont = ((RalnovioApplication) context.getApplicationContext()).getTitleFont();
    		((TextView)view.findViewById(R.id.title)).setTypeface(titleFont);
    		((ImageView)view.findViewById(R.id.icon)).setImageResource( ((RalnovioApplication) context.getApplicationContext()).getDrawableImage("dummy_image") );

        	// A value of 0 means no resource was found; the loading listener then clears the image
        	// instead.
        	final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
        	
    		imageLoader.displayImage(getItem(position).getCoverImage(), itemImage, null,
    				new SimpleImageLoadingListener() 
				    {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if( dummyImageId > 0 )
								((ImageView) view).setImageResource(dummyImageId);
							else
								((ImageView) view).setImageBitmap(null);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// One retry with the same URI and default options; no listener is
							// passed, so a second failure triggers nothing more from this code.
							imageLoader.displayImage(imageUri, (ImageView) view);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						}
				    });

			// Each row builds its own drawables, each mutated to its own state, so the two colours
			// set below stay apart.
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();				
			backgroundEven.setColor( getRalnovioApp().getColor("list_even") );
			
			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor( getRalnovioApp().getColor("list_odd") );

			ColorDrawable backgroundPressed = new ColorDrawable( getRalnovioApp().getColor("list_selected") );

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

			StateListDrawable states;
			// Alternates row colours: positions 0, 2, 4 use list_even and 1, 3, 5 use list_odd,
			// while pressed, focused and selected rows all show list_selected.
			if( position%2 == 0 )
				states = statesEven;
			else
				states = statesOdd;

    		view.setBackgroundDrawable(states);

    		return view;
    	}
    }
    
	@Override
	protected int getErrorMessageId() {
		// Resource id of the message for a failed album request.
		return R.string.albums_get_error;
	}    
}
