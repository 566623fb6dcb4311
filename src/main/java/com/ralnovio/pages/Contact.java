package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.ContactItem;

import fresh.mavie.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends HttpFragment {
	private GoogleMap googleMap;
	Drawable drawable;
	private JSONArray addresses;
	private String street;
	private String city;
	private LatLng latlng;
	
	// list view variables
	private ListView mList;
	private TextView mTvIfEmptyListView;
	private ContactListAdapter mAdapter;
	private ArrayList<ContactItem> mItems;
	private String mGeneralInfo = "";
	private String mGeneralTitle = "";
	
	private MapView mapView;

	@Override
	protected int getLayoutId() {
		return R.layout.contact;
	}
	
	@Override
	protected String getRequestAction() {
		// This action string must match the one checked in onHttpResponseSuccess.
		return "ACTION_GET_CONTACT_DATA";
	}
	
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // MapView needs each fragment lifecycle call forwarded to it. Without this, the map
	    // neither restores state nor pauses and releases.
	    if (mapView != null) {
	        mapView.onSaveInstanceState(outState);
	    }
	  }
	
	@Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        
        // check if request is going on for this page
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {
			// still requesting for this page, keep showing spinner
			startSpinner();
		} else {
			// not requesting currently for this page, refresh page if items are empty
			if (mItems.size() == 0) {
				loadData();
			} else {
				removeSpinner();
			}
		}
    }
	 
	@Override
    public void onPause() {
        super.onPause();
        if(mapView != null) {
            mapView.onPause();            
        }
    }
	 
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
	 
	@Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// prevent complete recreation if map already exists, e.g. when fragment goes to back stack, 
		// skip waiting for JSON request and show the last known map instead
		if (mapView == null) {

			try {
				// Initialization failure is ignored. The map view is still created and used
				// afterwards.
				MapsInitializer.initialize(getActivity()); // only needed for map markers etc., no harm done by putting it here!
			} catch (GooglePlayServicesNotAvailableException e) {
				/* ignore errors */
			}
			mapView = (MapView) view.findViewById(R.id.map);
		    mapView.onCreate(savedInstanceState);
			setUpMapIfNeeded();
		
			// initialize listView
			mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			
			mItems = new ArrayList<>();
	
			mAdapter = new ContactListAdapter(getActivity(), mItems);
			
			mList = (ListView) view.findViewById(R.id.mlist); 
			
			// add invisible footer and header
			mList.addHeaderView(new LinearLayout(getActivity()));
			mList.addFooterView(new LinearLayout(getActivity()));
			
			mList.setAdapter(mAdapter);
			
			if (getRalnovioApp().getBool("has_list_divider")) {
				// TODO optimize this, load only once!
				ImageView divider = (ImageView) view.findViewById(R.id.divider);
				divider.setImageResource(getRalnovioApp().getDrawableImage("list_divider"));
			} else {
				// remove divider if not used
				view.findViewById(R.id.divider).setVisibility(View.GONE);
			}
			// setting dividerheight on list for now and not on divider view so no space 
			// between list content and divider, eventually introduce padding
			mList.setDivider(getResources().getDrawable(android.R.color.transparent));
			mList.setDividerHeight(getRalnovioApp().getPaddingBetween());
			
			// transparent background, no fading edge, side padding, scrollbars overlaid outside
			mList.setBackgroundColor(getResources().getColor(R.color.transparent));
			mList.setFadingEdgeLength(0);
			mList.setPadding(getRalnovioApp().getPaddingLeft(), 0, getRalnovioApp().getPaddingRight(), 0);
			
			mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		
		
		view.setBackgroundResource(getResources().getColor(R.color.transparent));
		
		return view;
	}
	
	 /**
     * Obtains the map from the map view if it has not been obtained yet and,
     * if a map is available, sets it up via {@link #setUpMap()}.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the MapView.
            googleMap = mapView.getMap();
        }
        // Check if we were successful in obtaining the map.
        if (googleMap != null) {
			setUpMap();
        }
    }
    
    /**
     * Draws one marker per address entry and fits the camera around all of them. Entries missing
     * lat, lng, street or city are logged and skipped.
     */
    private void setUpMap() {
    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
    	List<Marker> markers = new ArrayList<Marker>();
    	// Markers of an earlier setup are cleared, so a second setup draws each address once.
    	googleMap.clear();
    	// in case we have one or more populated JSONArray addresses, draw markers
    	if (addresses != null) {
			for (int i = 0; i < addresses.length(); i++) {
				try {
					LatLng mLatLng = new LatLng(addresses.getJSONObject(i).getDouble("lat"), addresses.getJSONObject(i).getDouble("lng"));
					Marker m = googleMap.addMarker(new MarkerOptions().position(mLatLng).title(addresses.getJSONObject(i).getString("street") + ", " + addresses.getJSONObject(i).getString("city")));
					markers.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	

			// Centers the Map to see all Markers.
	        for (Marker marker : markers) {
	            builder.include(marker.getPosition());
	        }
        	if (markers.size() > 0) {
				LatLngBounds bounds = builder.build();
				// Padding is in pixels around the marker bounds.
				int padding = 100; // initialize zoom level - margin around markers
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				googleMap.animateCamera(cu);
        	}
    	}
    	
    	// in case no markers drawn and we have street and/or city: show the device's country
    	// if the street is empty, otherwise the resolved position of the address
		if (markers.size() == 0 && (street != null || city != null)) {
				// An empty street means the map shows only the device's country. The country is
				// geocoded from the configuration locale's country code, at zoom 4 and then
				// animated to 8 over 4 s.
				if (street.equals("")) {
					String countryCode = getResources().getConfiguration().locale.getCountry();
					final String countryName = new Locale("", countryCode).getDisplayCountry();
					final Geocoder geocoder;
					geocoder = new Geocoder(getActivity(), Locale.getDefault());
					// Geocoding is a blocking lookup, so it runs off the UI thread. It may fail or
					// return null or an empty list. In each case the map is left as it is.
					new AsyncTask<Void, Void, List<Address>>() {
						@Override
						protected List<Address> doInBackground(Void... params) {
							try {
								return geocoder.getFromLocationName(countryName, 1);
							} catch (IOException e) {
								e.printStackTrace();
								return null;
							}
						}

						@Override
						protected void onPostExecute(List<Address> addressResult) {
							if(addressResult != null)
							{
								if(!addressResult.isEmpty())
								{
									Address resultAddress = addressResult.get(0);
									LatLng pos = new LatLng(resultAddress.getLatitude(), resultAddress.getLongitude());
									googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 4));
									googleMap.animateCamera(CameraUpdateFactory.zoomTo(8), 4000, null);
								}
							}
						}
					}.execute();
					
				} else if (latlng != null) {
					googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					    @Override
					    public void onCameraChange(CameraPosition cameraPos) {
					        // The marker is added and bounced once, when the camera settles at
					        // exactly zoom 13, the end of the animateCamera started below. Earlier
					        // camera changes do nothing.
					        if (cameraPos.zoom == 13) { // camera has reached the target zoom level
			                	// open navigation to the marker position on click
					    		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
									
									@Override
									public boolean onMarkerClick(Marker m) {
										// Starts navigation to the clicked marker's own position.
										// Returning true consumes the click, so the map's default
										// marker behaviour does not run.
										Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
										Uri.parse("google.navigation:ll="+m.getPosition().latitude+","+m.getPosition().longitude));
										getActivity().startActivity(i);
										return true;
									}
								});
								bounceMarker(googleMap.addMarker(new MarkerOptions()
					            .position(latlng).title(
					            		street
					                    + ", " + city).visible(false)));
					            // Later camera changes at zoom 13, such as a pan, add no more markers.
					            googleMap.setOnCameraChangeListener(null);
					        }
					    }
					});
		       	    // Jumps to zoom 5 on the geocoded address, then zooms in to 13 over 4 s. This
		       	    // reaches the zoom level that the listener above waits for.
		       	    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 5));
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(13), 4000, null);
					
				}
        }
    }
    
    /**
     * Drops the marker from 100 screen pixels above its target into place with a bounce. The
     * projection is read once, so the start point is fixed even if the camera moves during the
     * drop.
     */
    private void bounceMarker(final Marker marker) {
        final long duration = 1500;
        final Handler handler = new Handler();
        final LatLng markerPos = marker.getPosition(); 
        // startTime is shifted by the same 2000 ms as startDelayed, so the first run sees elapsed
        // close to 0 and the drop starts at the raised point.
        final long startTime = SystemClock.uptimeMillis() + 2000;
        final long startDelayed = 2000;
        final  Projection proj = googleMap.getProjection();
        final Point startPoint = proj.toScreenLocation(markerPos);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();
        handler.postDelayed(new Runnable() {
            boolean visible = false;
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                 
                
                Log.i("contact", "bounce!");
                
                // The marker is added hidden, so it stays invisible until the first frame, 2000 ms
                // after bounceMarker is called.
                if (!visible) {
                	marker.setVisible(true);
        			marker.showInfoWindow();
                	visible = true;
                }
                // Calculate t for bounce based on elapsed time
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Set the marker position between start and target
                double lng = t * markerPos.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerPos.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
 
                
                
                // Repeats about every 16 ms until the interpolated value reaches 1. If elapsed
                // never gets there, the runnable keeps reposting.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        }, startDelayed);
    }
    
    // inner class for list adapter
	private class ContactListAdapter extends ArrayAdapter<ContactItem> {
		
		Typeface titleFont = getRalnovioApp().getTitleFont();
		Context context;
		LayoutInflater mInflater;

		// list items are not clickable
		@Override
		public boolean isEnabled(int position) {
		    return false;
		}

		  public ContactListAdapter(Context context, ArrayList<ContactItem> items) {
		      super(context, R.layout.contactitem, items);
		      this.context = context;
		      this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  }
		
		private class ViewHolder {
			TextView tvGeneralTitle;
			TextView tvGeneralInfo;
			TextView tvTitle;
			TextView tvName;
        	TextView tvTel;
        	TextView tvEmail;
        	TextView tvExtra;
        }
		
		@Override
		public int getCount() {
			// When general info is present, one extra row is appended after the contact items. For
			// example, 3 items give a count of 4, and position 3 is the general row.
			return mGeneralInfo.equals("") ? mItems.size() : (mItems.size() + 1);
		}

		@SuppressWarnings("deprecation")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
			ViewHolder holder;
			View row;
	        if (convertView == null)
	        {
	        	row = mInflater.inflate(R.layout.contactitem, parent, false);
	        	holder = new ViewHolder();
	        	holder.tvGeneralInfo = (TextView)row.findViewById(R.id.tvGeneralInfo);
	        	holder.tvGeneralInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        	holder.tvGeneralInfo.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
	        	holder.tvGeneralInfo.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));
	        	holder.tvTitle = (TextView)row.findViewById(R.id.title);
	        	holder.tvTitle.setTypeface(titleFont);
	        	holder.tvTitle.setTextColor(getRalnovioApp().getColor("title_color"));
	        	holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("title_size"));
	        	holder.tvName = (TextView)row.findViewById(R.id.name);
	        	holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        	holder.tvName.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
	        	holder.tvName.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));
	        	holder.tvTel = (TextView)row.findViewById(R.id.tel);
	        	holder.tvTel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        	holder.tvTel.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
	        	holder.tvTel.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));
	        	holder.tvEmail = (TextView)row.findViewById(R.id.email);
	        	holder.tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        	holder.tvEmail.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
	        	holder.tvEmail.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));
	        	holder.tvExtra = (TextView)row.findViewById(R.id.extra);
	        	holder.tvExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
	        	holder.tvExtra.setTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("regular_text_color"));
	        	holder.tvExtra.setLinkTextColor(((RalnovioApplication) context.getApplicationContext()).getColor("selected_color"));
	        	
          
	            row.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder)convertView.getTag();
	            row = convertView;
	        }
	        
	        // dynamically generating backgrounds for every cell
			GradientDrawable drawableList = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
	        drawableList.setColor(getRalnovioApp().getColor("list_even"));
	        
	        GradientDrawable drawableListOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
	        drawableListOdd.setColor(getRalnovioApp().getColor("list_odd"));
	        
	        // choose even / odd background
	        if (position % 2 != 0) {
	        	drawableList = drawableListOdd;
	        }
	        
	        row.setBackgroundDrawable(drawableList);
	        
	        // last position will be our additionally "created text" view to display the general info
	        if (position == mItems.size()) {
	        	// Rows are recycled, so each branch must set the visibility of every field. A row
	        	// reused from the other branch would otherwise keep stale views.
	        	holder.tvTitle.setVisibility(View.GONE);
	        	holder.tvName.setVisibility(View.GONE);
	        	holder.tvTel.setVisibility(View.GONE);
	        	holder.tvEmail.setVisibility(View.GONE);
	        	holder.tvExtra.setVisibility(View.GONE);
            	holder.tvGeneralInfo.setVisibility(View.VISIBLE);
            	holder.tvGeneralInfo.setText(mGeneralInfo);
            	// The title stays hidden on the general row unless a general title was given.
            	if (!mGeneralTitle.equals("")) {
            		holder.tvTitle.setVisibility(View.VISIBLE);
            		holder.tvTitle.setText(mGeneralTitle);
            	}
	        } else {
	        
	        	holder.tvGeneralInfo.setVisibility(View.GONE);
	        	
		        final ContactItem item = mItems.get(position);
		        if (item.getTitle().equals("")) {
		        	holder.tvTitle.setVisibility(View.GONE);
		        } else {
		        	holder.tvTitle.setVisibility(View.VISIBLE);
		        	holder.tvTitle.setText(item.getTitle());
		        }
		        if (item.getName().equals("")) {
		        	holder.tvName.setVisibility(View.GONE);
		        } else {
		        	holder.tvName.setText(item.getName());
		        	holder.tvName.setVisibility(View.VISIBLE);
		        	// Linkify.ALL turns web addresses, emails, phone numbers and map addresses in
		        	// the text into links.
		        	Linkify.addLinks(holder.tvName, Linkify.ALL);
		        }
		    	if (item.getTel().equals("")) {
		    		holder.tvTel.setVisibility(View.GONE);
		    	} else {
		    		holder.tvTel.setVisibility(View.VISIBLE);
		    		holder.tvTel.setText(item.getTel());
		    		Linkify.addLinks(holder.tvTel, Linkify.ALL);
		    	}
		        if (item.getEmail().equals("")) {
		        	holder.tvEmail.setVisibility(View.GONE);
		        } else {
		        	holder.tvEmail.setText(item.getEmail());
		        	holder.tvEmail.setVisibility(View.VISIBLE);
		        	Linkify.addLinks(holder.tvEmail, Linkify.ALL);
		        }
		        if (item.getExtra().equals("")) {
		        	holder.tvExtra.setVisibility(View.GONE);
		        } else {
		        	holder.tvExtra.setText(item.getExtra());
		        	holder.tvExtra.setVisibility(View.VISIBLE);
		        	Linkify.addLinks(holder.tvExtra, Linkify.ALL);
		        }
	        }
	        
	        return row;
		}
	}
	
	@Override
	public void onHttpResponseSuccess(String action, String strResponse,
			JSONObject jsonResponse, Intent intent) {
		
		if (action.equals("ACTION_GET_CONTACT_DATA")) {
			// The same action handles refresh, so old items are dropped first. If the response is
			// null, the list ends up empty.
			mItems.clear(); // clear list items, method handles refresh call as well, so if items already there delete them first
			if (jsonResponse != null) {
				try {
					if (jsonResponse.has("items")) {
						JSONArray jsonarray = jsonResponse.getJSONArray("items");
						for (int i = 0; i < jsonarray.length(); i++) {
		
							JSONObject tmp = jsonarray.getJSONObject(i);
							// create a contact item for each entry
							mItems.add(new ContactItem(
									(tmp.getString("title")),
									tmp.getString("name"),
									tmp.getString("tel"),
									tmp.getString("email"),
									tmp.getString("extra"))); 
							
						}
					}
					// Addresses are drawn straight away. A single street and city is geocoded
					// through a second request, whose result comes back as ACTION_GET_LATLON.
					if (jsonResponse.has("addresses")) {
						addresses = jsonResponse.getJSONArray("addresses");
						setUpMapIfNeeded();
					}
					if (jsonResponse.has("street")) {
						street = jsonResponse.getString("street");
						// The city is read whenever a street is present. If it is missing, the
						// JSONException skips the geocode request and the general info below.
						city = jsonResponse.getString("city");
						HttpRequestServiceHelper.getLatLonByAddress(getRalnovioApp(), getSubAppCode(), getPageId(), street, city);
					}
					
					if (jsonResponse.has("general")) {
						mGeneralInfo = jsonResponse.getString("general"); 
						mGeneralTitle = jsonResponse.getString("general_title");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The adapter is notified before the base class handles the success.
			mAdapter.notifyDataSetChanged(); // notify adapter about data change, needs to be called in the correct thread
			
			super.onHttpResponseSuccess(action, strResponse, jsonResponse, intent);
			
		} else if (action.equals("ACTION_GET_LATLON") && jsonResponse != null) {
			
			// takes a JSONObject with lat/lon, writes it to the variables in this Controller and calls setupMap() if complete
				try {
					// These 0 defaults are always overwritten before use, or the exception skips
					// the assignment to latlng.
					Double lon = 0D;
					Double lat = 0D;
					// Uses the first geocoding result only. An empty results array throws a
					// JSONException, and latlng stays unchanged.
					lon = ((JSONArray)jsonResponse.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
					lat = ((JSONArray)jsonResponse.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
					
					latlng = new LatLng(lat,lon);
					setUpMapIfNeeded();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
		}
		
		
	}

	@Override
	protected int getErrorMessageId() {
		return R.string.contact_get_error;
	}
	
}
