/*
 * Shows one team's page. It requests the team's info over HTTP, turns the response into an ordered
 * list of menu items, and backs a ViewPager with one child fragment per item, titled by a
 * TitlePageIndicator. onCreate reads the team id and name from the arguments and looks up the
 * stored favorite flag. onResume either shows the spinner while a request for this page id is
 * running or calls loadData until a response has been handled. onHttpResponseSuccess stores each
 * JSON section as text, rebuilds the menu list and makes the adapter rebuild its pages. A star
 * icon toggles the favorite state after a confirmation dialog.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;
import com.viewpagerindicator.TitlePageIndicator;

import fresh.mavie.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamOverview extends HttpFragment {

	private ViewGroup mRootView;
	private ViewGroup mContentView;
	/**
	 * Set only at the end of onHttpResponseSuccess; onResume checks it so a page that already got
	 * a response is not loaded again when it returns to the front.
	 */
	private boolean dataLoaded = false;
	public static final int PAGE_ID = 1212345671;
	private Context mContext;
	/**
	 * Ordered pages of the pager: TeamPageAdapter takes its count and titles from here and
	 * getFragment picks the page type by index, so the list must be rebuilt before the adapter is
	 * notified.
	 */
	private List<TeamPageMenuItem> mTeamPageMenuItems;
	private String mTeamPhotoUrl;
	private String mTeamContactInfo;
	private int mTeamId;
	private String mTeamName;
	/**
	 * Read from the app in onCreate and inverted by the dialog's OK button; it picks both the icon
	 * image and the dialog text.
	 */
	private boolean mIsFavorite;
	private LinearLayout mllTeamMenu;
	private ViewPager mTeamPagePager;
	private TeamPageAdapter mTeamPageAdapter;
	/**
	 * The section fields below hold the raw JSON text of one response section, or null when the
	 * response lacked it; null means that page is not added.
	 */
	private String mTeamPlayers;
	private ArrayList<CompetitionItem> mCompetitions;
	private String mTeamTrainingType;
	private String mTeamProgram;
	private String mTeamResults;
	private String mTeamTraining;
	private String mTeamRankings;
	private ImageView mIvIconTeamFavorite;
	boolean mVisible = true;

	@Override
	protected int getLayoutId() {
		return R.layout.team_overview;
	}

	@Override
	protected String getRequestAction() {
		return "ACTION_GET_TEAM_INFO";
	}
	
	@Override
	protected void performHttpRequest() {
		// mTeamId is read from the arguments in onCreate, so this call relies on onCreate having
		// run; with no argument bundle the id is 0.
		HttpRequestServiceHelper.getTeamInfo(getRalnovioApp(), getSubAppCode(), getPageId(), mTeamId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageId(PAGE_ID);

		this.mTeamPageMenuItems = new ArrayList<TeamOverview.TeamPageMenuItem>();

		this.mContext = getActivity();

		// Without arguments the id falls back to 0 and the name to an empty string, and the
		// favorite lookup below then uses id 0.
		this.mTeamId = getArguments() != null ? getArguments().getInt("teamId")
				: 0;
		this.mTeamName = getArguments() != null ? getArguments().getString(
				"teamName") : "";
		
		mIsFavorite = getRalnovioApp().isFavoriteTeamId(mTeamId);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		((Main)getActivity()).setSubTabFragment(this);
		
		// Three cases: while a request for this page id is still running the spinner is shown, if
		// no response has been handled yet a load starts, otherwise content is already in place
		// and the spinner is removed.
		if (HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) {	
			startSpinner();
		}
		else if (!dataLoaded) {
			loadData();
		}
		else {
			removeSpinner();
		}
	}

	@Override
	public void onPause() {
		((Main)getActivity()).setSubTabFragment(null);
		super.onPause();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		// Setup runs only on the first call for this fragment instance; the views found here are
		// kept in fields that the response handler and the favorite dialog use later.
		if (mRootView == null) {

			// The first child of the superclass view is the root holding the pager, title strip,
			// team name and favorite icon.
			mRootView = (ViewGroup) view.getChildAt(0);
			mTeamPagePager = (ViewPager) mRootView.findViewById(R.id.vpTeamPagePager);
			// The menu list is still empty here, so the pager shows no pages until the first
			// response fills it.
			mTeamPageAdapter = new TeamPageAdapter(getActivity().getSupportFragmentManager());
			mTeamPagePager.setAdapter(mTeamPageAdapter);
			
			TitlePageIndicator titleIndicator = (TitlePageIndicator) mRootView.findViewById(R.id.tpiTitles);
			titleIndicator.setViewPager(mTeamPagePager);
			// Text, selected and footer colors of the title strip all use the team list header
			// color.
			titleIndicator.setTextColor(getRalnovioApp().getColor("team_list_header_text"));
			titleIndicator.setSelectedColor(getRalnovioApp().getColor("team_list_header_text"));
			titleIndicator.setFooterColor(getRalnovioApp().getColor("team_list_header_text"));
			
			TextView tvTeamName = (TextView) mRootView.findViewById(R.id.tvTeamName);
			tvTeamName.setText(mTeamName);
			
			
			mllTeamMenu=((LinearLayout)mRootView.findViewById(R.id.llTeamMenu));

			mIvIconTeamFavorite = (ImageView) mRootView.findViewById(R.id.ivIconTeamFavorite);
			if (mIsFavorite)
				mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite_active"));
			else
				mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite"));
			
			
			mIvIconTeamFavorite.setOnClickListener(
	                new View.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(final View v) {
	                        final AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
	                        // Title and message follow the current state: for a favorite team the
	                        // dialog asks to stop following it and unsubscribe from push messages,
	                        // otherwise to follow it and subscribe.
	                        if (mIsFavorite) {
	                        	aBuilder.setTitle("Verwijderen uit favorieten");
	                        	aBuilder.setMessage("Dit team niet meer volgen? Je wordt dan ook afgemeld voor pushberichten over dit team.");
	                        } else {
	                        	aBuilder.setTitle("Toevoegen aan favorieten");
	                        	aBuilder.setMessage("Dit team volgen? Je wordt dan ook aangemeld van pushberichten over dit team.");
	                        }
	                        
	                        aBuilder.setCancelable(true);
	                        aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialogInterface, int i) {
	                            	// Both the app-side change and the new icon are chosen from
	                            	// the state before the toggle, which is why mIsFavorite is
	                            	// inverted only after this branch.
	                            	if (mIsFavorite) {
	                            		getRalnovioApp().removeFavoriteTeamId(mTeamId);
	                            		
	                            		mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite"));
	                            	} else {
	                            		getRalnovioApp().addFavoriteTeamId(mTeamId);
	                            		
	                            		mIvIconTeamFavorite.setImageResource(getRalnovioApp().getDrawableImage("icon_favorite_active"));
	                            	}
	                            	
	                            	
	                            	mIsFavorite = !mIsFavorite;
	                            	
	                            	mIvIconTeamFavorite.requestLayout();
	                            	mIvIconTeamFavorite.getParent().requestLayout();
	                            }
	                        });
	                        // Cancel only closes the dialog; the favorite state and icon stay
	                        // unchanged.
	                        aBuilder.setNegativeButton(android.R.string.cancel, null);

	                        aBuilder.create().show();
	                    }
	                });
			
			// Padding for the container comes from the app's settings rather than the layout.
			view.findViewById(R.id.container).setPadding(
					getRalnovioApp().getPaddingLeft(),
					getRalnovioApp().getPaddingTop(),
					getRalnovioApp().getPaddingRight(),
					getRalnovioApp().getPaddingBottom());

			this.mContentView = (ViewGroup) view.findViewById(R.id.container2);
			mContentView.setBackgroundDrawable(getRalnovioApp()
					.getContentBlockBackground());

			view.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
		}
		
		return view;
	}
	/**
	 * Pages map one to one onto mTeamPageMenuItems, so the count and titles follow that list.
	 */
	private class TeamPageAdapter extends FragmentStatePagerAdapter {
		
		public TeamPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTeamPageMenuItems.size();
		}
		@Override
		public Fragment getItem(int pagerPosition) {
			return getFragment(pagerPosition);
		}

		@Override
		public int getItemPosition(Object object) {
			//always recreate pages when the data set changes
			return POSITION_NONE;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// For the info page this is the team name; other pages use their localized string
			// titles.
			return mTeamPageMenuItems.get(position).title;
		}
	}

	@Override
	public void onHttpResponseSuccess(String requestAction, String strResponse,
			JSONObject jsResponse, Intent intent) {
		super.onHttpResponseSuccess(requestAction, strResponse, jsResponse, intent);

		try {
			//Process team info and view
			mTeamPhotoUrl = jsResponse.has("image") ? jsResponse.getString("image") : null;
			mTeamContactInfo = jsResponse.has("description") ? jsResponse.getString("description") : null;
			// Players are kept only when the array has at least one entry, stored as the array's
			// JSON text. If players is not an array, getJSONArray throws and the catch skips the
			// remaining fields, the menu rebuild and the adapter update.
			mTeamPlayers = jsResponse.has("players") && jsResponse.getJSONArray("players").length()>0 ? jsResponse.getString("players") : null;
			mTeamProgram = jsResponse.has("program") ? jsResponse.getString("program") : null;
			mTeamResults = jsResponse.has("results") ? jsResponse.getString("results") : null;
			mTeamRankings = jsResponse.has("rankings") ? jsResponse.getString("rankings") : null;
			
			// The menu list is rebuilt before notifyDataSetChanged because the adapter reads its
			// count from it. getItemPosition returning POSITION_NONE then makes every page be
			// recreated with the new data.
			fillViewsWithContent();
			
			mTeamPageAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set after the try, so a JSON error still marks the page as loaded and onResume will not
		// start another load.
		dataLoaded = true;
	}

	
	@Override
	protected int getErrorMessageId() {
		return R.string.team_get_error;
	}



	/**
	 * Rebuilds the page list from scratch in a fixed order: the info page, titled with the team
	 * name, always comes first, followed by players, program, results and rankings for each
	 * section the response contained. Example: a response with only program and results yields
	 * three pages: team name, program, results.
	 */
	private void fillViewsWithContent() {

		if (mTeamPageMenuItems != null)
			mTeamPageMenuItems.clear();
		
		// team info row
		addTeamMenuItem("info", this.mTeamName);
		
		//players
		if (mTeamPlayers != null)
			addTeamMenuItem("players", getRalnovioApp().getString(R.string.team_players));	
	
		// program
		if (mTeamProgram != null)
			addTeamMenuItem("program", getRalnovioApp().getString(R.string.team_program));
		
		//results
		if (mTeamResults != null)
			addTeamMenuItem("results", getRalnovioApp().getString(R.string.team_results));
		
		//rankings
		if (mTeamRankings != null)
			addTeamMenuItem("rankings", getRalnovioApp().getString(R.string.team_ranking));
	}
	
	/**
	 * Creates a new fragment for the page at position, choosing its class by the menu item's type.
	 * It passes the section's JSON text, the team name, the page title and, for most types, the
	 * sub-app code and a fragment tag made of this fragment's tag plus a type suffix, so child
	 * tags differ per type.
	 */
	private Fragment getFragment(int position) {
		
		Fragment tf = null;
		
		TeamPageMenuItem menuItem = mTeamPageMenuItems.get(position);

		String type = menuItem.type;

		if (type.equals("info")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("photo_url", mTeamPhotoUrl);
			tmpArgs.putString("contact_info", mTeamContactInfo);
			tmpArgs.putString("jsonPlayers", mTeamPlayers);

			// no_info is set when there is neither contact text nor players. For example, a
			// missing description and an empty players array both leave null here, so the flag is
			// true.
			if ((mTeamContactInfo == null || mTeamContactInfo.isEmpty()) && (mTeamPlayers == null || mTeamPlayers.isEmpty()))
				tmpArgs.putBoolean("no_info", true);


			tf = Fragment.instantiate(getActivity(), TeamInfo.class.getName(), tmpArgs);
		}
		else if (type.equals("players")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",menuItem.title);
			tmpArgs.putString("jsonPlayers", mTeamPlayers);

			tf = Fragment.instantiate(getActivity(), TeamPlayers.class.getName(), tmpArgs);
		} 
		else if (type.equals("program")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",menuItem.title);
			tmpArgs.putString("jsonProgram", mTeamProgram);
			tmpArgs.putString("code", getSubAppCode());
			tmpArgs.putString("fragmentTag", getFragmentTag()+"-program");

			tf = Fragment.instantiate(getActivity(), TeamProgram.class.getName(), tmpArgs);
		}
		else if (type.equals("results")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",menuItem.title);
			tmpArgs.putString("jsonResults", mTeamResults);
			tmpArgs.putString("code", getSubAppCode());
			tmpArgs.putString("fragmentTag", getFragmentTag()+"-results");

			tf = Fragment.instantiate(getActivity(), TeamResults.class.getName(), tmpArgs);

		} 
		else if (type.equals("rankings")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",menuItem.title);
			tmpArgs.putString("jsonRankings", mTeamRankings);
			tmpArgs.putString("code", getSubAppCode());
			tmpArgs.putString("fragmentTag", getFragmentTag()+"-rankings");


			tf = Fragment.instantiate(getActivity(), TeamRankings.class.getName(), tmpArgs);
		} 
		else if (type.equals("training")) {
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",menuItem.title);
			tmpArgs.putString("trainingType",mTeamTrainingType);
			tmpArgs.putString("trainingContent",mTeamTraining);

			tmpArgs.putString("code", getSubAppCode());
			tmpArgs.putString("fragmentTag", getFragmentTag()+"-training");


			tf = Fragment.instantiate(getActivity(), TeamTraining.class.getName(), tmpArgs);
		} 
		else {
			//competition
			CompetitionItem competition = mCompetitions.get(menuItem.competitionPosition);
			
			Bundle tmpArgs = new Bundle();
			tmpArgs.putString("teamName", mTeamName);
			tmpArgs.putString("title",competition.name);
			tmpArgs.putString("json",competition.json.toString());
			tmpArgs.putString("code", getSubAppCode());
			tmpArgs.putString("fragmentTag", getFragmentTag()+"-competition-"+competition.name);

			tf = Fragment.instantiate(getActivity(), TeamCompetition.class.getName(), tmpArgs);
		}

		return tf;
	}

	private class CompetitionItem {
		public String name;
		public JSONObject json;

		/**
		 * If name is missing, getString throws before json is assigned, so both fields stay null.
		 */
		public CompetitionItem(JSONObject json) {

			try {
				this.name = json.getString("name");
				this.json = json;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private class TeamPageMenuItem {
		public String title;
		public String type;
		public int competitionPosition;
	}

	/**
	 * Appends a page to the end of the menu list and returns it; competitionPosition keeps its
	 * default of 0.
	 */
	private TeamPageMenuItem addTeamMenuItem(String type, String title) {
		TeamPageMenuItem menuItem = new TeamPageMenuItem();
		menuItem.title = title;
		menuItem.type = type;
		mTeamPageMenuItems.add(menuItem);
		
		return menuItem;
	}

}
