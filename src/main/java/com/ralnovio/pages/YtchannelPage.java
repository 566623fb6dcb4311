/*
 * Shows a list of YouTube videos for the user name passed in the fragment arguments, fetched
 * through the app's HTTP request helper and parsed from a JSON response. onCreate stores the page
 * id and user, and onCreateView builds the list, creating the item list and adapter only once so
 * they outlive view recreation. onResume shows the spinner while a request for this page is
 * running, loads data when the list is empty, and otherwise hides the spinner. A successful
 * response refills the shared mItems list and notifies the adapter, which draws themed rows with a
 * thumbnail and alternating backgrounds; tapping a row starts a video player activity for that
 * video id.
 */
package com.ralnovio.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.YtVideo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YtchannelPage extends HttpFragment {

    /**
     * Registered with setPageId in onCreate and used to ask the request helper whether this page's
     * request is still pending.
     */
    public static final int PAGE_ID = 1112345279;
    
    private TextView mTvIfEmptyListView;
    /**
     * Shared by the adapter and the response handler; it is null until the first onCreateView,
     * which the fragment lifecycle runs before onResume reads its size.
     */
    private ArrayList<YtVideo> mItems;
    private String mStrResponse;
    private ListView mListView;
    private Context mContext;
    private String mUser;
    private YoutubeListAdapter mAdapter;

    /**
     * Expects data.items to be an array whose entries each carry id, title, description and
     * thumbnail.sqDefault; a missing key throws, ending the loop, so videos parsed before the bad
     * entry stay in the list.
     */
    private void addItems(String strResponse) {
    	try {
			JSONObject obj = new JSONObject(strResponse);
			JSONArray videos = obj.getJSONObject("data").getJSONArray("items");
			for (int i=0;i<videos.length();i++) {
				obj = videos.getJSONObject(i);
				String videoid = obj.getString("id");
				String title = obj.getString("title");
				String description = obj.getString("description");
				String thumbnail = obj.getJSONObject("thumbnail").getString("sqDefault").replace("http://", "https://");
				mItems.add(new YtVideo(title, thumbnail, description, videoid));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected int getLayoutId() {
    	return R.layout.ytchannel;
    }

    @Override
    protected String getRequestAction() {
        return "ACTION_GET_TEAM_INFO";
    }

    @Override
    protected void performHttpRequest() {
    	// Asks for the channel of the user read in onCreate, tagged with this page's id so
    	// onResume can tell whether it is still running.
    	HttpRequestServiceHelper.getYoutubeVideosByChannel(getRalnovioApp(), getSubAppCode(), getPageId(), mUser, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setPageId(PAGE_ID);
		mContext = this.getActivity();
		
		// Without arguments the user falls back to an empty string rather than null.
		mUser = getArguments()!=null ? getArguments().getString("user") : "";
    }
    
    @Override
    public void onResume() {
        super.onResume();

		Log.v("testyt", "testyt");
        
        ((Main) getActivity()).setSubTabFragment(this);
                
        // A pending request keeps the spinner; a fresh request starts only when nothing has been
        // loaded yet, so returning to the page with items already shown does not refetch.
        if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
            startSpinner();            
        } else if (mItems.size() == 0) {
            loadData();
        } else {
            removeSpinner();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mTvIfEmptyListView = (TextView)view.findViewById(R.id.empty_list_view_message);
        mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		
		// Kept across view recreation: a second onCreateView reuses the same list and adapter, so
		// loaded videos are not lost.
		if (mItems == null) {
            mItems = new ArrayList<YtVideo>();
            mAdapter = new YoutubeListAdapter(getActivity(), mItems);
        }
		mListView = (ListView)view.findViewById(R.id.mlist);
		// Empty header and footer views shift ListView positions by one, which is why the click
		// handler and row colouring subtract 1.
		this.mListView.addHeaderView(new View(getActivity()));
		this.mListView.addFooterView(new View(getActivity()));
		this.mListView.setAdapter(mAdapter);
    	if ( getRalnovioApp().getBool("has_list_divider") ) {
    		mListView.setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
	    } else {
	    	mListView.setDividerHeight(0);
	    }
		mContext = getActivity();
		

		        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Open default video player; position is offset by the list header
				Uri yt = Uri.parse("ytv://" + mItems.get(position-1).getVideoId());
				FragmentActivity activity = getActivity();
				Intent lVideoIntent = new Intent(null, yt, activity, OpenYouTubePlayerActivity.class);
				startActivity(lVideoIntent);
			}
        });

		// With tab content padding, rows sit inside side padding and are separated by transparent
		// dividers whose height is the app's between-row spacing, with no divider next to the
		// empty header and footer.
		if(getRalnovioApp().getBool("has_tabcontent_padding")){
			view.setBackgroundResource(this.getResources().getColor(R.color.transparent));
			//add the listView padding
			mListView.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
			mListView.setDivider(getResources().getDrawable(android.R.color.transparent));
			mListView.setDividerHeight(getRalnovioApp().getPaddingBetween());
			mListView.setHeaderDividersEnabled(false);
			mListView.setFooterDividersEnabled(false);
			mListView.setBackgroundColor(getResources().getColor(R.color.transparent));
			mListView.setFadingEdgeLength(0);
			mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}


        return view;
    }
    
    @Override
    public void onHttpResponseSuccess(
            String requestAction, 
            String strResponse, 
            JSONObject jsonResponse, 
            Intent intent) {
    	super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
    	
		mStrResponse = strResponse;
	    
	    // Update the list 
		mItems.clear();
	    // The list is cleared first, so an unparsable response leaves it empty instead of keeping
	    // the previous videos.
	    addItems(strResponse);
	    // The adapter wraps mItems itself, so notifying it is enough to redraw the rows.
	    mAdapter.notifyDataSetChanged();
	    
    	super.onHttpResponseSuccess(requestAction, strResponse, jsonResponse, intent);
    }
    
    @Override
    protected int getErrorMessageId() {
    	return R.string.ytchannel_get_error;
    }
    
    private class YoutubeListAdapter extends ArrayAdapter<YtVideo> {
        /**
         * The adapter draws rows from the same list the fragment fills.
         */
        ImageLoader imageLoader = getRalnovioApp().getImageLoader();
        Context context;
        LayoutInflater mInflater;

        public YoutubeListAdapter(Context context, ArrayList<YtVideo> items) {
            super(context, R.layout.ytchannelitem, items);
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so every text, colour, image and background below is set
            // again for each position rather than only on inflation.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ytchannelitem, parent, false);
            }
            convertView.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector"));

            ImageView itemImage = (ImageView) convertView.findViewById(R.id.icon);

            ((TextView)convertView.findViewById(R.id.title)).setText(getItem(position).getTitle());
            ((TextView)convertView.findViewById(R.id.title)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			Typeface marker = ( (RalnovioApplication)context.getApplicationContext()).getTitleFont();
			((TextView)convertView.findViewById(R.id.title)).setTypeface(marker);
            
            ((TextView)convertView.findViewById(R.id.text)).setText(getItem(position).getDescription());
            ((TextView)convertView.findViewById(R.id.text)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
            ((TextView)convertView.findViewById(R.id.text)).setMaxLines(6);
            (convertView.findViewById(R.id.arrow)).setVisibility(View.GONE);
           
            ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image"));
            // The placeholder id is captured for the listener; a value of zero or less means no
            // placeholder, and the image is cleared instead.
            final int dummyImageId = getRalnovioApp().getDrawableImage("dummy_image");
            // The thumbnail loads asynchronously into the recycled ImageView; the listener resets
            // it to the placeholder as loading starts so a reused row does not show the previous
            // video's picture.
            imageLoader.displayImage(getItem(position).getThumbnail(), itemImage, null, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (dummyImageId > 0)
                        ((ImageView) view).setImageResource(dummyImageId);
                    else
                        ((ImageView) view).setImageBitmap(null);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {
                    // On failure the same URI is requested once more without a listener, so a
                    // second failure is not retried again.
                    imageLoader.displayImage(imageUri, (ImageView)view);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                }

           }); 
            
		    // A copy is taken from the constant state and mutated so setColor changes only this
		    // row's drawable, not the shared content block background.
		    GradientDrawable even = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			even.setColor(getRalnovioApp().getColor("list_even"));

			GradientDrawable odd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			odd.setColor(getRalnovioApp().getColor("list_odd"));

			ColorDrawable selected = new ColorDrawable(getRalnovioApp().getColor("list_selected"));

			// A state list uses the first entry whose states match, so pressed, focused and
			// selected come first and the empty-state entry, which matches anything, must stay
			// last as the default.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed}, selected);
			states.addState(new int[] {android.R.attr.state_focused}, selected);
			states.addState(new int[] {android.R.attr.state_selected}, selected);
			states.addState(new int[] {}, even);

			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[] {android.R.attr.state_pressed}, selected);
			statesOdd.addState(new int[] {android.R.attr.state_focused}, selected);
			statesOdd.addState(new int[] {android.R.attr.state_selected}, selected);
			statesOdd.addState(new int[] {}, odd);

			// Adapter positions start at 0 without the header; with Java remainders, position 0
			// gives -1 % 2 = -1 and uses the odd drawable, position 1 gives 0 and uses the even
			// one.
			if ((position-1) % 2 == 0) {
				convertView.setBackgroundDrawable(states);
			} else {
				convertView.setBackgroundDrawable(statesOdd);
			}
	     
            return convertView;
        }
    }
    
    /**
     * Full height that each ExpandCollapseAnimation copies when it is built; it must be set before
     * constructing one.
     */
    int mMeasuredHeight;
    /**
     * Cleared when an animation reaches its end.
     */
    boolean mIsAnimating = false;
    
    public class ExpandCollapseAnimation extends Animation {
    	private View mAnimatedView;
    	private int mEndHeight;
    	private int mType;
    	/**
    	 * Type 0 expands: the view is set to zero height and made visible at once so it can grow;
    	 * any other type collapses from the full height.
    	 */
    	public ExpandCollapseAnimation(View view, int duration, int type) {
    	    setDuration(duration);
    	    mAnimatedView = view;
    	    mEndHeight = mMeasuredHeight;
    	    mType = type;
    	    
    	    if (mType == 0) {
    	    	mAnimatedView.getLayoutParams().height = 0;
    	    	mAnimatedView.setVisibility(View.VISIBLE);
    	    }
    	}
    	@Override
    	protected void applyTransformation(float interpolatedTime, Transformation t) {
    		super.applyTransformation(interpolatedTime, t);
    		// Height is scaled by the interpolated time; with a full height of 200 and time 0.25
    		// an expand gives 50 and a collapse gives 200 - 50 = 150.
    		if (interpolatedTime < 1.0f) {
    			if (mType == 0) {
    				mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
    			} else {
    				mAnimatedView.getLayoutParams().height = mEndHeight - (int) (mEndHeight * interpolatedTime);
    			}
    			mAnimatedView.requestLayout();
    		} else {
    			if (mType == 0) {
    				mAnimatedView.getLayoutParams().height = mEndHeight;
    				mAnimatedView.requestLayout();
    			} else {
    				mAnimatedView.getLayoutParams().height = 0;
    				mAnimatedView.setVisibility(View.GONE);
    				mAnimatedView.requestLayout();
    				// After the view is hidden, its layout height is set back to the full value so
    				// it has its full size if shown again.
    				mAnimatedView.getLayoutParams().height = mEndHeight;
    			}
    			mIsAnimating = false;
    		}
    	}
    }


    /**
     * Measures the view at exactly the screen width with unbounded height, giving the height it
     * would take as wrap content; on a 1080-pixel-wide screen the view is laid out 1080 pixels
     * wide.
     */
    public static int getHeightForWrapContent(Activity act, View v) {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int width = displaymetrics.widthPixels;
    	int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    	int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    	
    	v.measure(widthMeasureSpec, heightMeasureSpec);
    	return v.getMeasuredHeight();
    }
}
