/*
 * Shows a league table built from the rankings JSON, with a fixed header row in the same row
 * layout and a highlighted row for the viewed team. Every cell is kept as a string, so values
 * appear as the server sent them and missing or null fields become empty cells. setRow fills the
 * four columns for both the header and the data rows, which differ only in text colour.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TeamOverview's rankings tab: "jsonRankings" is an array of {position, team, played, points},
 * shown as a table under a header row; the row of the team named "teamName" is highlighted.
 */
public class TeamRankings extends RalnovioPage {

	/**
	 * Matched exactly against each row's team string; when it is null no row is highlighted.
	 */
	private String mTeamName;
	private ArrayList<TeamRankingItem> mRankingItems;
	private TeamRankingsAdapter mAdapter;
	private ViewGroup mRootView;

	@Override
	protected int getLayoutId() {
		return R.layout.team_rankings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTeamName = getArguments().getString("teamName");
		mRankingItems = new ArrayList<TeamRankingItem>();

		// As in TeamProgram: a malformed entry is skipped, a malformed array leaves the table empty.
		try {
			JSONArray rankings = new JSONArray(getArguments().getString("jsonRankings"));
			for (int i = 0; i < rankings.length(); i++) {
				try {
					mRankingItems.add(new TeamRankingItem(rankings.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter = new TeamRankingsAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			ListView lvRankings = (ListView) mRootView.findViewById(R.id.lvRankings);

			// Inflated with the list as parent but not attached, so its layout params fit a list
			// row before addHeaderView adds it.
			View header = inflater.inflate(R.layout.team_rankings_item, lvRankings, false);
			header.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			setRow(header, getString(R.string.team_rankings_position), getString(R.string.team_rankings_team),
					getString(R.string.team_rankings_played), getString(R.string.team_rankings_points),
					getRalnovioApp().getColor("team_list_header_text"));
			// The header goes in before setAdapter, which older ListView versions require, and the
			// false flag makes it not selectable.
			lvRankings.addHeaderView(header, null, false);

			lvRankings.setAdapter(mAdapter);
			lvRankings.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			lvRankings.setDividerHeight(1);
		}
		else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	private void setRow(View row, String position, String team, String played, String points, int color) {
		// ids and texts are parallel arrays: the i-th text goes into the i-th column.
		int[] ids = {R.id.tvPosition, R.id.tvTeam, R.id.tvPlayed, R.id.tvPoints};
		String[] texts = {position, team, played, points};
		for (int i = 0; i < ids.length; i++) {
			((TextView) row.findViewById(ids[i])).setText(texts[i]);
			((TextView) row.findViewById(ids[i])).setTextColor(color);
		}
	}

	private class TeamRankingItem {
		public String position;
		public String team;
		public String played;
		public String points;

		public TeamRankingItem(JSONObject jsonRanking) throws JSONException {
			// isNull is true both for an absent key and for JSON null, so either becomes an empty
			// cell; getString turns a number such as 12 into "12".
			position = jsonRanking.isNull("position") ? "" : jsonRanking.getString("position");
			team = jsonRanking.isNull("team") ? "" : jsonRanking.getString("team");
			played = jsonRanking.isNull("played") ? "" : jsonRanking.getString("played");
			points = jsonRanking.isNull("points") ? "" : jsonRanking.getString("points");
		}
	}

	private class TeamRankingsAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public TeamRankingsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRankingItems.size();
		}

		@Override
		public TeamRankingItem getItem(int position) {
			return mRankingItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.team_rankings_item, parent, false);
			}
			TeamRankingItem item = getItem(position);
			setRow(convertView, item.position, item.team, item.played, item.points,
					getRalnovioApp().getColor("team_list_item_team_text"));
			// The background is set in both branches because a recycled row may still carry the
			// highlight from another team's row.
			if (item.team.equals(mTeamName)) {
				convertView.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));
			}
			else {
				// The transparent colour comes from the platform's resources, not from the theme.
				convertView.setBackgroundColor(getRalnovioApp().getResources().getColor(android.R.color.transparent));
			}
			return convertView;
		}
	}
}
