/*
 * Lists teams fetched by the base HTTP list fragment with the "ACTION_GET_TEAMS" request, with
 * favorites flagged from the app's stored team ids. addItems parses the response into mItems and
 * sorts it; the adapter is built over that same list, so any change to it shows after
 * notifyDataSetChanged. Tapping a row opens a TeamOverview fragment over this one on the back
 * stack, a long press on a favorite removes it from the favorites, and
 * onFragmentResumeFromBackStack re-reads every favorite flag and re-sorts. Rows get alternating
 * themed backgrounds and a lazily loaded thumbnail.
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
import com.ralnovio.models.TeamItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import edu.emory.mathcs.backport.java.util.Collections;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Teams extends HttpAdapterViewFragment {

	/**
	 * Backing list shared by the adapter and the click handlers; its order is whatever
	 * Collections.sort gives through TeamItem's own ordering.
	 */
	private ArrayList<TeamItem> mItems;
	/**
	 * Shallow copy of mItems taken at the end of each parse.
	 */
	private ArrayList<TeamItem> mAllItems;
	private TeamsListAdapter mAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
			
	@Override
	protected int getLayoutId() {
		return R.layout.teams;
	}
	
	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TEAMS";
	}
	
	/**
	 * Created lazily over getItems(), so the adapter and this fragment work on one list instance.
	 */
	@Override
	protected TeamsListAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new TeamsListAdapter(getActivity(), getItems());
		}
		return mAdapter;
	}
	
	@Override
	protected ArrayList<TeamItem> getItems() {
		if (mItems == null) {
			mItems = new ArrayList<TeamItem>();
		}
		return mItems;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHeaderFooterHack(true);
	}
	
	/**
	 * Reads the "items" array; "id", "name" and "thumbnail" are required, and "description" falls
	 * back to the name when the key is absent.
	 */
	@Override
	protected void addItems(JSONObject jsonItems) {
		// A missing required key throws out of the loop: teams added before it stay, but the sort
		// is skipped, so the list is left unsorted.
		try {
			JSONObject tmp;
			JSONArray jsonarray = jsonItems.getJSONArray("items");
			for (int i=0; i < jsonarray.length(); i++) {
				tmp = jsonarray.getJSONObject(i);
				
				String description;
				if (tmp.has("description")) {
					description = tmp.getString("description");
				}
				else {
					description = tmp.getString("name");
				}
				
				TeamItem teamItem = new TeamItem(tmp.getInt("id"), tmp.getString("name"), description, tmp.getString("thumbnail"));
				// Favorite state comes from the app's stored ids, not from the response.
				if (getRalnovioApp().isFavoriteTeamId(teamItem.getId())) {
					teamItem.setIsFavorite(true);
				}
				mItems.add(teamItem);
			}
			Collections.sort(mItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		// Runs even after a parse error, so the copy matches whatever mItems holds at that point.
		mAllItems = (ArrayList<TeamItem>) mItems.clone();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);		
		ListView listView = (ListView)getAdapterView();		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				//sync with header
				position -= 1;
				int teamId = mItems.get(position).getId();
				// The tag is built from the team name, e.g. "team-Rovers"; the same string names
				// the added fragment and is passed to it in its arguments.
				String fragmentTag = "team-" + mItems.get(position).getName();
				Bundle tmpArgs = new Bundle();
				tmpArgs.putInt("teamId", teamId);
				tmpArgs.putString("teamName", mItems.get(position).getName());
				tmpArgs.putString("fragmentTag", fragmentTag);
				tmpArgs.putString("code", getSubAppCode());
				
				Fragment newfragment = Fragment.instantiate(getActivity(), TeamOverview.class.getName(), tmpArgs);
				// This fragment is hidden rather than removed, so its list survives;
				// addToBackStack lets Back undo the hide and the add together.
				Fragment curFragment = getActivity().getSupportFragmentManager().findFragmentByTag(getFragmentTag());
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				
				// The four animations are enter, exit, and the pop-enter and pop-exit used when
				// Back reverses the transaction.
				transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				
				transaction.hide(curFragment);
				transaction.add(android.R.id.tabcontent, newfragment, fragmentTag);
				transaction.addToBackStack(null);
				transaction.commit();
				((Main) getActivity()).setBackButton();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
				boolean result = false;
				//sync with header
				position -= 1;
				int teamId = mItems.get(position).getId();
				// Only favorites react: the flag is cleared, the list re-sorted and refreshed, and
				// true consumes the press; for other teams false leaves the event unconsumed.
				if (getRalnovioApp().isFavoriteTeamId(teamId)) {
					getRalnovioApp().removeFavoriteTeamId(teamId);
					mItems.get(position).setIsFavorite(false);
					Collections.sort(mItems);
					mAdapter.notifyDataSetChanged();
					result = true;
				}
				return result;
			}
		});
		
		//edittext container dimensions
		v.findViewById(R.id.edittext_container_container).setPadding(
				getRalnovioApp().getPaddingLeft(),
				getRalnovioApp().getPaddingTop(),
				getRalnovioApp().getPaddingRight(),
				0
		);
		//edittext container background
		v.findViewById(R.id.edittext_container).setBackgroundDrawable(getRalnovioApp().getContentBlockBackground());
		((ImageView)v.findViewById(R.id.searchicon)).setImageResource(getRalnovioApp().getCommonImage("search_icon"));
		
		// Thumbnail loads default to memory and disk caching; the adapter's displayImage passes
		// null options and so uses these defaults.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
													.cacheInMemory()
													.cacheOnDisc()
													.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
													.defaultDisplayImageOptions(defaultOptions)
													.build();
		// ImageLoader is a process-wide singleton, configured here each time this view is created.
		imageLoader.init(config);
		return v;
	}
	
	/**
	 * Sets every team's flag from the app's stored favorite ids instead of relying on the cached
	 * flags, then re-sorts and refreshes the list.
	 */
	public void onFragmentResumeFromBackStack() {
		for (TeamItem team : mItems) {
			team.setIsFavorite(getRalnovioApp().isFavoriteTeamId(team.getId()));
		}
		Collections.sort(mItems);
		getAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected int getErrorMessageId() {
		return R.string.teams_get_error;
	}
	
	/**
	 * Row views are reused when offered, so getView resets each property it may have changed for
	 * an earlier row: visibility, text, image and background.
	 */
	private class TeamsListAdapter extends ArrayAdapter<TeamItem> {

		LayoutInflater mInflater;
		Context context;
		
		public TeamsListAdapter(Context context, ArrayList<TeamItem> items) {
			super(context, R.layout.teamlistitem, items);
			this.context = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.teamlistitem, parent, false);
			}
			else {
				view = convertView;
			}
			view.setBackgroundResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("list_selector"));
			
			final ImageView icon = (ImageView) view.findViewById(R.id.icon);		
			
			// Shows a themed vertical divider when "has_teams_divider" is set; otherwise the
			// divider view is set to GONE.
			if (getRalnovioApp().getBool("has_teams_divider")) {
				((ImageView)view.findViewById(R.id.ivTeamsVerticalBorder)).setBackgroundDrawable(getResources().getDrawable(getRalnovioApp().getDrawableImage("teams_divider")));
			}
			else {
				((ImageView)view.findViewById(R.id.ivTeamsVerticalBorder)).setVisibility(View.GONE);
			}
			
			Typeface titleTypeface = ((RalnovioApplication)context.getApplicationContext()).getTitleFont();
			((TextView) view.findViewById(R.id.title)).setText(mItems.get(position).getName());
			((TextView) view.findViewById(R.id.title)).setTypeface(titleTypeface);
			((TextView) view.findViewById(R.id.title)).setTextColor(((RalnovioApplication)context.getApplicationContext()).getColor("regular_text_color"));
			((TextView) view.findViewById(R.id.title)).setMaxLines(1);
			((TextView) view.findViewById(R.id.title)).setSingleLine();
			
			// Visibility is set in both branches because a recycled row may have had its
			// description hidden.
			if (mItems.get(position).getDescription().equals("")) {
				((TextView) view.findViewById(R.id.text)).setVisibility(View.GONE);
			}
			else {
				((TextView) view.findViewById(R.id.text)).setVisibility(View.VISIBLE);
			}
			((TextView) view.findViewById(R.id.text)).setText(mItems.get(position).getDescription());
			((ImageView) view.findViewById(R.id.arrow)).setImageResource(((RalnovioApplication)context.getApplicationContext()).getDrawableImage("news_arrow"));
			
			final int dummyImageId = ((RalnovioApplication)context.getApplicationContext()).getDrawableImage("dummy_image");
			
			// The listener shows the dummy image while loading, and the platform delete icon when
			// loading fails.
			imageLoader.displayImage(mItems.get(position).getThumbnail(),
					(ImageView)view.findViewById(R.id.icon),
					null,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// A resource id of 0 or less means no dummy image; clearing the bitmap
							// stops a recycled row from showing the previous team's thumbnail.
							if (dummyImageId > 0) {
								((ImageView) view).setImageResource(dummyImageId);
							} else {
								((ImageView) view).setImageBitmap(null);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							((ImageView) view).setImageResource(android.R.drawable.ic_delete);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						}
					});
			
			// The bottom border goes under a favorite row whose next row is not a favorite; for
			// flags [fav, fav, not] only row 1 gets it, and the last row never does.
			if (mItems.get(position).isFavorite() && position < mItems.size()-1 && !mItems.get(position+1).isFavorite()) {
				view.findViewById(R.id.ivBorderBottom).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.ivBorderBottom).setVisibility(View.GONE);
			}
			
			// newDrawable().mutate() gives each row its own copy with its own state, so setColor does
			// not recolour the shared content-block background.
			GradientDrawable backgroundEven = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundEven.setColor(getRalnovioApp().getColor("list_even"));
			GradientDrawable backgroundOdd = (GradientDrawable)getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable().mutate();
			backgroundOdd.setColor(getRalnovioApp().getColor("list_odd"));
			// One pressed drawable is shared by both state lists.
			ColorDrawable backgroundPressed = new ColorDrawable(getRalnovioApp().getColor("list_selected"));
			
			// A StateListDrawable picks the first entry that matches, so the empty state set must
			// come last as the fallback for rows that are not pressed, focused or selected.
			StateListDrawable statesEven = new StateListDrawable();
			statesEven.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
			statesEven.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
			statesEven.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
			statesEven.addState(new int[] {}, backgroundEven);
			
			StateListDrawable statesOdd = new StateListDrawable();
			statesOdd.addState(new int[] {android.R.attr.state_pressed}, backgroundPressed);
			statesOdd.addState(new int[] {android.R.attr.state_focused}, backgroundPressed);
			statesOdd.addState(new int[] {android.R.attr.state_selected}, backgroundPressed);
			statesOdd.addState(new int[] {}, backgroundOdd);
			
			// Even positions, starting with row 0, use the "list_even" colour and odd positions
			// "list_odd".
			if (position % 2 == 0) {
				view.setBackgroundDrawable(statesEven);
			}
			else {
				view.setBackgroundDrawable(statesOdd);
			}
			
			return view;
		}	
	};	
};
