/*
 * Shows one team's match results in a list grouped under sticky date headers. onCreate parses the
 * "jsonResults" argument into TeamResultItem rows held in mResultItems, and the adapter reads that
 * list directly for counts, rows and headers. onCreateView builds the list once and hands the same
 * root view back on later calls. Rows where the page's team (the "teamName" argument) played home
 * or away get a highlighted background.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TeamResults extends RalnovioPage {
	/**
	 * Team name compared with each row's home and away teams to decide which rows are highlighted.
	 */
	private String mTeamName;
	/**
	 * Kept across view re-creations so the list is inflated and wired only once.
	 */
	private ViewGroup mRootView;
	private ArrayList<TeamResultItem> mResultItems;
	private TeamResultsAdapter mAdapter;
	private StickyListHeadersListView stickyList;
	
	@Override
	protected int getLayoutId() {
		return R.layout.team_results;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTeamName = getArguments().getString("teamName");
		mResultItems = new ArrayList<TeamResultItem>();

		// If the whole argument fails to parse, the list stays empty; a single entry that fails is
		// skipped and the rest are kept.
		try {
			JSONArray results = new JSONArray(getArguments().getString("jsonResults"));
			for (int i=0;i<results.length();i++) {
				try {
					mResultItems.add(new TeamResultItem(results.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The adapter holds no copy of the rows; it reads mResultItems live, so the list must be
		// filled before the view asks for rows.
		mAdapter = new TeamResultsAdapter(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	} 
	
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// re-use rootview if it has been created before, so it will not be inflated twice (e.g. when back button is pressed and the pager is re-creating the views)
		if (mRootView == null ) { 
			// First call only: take the base page's view and wire the sticky list with this
			// adapter and a themed divider 1 pixel high.
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			stickyList = (StickyListHeadersListView)  mRootView.findViewById(R.id.slhListView);
			stickyList.setAdapter(mAdapter);
			stickyList.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			stickyList.setDividerHeight(1);
		}
		else {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView; 
	}

	/**
	 * One parsed result row. Every field is a string, and a missing or JSON-null key becomes "",
	 * so the adapter never sets null text and the equals checks in getView never meet null.
	 */
	private class TeamResultItem {
		public String date;
		public String score;
		public String teamHome;
		public String teamAway;
		public String location;
		public String matchid;

		public TeamResultItem(JSONObject jsonResult) throws JSONException
		{
			matchid = jsonResult.isNull("matchid") ? "" : jsonResult.getString("matchid");
			date = jsonResult.isNull("date") ? "" : jsonResult.getString("date");
			score = jsonResult.isNull("score") ? "" : jsonResult.getString("score");
			teamHome = jsonResult.isNull("teamHome") ? "" : jsonResult.getString("teamHome");
			teamAway = jsonResult.isNull("teamAway") ? "" : jsonResult.getString("teamAway");
			location = jsonResult.isNull("location") ? "" : jsonResult.getString("location");
		}
	}
	
	/**
	 * Rows and headers are both driven by positions in mResultItems; getHeaderView and getHeaderId
	 * both use the row's date, so each header shows the date that its rows share.
	 */
	public class TeamResultsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
	    
	    public TeamResultsAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	    }
	    
		@Override
		public int getCount() {
			return mResultItems.size();
		}
		
		@Override
		public TeamResultItem getItem(int position) {
			return mResultItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // New row views are inflated and themed once, with their text views cached in a
	        // ViewHolder tag; recycled views reuse that holder and only get new text.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = inflater.inflate(R.layout.team_results_item, parent, false);
	            holder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
	            holder.tvCompetition.setTextColor(getRalnovioApp().getColor("team_list_item_competition_text"));
	            holder.tvTeamHome = (TextView) convertView.findViewById(R.id.tvTeamHome);
	            holder.tvTeamHome.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
	            holder.tvScore = (TextView) convertView.findViewById(R.id.tvScore);
	            holder.tvScore.setTextColor(getRalnovioApp().getColor("team_list_item_score_text"));
	            holder.tvScore.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_score_bg"));
	            holder.tvTeamAway = (TextView) convertView.findViewById(R.id.tvTeamAway);
	            holder.tvTeamAway.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
	            holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
	            holder.tvLocation.setTextColor(getRalnovioApp().getColor("team_list_item_location_text"));
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        TeamResultItem item = getItem(position);
	        // The competition field is filled with the match date.
	        holder.tvCompetition.setText(item.date);
	        holder.tvTeamHome.setText(item.teamHome);
	        holder.tvScore.setText(item.score);
	        holder.tvTeamAway.setText(item.teamAway);
	        holder.tvLocation.setText(item.location);
	        
	        // Exact, case-sensitive match against the team name. Rows not involving this team get
	        // a transparent background explicitly, because a recycled view may still carry the
	        // highlight from an earlier row.
	        if (!item.teamHome.equals(mTeamName) && !item.teamAway.equals(mTeamName)) {
	        	convertView.setBackgroundColor(getRalnovioApp().getResources().getColor(android.R.color.transparent));
	        }
	        else {
	        	convertView.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));
	        }
	        return convertView;
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
	        // Headers follow the same inflate-once, reuse-holder pattern as rows, with the themed
	        // background and text colour applied only when a header is first inflated.
	        if (convertView == null) {
	            holder = new HeaderViewHolder();
	            convertView = inflater.inflate(R.layout.team_list_header, parent, false);
	            convertView.setBackgroundDrawable((getRalnovioApp().getDrawable("team_list_header_bg")));
	            holder.text = (TextView) convertView.findViewById(R.id.tvHeader);
	            holder.text.setTextColor(getRalnovioApp().getColor("team_list_header_text"));
	            convertView.setTag(holder);
	        } else {
	            holder = (HeaderViewHolder) convertView.getTag();
	        }
	        
	        String headerText = getItem(position).date;
	        holder.text.setText(headerText);
	        return convertView;
		}
		
		@Override
		public long getHeaderId(int position) {
			// Header id is the date's character codes taken as digits of base 31, so rows with the
			// same date string share one sticky header and dates with the same characters in
			// another order don't. For example, "ab" gives 97 * 31 + 98 = 3105, and an empty date
			// gives 0.
			String headerText = getItem(position).date;
			long headerId = 0;
			for (int i=0; i<headerText.length(); i++) {
				headerId = headerId * 31 + headerText.charAt(i);
			}
			return headerId;
		}
		
		class HeaderViewHolder {
	        TextView text;
	    }
	    
	    class ViewHolder {
	        TextView tvCompetition;
	        TextView tvTeamHome;
	        TextView tvScore;
	        TextView tvTeamAway;
	        TextView tvLocation;
	    }
	} 
}
