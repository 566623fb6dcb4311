/*
 * Shows a menu page fetched over HTTP, either as a list of categories or, when the response
 * carries a "url" field, as a web page in an embedded WebView. onHttpResponseSuccess picks the
 * mode, fills mItems through addItems or sets mUrl, and switches which of the two views is
 * visible. onResume calls loadData only when the current mode has nothing to show yet. The raw
 * response text and the URL go into the instance-state bundle so onCreateView can rebuild the list
 * or restore the WebView after recreation. Tapping a category pushes a MenuItems fragment holding
 * that category's items onto the back stack.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.ralnovio.models.MenuCategory;
import com.ralnovio.models.MenuCategoryItem;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu2 extends HttpFragment{
	
	private MenuListAdapter mAdapter;
	private AdapterView mAdapterView;
	private ArrayList<MenuCategory> mItems;
	/**
	 * Raw JSON text of the last list-mode response, kept so the category list can be parsed again
	 * from saved state.
	 */
	private String mStrResponse;
	private TextView mTvIfEmptyListView;
	
	private WebView mWebView;
	/**
	 * Chooses the view that is shown: true when the last response had a "url" field, false for the
	 * category list. onResume, onSaveInstanceState and onCreateView all branch on it.
	 */
	private boolean isWebsite = false;
	private String mUrl = "";
	/**
	 * loadingFinished and redirect together tell onPageFinished whether a finish belongs to the
	 * final page or to an intermediate redirect, so the spinner is removed only at the end of a
	 * navigation chain.
	 */
	private boolean loadingFinished = true;
	private boolean redirect = false;
	
	
	protected String getStrResponse(){
		return mStrResponse;
	}
	
	
	protected TextView getTvIfEmptyView(){
		return mTvIfEmptyListView;
	}
	
	protected AdapterView getAdapterView(){
		return mAdapterView;
	}
	
	
	@Override
	protected int getLayoutId(){
		return R.layout.menu2;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_MENU_ITEMS";
	}
	
	
	@Override
	protected int getErrorMessageId() {
		return R.string.menu_get_error;
	}
	
	
	
	/**
	 * Creates the backing list lazily. The adapter wraps this same instance, so the list must be
	 * cleared and refilled in place rather than replaced.
	 */
	protected ArrayList<MenuCategory> getItems(){
		if(mItems == null) mItems = new ArrayList<MenuCategory>();
		return mItems;
	}
	
	/**
	 * The adapter is built once over getItems(), so calling notifyDataSetChanged after the list
	 * changes is enough to refresh the view.
	 */
	protected MenuListAdapter getAdapter(){
		if(mAdapter == null) mAdapter = new MenuListAdapter(getActivity(), getItems());
		return mAdapter;
	}
	
	/**
	 * Parses {"items":[{"itemid","title","items":[{"itemid","title","description","price"}]}]} and
	 * appends one MenuCategory per outer entry. Nothing is cleared here, so callers clear first to
	 * avoid duplicates.
	 */
	protected void addItems(JSONObject jsonItems){
		
		try {
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for(int i = 0; i< jsonarray.length(); i++){
				
				JSONObject category = jsonarray.getJSONObject(i);
				
				JSONArray menuitems = category.getJSONArray("items");
				
				ArrayList<MenuCategoryItem> categoryItems = new ArrayList<MenuCategoryItem>();
				
				for(int j=0; j<menuitems.length(); j++){
					
					JSONObject menuitem = menuitems.getJSONObject(j);
					
					categoryItems.add(new MenuCategoryItem(
							menuitem.getInt("itemid"),
							menuitem.getString("title"),
							menuitem.getString("description"),
							menuitem.getString("price")));
				}
				
				// A category is appended only after all of its sub-items have parsed. A
				// JSONException ends the whole loop, so categories added before it stay and the
				// failing one and any after it are dropped.
				mItems.add(new MenuCategory(category.getInt("itemid"), category.getString("title"), categoryItems));
			}
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * While a request for this action is still running, only the spinner is shown. Otherwise data
	 * is fetched when the active mode has nothing yet (an empty list, or an empty URL), and the
	 * spinner is removed when content already exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())) startSpinner();
		else{
			if(!isWebsite && getItems().size() == 0){
				loadData();
			}
			else if(isWebsite && mUrl.length() == 0){
				loadData();
			}
			else removeSpinner();
		}
	}
	
	/**
	 * Stores the URL and the WebView history only in web mode, and the raw response whenever one
	 * exists, so onCreateView can rebuild either mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		if(isWebsite && mUrl != null){
			outState.putString("url", mUrl);
			if(mWebView != null){
				mWebView.saveState(outState);
			}
		}
		if(mStrResponse != null) outState.putString("strResponse", mStrResponse);
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The WebView and its client are set up once per fragment instance; later view recreations
		// keep the existing reference.
		if(mWebView == null){
			mWebView = (WebView) view.findViewById(R.id.webview);
			mWebView.setSaveEnabled(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation is loaded in this same WebView. If a page is still loading,
					// the new URL counts as a redirect, so the next onPageFinished does not hide
					// the spinner too early.
					if(!loadingFinished) {
						redirect = true;
					}
					loadingFinished = false;
					mWebView.loadUrl(url);
					return true;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					loadingFinished = false;
					startSpinner();
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// Trace: page A starts (loadingFinished false) and redirects to B (redirect
					// true). A's finish only resets redirect; B's finish then sets loadingFinished
					// and removes the spinner.
					if(!redirect) loadingFinished = true;
					if(loadingFinished && !redirect) {
						removeSpinner();
					} else{
						redirect = false;
					}	    
				}
				@Override
		        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		                // Any SSL certificate error cancels the load instead of proceeding.
		                handler.cancel() ;
		        }
			});
		}
		
		// In web mode the WebView's own history is restored from the bundle. In list mode the
		// saved raw response is parsed again only when no response is held in memory, which keeps
		// the same categories from being added twice.
		if(isWebsite){
			if(savedInstanceState != null) {
				if(mUrl == null) mUrl = savedInstanceState.getString("url");
				mWebView.restoreState(savedInstanceState);
			}
		} else{
			if(savedInstanceState != null && mStrResponse == null) {
				mStrResponse = savedInstanceState.getString("strResponse");
				if(mStrResponse != null){
					try{
						JSONObject jsonResponse = new JSONObject (mStrResponse);
						// Makes sure mItems exists before addItems appends to it directly.
						this.getItems();
						
						if (jsonResponse != null) {
							this.addItems(jsonResponse);
						}
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
			}
		}
		
		// The empty-list message view is looked up once and tinted with the theme's regular text
		// colour.
		if(mTvIfEmptyListView == null){
			mTvIfEmptyListView = (TextView) view.findViewById(R.id.empty_list_view_message);
			mTvIfEmptyListView.setTextColor(getRalnovioApp().getColor("regular_text_color"));
		}
		// The list view is fetched on every call because a new layout is inflated each time, and
		// it is bound to the same adapter again.
		mAdapterView = (AdapterView) view.findViewById(R.id.mlist);
		mAdapterView.setAdapter(getAdapter());
		if(mAdapterView instanceof ListView){
			
			// A theme flag chooses between an image divider and no divider at all.
			if(getRalnovioApp().getBool("has_list_divider")){
				((ListView) mAdapterView).setDivider(getResources().getDrawable(getRalnovioApp().getDrawableImage("list_divider")));
				((ListView) mAdapterView).setHeaderDividersEnabled(false);
			}
			else{
				((ListView) mAdapterView).setDividerHeight(0);
			}
			
			// With content padding enabled, the list gets side padding and a transparent divider
			// whose height is the spacing between blocks. This overrides the divider chosen above,
			// so rows appear as separate blocks.
			if(getRalnovioApp().getBool("has_tabcontent_padding")){
				((ListView)mAdapterView).setPadding(
						getRalnovioApp().getPaddingLeft(),
						0,
						getRalnovioApp().getPaddingRight(),
						0

				);
				((ListView)mAdapterView).setDivider(getResources().getDrawable(android.R.color.transparent));
				((ListView)mAdapterView).setDividerHeight(getRalnovioApp().getPaddingBetween());
				((ListView)mAdapterView).setHeaderDividersEnabled(false);
				((ListView)mAdapterView).setFooterDividersEnabled(false);
				((ListView)mAdapterView).setFadingEdgeLength(0);
				((ListView)mAdapterView).setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
			}
			
		}
		((ListView) mAdapterView).setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				Bundle args = new Bundle();

				// The tapped position indexes mItems directly, matching the adapter's order, and
				// the category's item list is passed as a Serializable argument.
				args.putSerializable("items", mItems.get(position).getItems());

				Fragment newfragment = Fragment.instantiate(getActivity(), MenuItems.class.getName(), args);
				// The current fragment is found by its tag and hidden rather than removed, so
				// popping the back stack shows it again with its state intact.
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				transaction.hide(curFragment);
				// The new page is added into the tab content container and recorded on the back
				// stack; setBackButton on the host activity then shows a back control.
				transaction.add(android.R.id.tabcontent, newfragment);
				transaction.addToBackStack(null);
				transaction.commit();
				( (Main)getActivity() ).setBackButton();
			}
			
		});

        // Keep the fragment background transparent.
		view.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		return view;
	}
	
	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Responses for other actions are ignored. The list is cleared first, so a repeated load
		// replaces the categories instead of appending to them.
		if (!requestAction.equals(getRequestAction())) return;
		getItems().clear();
		try{
			
			if(jsonResponse.has("url")){
				isWebsite = true;
				mUrl = jsonResponse.getString("url");
				// A PDF link is URL-encoded in UTF-8 and passed as the url parameter of a hosted
				// document viewer page, so the WebView loads that viewer rather than the file
				// itself.
				if(mUrl.endsWith(".pdf")){
					try {
						mUrl = URLEncoder.encode(mUrl, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mUrl = "http://docs.google.com/gview?embedded=true&url=" + mUrl;
				}
			} else{
				isWebsite = false;
				mStrResponse = strResponse;
				addItems(jsonResponse);
			}
			
		} catch (JSONException e){
			e.printStackTrace();
		}
		
		// The refresh runs in both modes; in web mode the list has just been cleared and stays
		// empty.
		getAdapter().notifyDataSetChanged();
		
		removeSpinner();
		// Only one of the WebView and the list is made visible. In web mode with an empty URL,
		// neither view's visibility is changed.
		if(isWebsite && mUrl.length() > 0){
			mWebView.setVisibility(View.VISIBLE);
			mAdapterView.setVisibility(View.GONE);
			mWebView.loadUrl(mUrl);
		} else if(!isWebsite){
			mWebView.setVisibility(View.GONE);
			mAdapterView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Each row shows a category title on alternating even and odd backgrounds, which switch to the
	 * list_selected colour when the row is pressed, focused or selected.
	 */
	private class MenuListAdapter extends ArrayAdapter<MenuCategory>{

		Context context;
		LayoutInflater mInflater;
		
		public MenuListAdapter(Context context, ArrayList<MenuCategory> items) {
			super(context, R.layout.menulistitem, items);
			this.context = context;
			mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null){
				view = mInflater.inflate(R.layout.menulistitem, parent, false);
			}else{
				view = convertView;
			}	
			
			// Each row builds fresh mutated copies of the shared content-block background, so
			// setting a colour changes neither the shared drawable nor other rows.
			GradientDrawable backgroundEven = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
		    backgroundEven.setColor(  getRalnovioApp().getColor("list_even") );

			GradientDrawable backgroundOdd = (GradientDrawable) getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
		    backgroundOdd.setColor(  getRalnovioApp().getColor("list_odd") );
		    
	        ColorDrawable backgroundPressed = new ColorDrawable( getRalnovioApp().getColor("list_selected") );
	        StateListDrawable statesEven = new StateListDrawable();
			   statesEven.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
			   statesEven.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
			   statesEven.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
			   // The empty state set goes last because a StateListDrawable picks the first
			   // matching entry, and an empty set matches every state.
			   statesEven.addState(new int[] { }, backgroundEven);
			 StateListDrawable statesOdd = new StateListDrawable();
				   statesOdd.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
				   statesOdd.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
				   statesOdd.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
				   statesOdd.addState(new int[] { }, backgroundOdd);
			// Odd positions use the odd drawable: position 3 gives 3 % 2 = 1 and so uses list_odd,
			// while position 0 keeps list_even.
			if(position % 2 != 0)  statesEven = statesOdd;
			
            view.setBackgroundDrawable( statesEven );
			
			TextView tv = (TextView)view.findViewById(R.id.text);
			tv.setText(getItem(position).getTitle());
			
			tv.setTextColor( ((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color") );
			// The title size is the theme's title_size times 1.5; for example, 16 becomes 24.0.
			tv.setTextSize((float) (((RalnovioApplication)context.getApplicationContext()).getInt("title_size")*1.5));
			tv.setTypeface(((RalnovioApplication)context.getApplicationContext()).getTitleFont());
		
			return view;
		}
	}
	
}
