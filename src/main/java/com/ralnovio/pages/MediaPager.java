/*
 * Shows a swipeable pager of image and video items passed in by the launching intent, opening at
 * the given position, with the header, background, back button and logo themed from the
 * application object. Pages are built on demand by the inner MediaAdapter, which reads the shared
 * items list, the application object and the sub app code that onCreate sets up. Image pages open
 * a fullscreen zoom on tap and share a copy of the loaded bitmap saved to the media store. Video
 * pages start a YouTube player on tap and share a watch link as text. On both kinds the share
 * button shows only when some installed activity can receive the send intent.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.ralnovio.GlobalActivity;
import com.ralnovio.RalnovioApplication;

import com.ralnovio.models.MediaImageItem;
import com.ralnovio.models.MediaItem;
import com.ralnovio.models.MediaVideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ralnovio.Constants;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects the extras "items", an ArrayList of MediaItem, and "position", the index of the page to
 * open first.
 */
public class MediaPager extends GlobalActivity {

	/**
	 * Variable that stores applications global variables and methods
	 */
	private RalnovioApplication mRalnovioApp;

	/**
	 * Array containing the media items data
	 */
	private ArrayList<MediaItem> items;

	/**
	 * Stores sub app code to be used in app item selection
	 */
	private String mSubAppCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediapager);

		Bundle extras = getIntent().getExtras();
		// Stays 0 when there are no extras, and getInt also returns 0 when the key is missing.
		int position = 0;
		if (extras != null) {
			items = (ArrayList<MediaItem>) extras.get("items");
			position = extras.getInt("position");
			
		} else {
			// Without extras the pager gets an empty list, so getCount returns 0 instead of
			// failing on a null list.
			items = new ArrayList<MediaItem>();
		}

		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(new MediaAdapter(this));
		// ViewPager clamps the requested index to the adapter's range, so a position past the end
		// opens the last page.
		vp.setCurrentItem(position);
		
		// Header background image or color
		if (((RalnovioApplication)getApplication()).getBool("has_header_background_image")) {
			findViewById(R.id.header_background).setBackgroundResource(((RalnovioApplication)getApplication()).getDrawableImage("header_background"));
		} else {
			findViewById(R.id.header_background).setBackgroundColor(((RalnovioApplication)getApplication()).getColor("header_background_color"));
		}

		// Background for static background images
		if (!((RalnovioApplication)getApplicationContext()).getBool("has_background_image")) {
			((LinearLayout) findViewById(R.id.content_container)).setBackgroundColor(((RalnovioApplication)getApplicationContext()).getColor("background_color"));
		} else {
			((LinearLayout) findViewById(R.id.content_container)).setBackgroundResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("background"));
		}
		
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setImageResource(((RalnovioApplication)getApplicationContext()).getDrawableImage("back"));
		
		RelativeLayout backcontainer = (RelativeLayout)findViewById(R.id.backcontainer);
		backcontainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the activity returns to whatever screen launched the pager.
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_messages_badge)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.empty_list_view_message)).setTextColor(((RalnovioApplication)getApplicationContext()).getColor("regular_text_color"));
		
		// MediaAdapter reads mRalnovioApp while building pages, so this must be set before any page
		// is instantiated.
		mRalnovioApp = (RalnovioApplication) getApplicationContext();
		((ImageView) findViewById(R.id.settings)).setVisibility(View.GONE);
		// Falls back to "NoCode" when no code is stored; the same code picks the logo and the sub
		// app name used in share subjects.
		mSubAppCode = getSharedPreferences(Constants.PREFS,Context.MODE_PRIVATE).getString("code", "NoCode");
		// A null bitmap means no sub app logo is available, so the standard logo drawable is shown
		// instead.
		Bitmap bmLogo = mRalnovioApp.getLogo(this,mSubAppCode);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		if(bmLogo != null){
			logo.setImageBitmap(bmLogo);
		}
		else{
			logo.setImageResource(((RalnovioApplication) getApplicationContext()).getDrawableImage("standard_logo"));
		}
		if (((RalnovioApplication) getApplicationContext()).getBool("double_logo_bottom_padding")) {

			// Converts dp to pixels with rounding; at density 2.0 the bottom padding is (int)(10 +
			// 0.5) = 10 px and each side is (int)(140 + 0.5) = 140 px.
			final int paddingBottom = (int) ((5 * getResources().getDisplayMetrics().density) + 0.5);
			final int paddingLeftRight = (int) ((70 * getResources().getDisplayMetrics().density) + 0.5);

			((ImageView) findViewById(R.id.logo)).setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBottom);
		}
	}
	
	/**
	 * Builds a fresh page view for every position the pager asks for, with no view reuse;
	 * destroyItem removes it again when the pager drops that page.
	 */
	private class MediaAdapter extends PagerAdapter {
		Context context;
		LayoutInflater mInflater;
		ImageLoader imageLoader;
		
		/**
		 * The context is the activity, which is used both for system services and for starting the
		 * zoom and player activities.
		 */
		public MediaAdapter(Context context) {
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			imageLoader = ((RalnovioApplication)context.getApplicationContext()).getImageLoader();
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, final int position) {

	        // Inflated without a parent; the view is attached to the pager only at the end of
	        // instantiateItem.
	        FrameLayout view = (FrameLayout)mInflater.inflate(R.layout.mediapageritem, null);
	     // Applying content block background
			view.findViewById(R.id.content_holder).setBackgroundDrawable(mRalnovioApp.getContentBlockBackground());
			
			// Applying padding for content block
			view.findViewById(R.id.content).setPadding(
					mRalnovioApp.getPaddingLeft(),
					mRalnovioApp.getPaddingTop(), 
					mRalnovioApp.getPaddingRight(),
					mRalnovioApp.getPaddingBottom());
	        final ImageButton shareButton = (ImageButton)view.findViewById(R.id.btnShare);
	     	ImageView imageView = (ImageView) view.findViewById(R.id.image);
	     	ImageView ivVideoOverlay = (ImageView) view.findViewById(R.id.ivVideoOverlay);
	     	final int dummyImageId = mRalnovioApp.getDrawableImage("dummy_image");
	     	
			// The display's full width and height in pixels are the base for the image size limits
			// below.
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			// Limiting image size to a third of the screen based on device orientation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// On a 1920x1080 landscape display the image may be at most 640 px wide and 1080
				// px high.
				imageView.setMaxWidth(display.getWidth()/3);
				imageView.setMaxHeight(display.getHeight());
			} else {
				imageView.setMaxHeight(display.getHeight()/3);
				imageView.setMaxWidth(display.getWidth());
			}
			
	     	// The type string picks the branch; an item of any other type gets no image, no tap
	     	// action and no share setup, only its title and description.
	     	if (items.get(position).getType().equals("image")) {
	     		// Hide video overlay button
	     		ivVideoOverlay.setVisibility(View.GONE);
	    		// Setting on click listener to launch fullscreen image activity
				imageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, MediaPagerImageZoom.class);
							intent.putExtra("imageurl", ((MediaImageItem)items.get(position)).getImage());
							context.startActivity(intent);
						}
					});

				// One send intent per page, captured by the share click handler that is attached
				// later, so the subject and text set here travel with the image stream added at
				// share time.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_STREAM, "");
				intent.setType("image/*");
				String subject = getResources().getString(R.string.image_share_subject);
				// SUB_APP_NAME must be replaced before APP_NAME, because APP_NAME is a substring
				// of SUB_APP_NAME and would otherwise leave "SUB_" followed by the app name.
				subject = subject.replace("SUB_APP_NAME",mRalnovioApp.getFavoriteByCode(mSubAppCode).getName());
				subject = subject.replace("APP_NAME",mRalnovioApp.getCommonString("app_name"));
				subject += " " + items.get(position).getTitle();
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				String content="<p>" + subject + "</p>";
				content += "<p>" + items.get(position).getDescription() + "</p>";
				
				// Html.fromHtml turns the two paragraphs into plain text separated by line breaks
				// and drops any markup in the title or description.
				content = Html.fromHtml(content).toString();
				intent.putExtra(Intent.EXTRA_TEXT, content);
				
				// Ensure some app can handle the share intent
				List<ResolveInfo> activities = mRalnovioApp.getPackageManager().queryIntentActivities(intent, 0);
				boolean isIntentSafe = activities.size() > 0;
	    		if(!isIntentSafe){
	    			shareButton.setVisibility(View.GONE);
	    		}
	    		else{
	    			shareButton.setBackgroundDrawable(mRalnovioApp.getDrawable("share"));
	    			shareButton.setVisibility(View.VISIBLE);
	    			
	    		}
               
				// The share click handler is set only in onLoadingComplete, so tapping share
				// before the bitmap has loaded does nothing.
				imageLoader.displayImage(((MediaImageItem)items.get(position)).getImage(), imageView,  null, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// A positive id shows the dummy drawable while loading; otherwise the view is
					// cleared so it does not keep showing an earlier image.
					if (dummyImageId > 0) {
						((ImageView)view).setImageResource(dummyImageId);
					} else {
						((ImageView)view).setImageBitmap(null);
					}
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Asks the loader again with default options and no listener, so a second
					// failure does not cause another retry.
					imageLoader.displayImage(imageUri, (ImageView)view);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,final Bitmap loadedImage) {
					shareButton.setOnClickListener(new View.OnClickListener() {

        				@Override
        				public void onClick(View v) {

        					// Writes the loaded bitmap to the media store under the item title and
        					// gets back its content URI as a string, or null when saving fails;
        					// each tap saves another copy.
        					String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), loadedImage,items.get(position).getTitle(), null);
        					if(pathofBmp==null){
        						Toast.makeText(mRalnovioApp, getString(R.string.saving_image_failed), Toast.LENGTH_LONG).show();
        					}
        					else{
        						Uri bmpUri = Uri.parse(pathofBmp);
        						// The saved image's URI replaces the stream extra on the shared
        						// intent, so later taps send the most recent copy.
        						intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        		    			String title = getResources().getString(R.string.image_share_chooser_title);
        		    			Intent chooser = Intent.createChooser(intent, title);
        		    			startActivity(chooser);
        					}
        				}
        			});
				}
				});
	     		
			} else if (items.get(position).getType().equals("video")) {
				// The overlay marks the page as a video over its thumbnail.
				ivVideoOverlay.setVisibility(View.VISIBLE);
				final String videoid = ((MediaVideoItem)items.get(position)).getVideo();
				
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The player starts on a tap, so a swipe that starts on the picture pages on.
						final Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + videoid),context, OpenYouTubePlayerActivity.class);	 
				        context.startActivity(lVideoIntent);
					}
				});
				// Video shares carry text only, with no stream, so no bitmap is needed.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("text/plain");
				String subject = getResources().getString(R.string.video_share_subject);
				// Same replacement order as for images, for the same substring reason.
				subject = subject.replace("SUB_APP_NAME",mRalnovioApp.getFavoriteByCode(mSubAppCode).getName());
				subject = subject.replace("APP_NAME",mRalnovioApp.getCommonString("app_name"));
				subject += " " + items.get(position).getTitle();
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				String content="<p>" + subject + "</p>";
				// The shared text carries a watch link built from the video id.
				content += "<p>" + "http://www.youtube.com/watch?v=" + videoid + "</p>";
				content += "<p>" + items.get(position).getDescription() + "</p>";
				content = Html.fromHtml(content).toString();
				intent.putExtra(Intent.EXTRA_TEXT, content);
				
				// Ensure some app can handle the share intent
				List<ResolveInfo> activities = mRalnovioApp.getPackageManager().queryIntentActivities(intent, 0);
				boolean isIntentSafe = activities.size() > 0;
	    		if(!isIntentSafe){
	    			shareButton.setVisibility(View.GONE);
	    		}
	    		else{
	    			shareButton.setBackgroundDrawable(mRalnovioApp.getDrawable("share"));
	    			shareButton.setVisibility(View.VISIBLE);
	    			// Unlike image pages, the handler is attached straight away, since the text
	    			// share does not depend on the thumbnail loading.
	    			shareButton.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        	    			String title = getResources().getString(R.string.video_share_chooser_title);
        	    			Intent chooser = Intent.createChooser(intent, title);
        	    			startActivity(chooser);
        				}
        			});
	     		  
	    		}
	     		
				// Asks for the higher quality thumbnail by replacing "1.jpg" in the stored URL
				// with "hqdefault.jpg"; a URL without "1.jpg" is used unchanged.
				imageLoader.displayImage(((MediaVideoItem)items.get(position)).getThumbnail().replace("1.jpg","hqdefault.jpg"), imageView, null, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if (dummyImageId > 0) {
							((ImageView)view).setImageResource(dummyImageId);
						} else {
							((ImageView)view).setImageBitmap(null);
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Single retry without a listener, as for image pages.
						imageLoader.displayImage(imageUri, (ImageView)view);
					}
				});
	     		
			}
			
	        TextView tvTitle = (TextView)view.findViewById(R.id.title);
			
			// Title Text View styling
			tvTitle.setTypeface(mRalnovioApp.getTitleFont());
			tvTitle.setTextColor(mRalnovioApp.getColor("title_color"));
			// The title size is set in dip, while the one-argument setTextSize used for the
			// description is in scaled pixels.
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mRalnovioApp.getInt("title_size"));
			tvTitle.setText(items.get(position).getTitle());
				
			TextView tvDescription = (TextView)view.findViewById(R.id.description);
			tvDescription.setText(items.get(position).getDescription());
			
			// Description styling
			tvDescription.setTextSize(mRalnovioApp.getInt("regular_text_size"));
			tvDescription.setTextColor(mRalnovioApp.getColor("regular_text_color"));
			tvDescription.setLinkTextColor(mRalnovioApp.getColor("selected_text_color"));
			// Runs after setText because Linkify scans the text already in the view; the links
			// take the selected text colour set above.
			Linkify.addLinks(tvDescription, Linkify.ALL);
			
			// Divider styling
			if (mRalnovioApp.getBool("has_list_divider")) {
				((ImageView) view.findViewById(R.id.divider)).setImageResource(mRalnovioApp.getDrawableImage("list_divider"));
			} else {
				((ImageView) view.findViewById(R.id.divider)).setVisibility(View.GONE);
			}
	        
	        ((ViewPager) container).addView(view, 0);
	        // The returned view is also the key object that isViewFromObject compares against.
	        return view;
	    }
	
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView((View) object);
	    }
	
	    @Override
	    public int getCount() {
	        return items.size();
	    }
	
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // The key returned by instantiateItem is the page view itself, so an identity check is
	        // enough.
	        return view == ((FrameLayout) object);
	    }
	}
}
