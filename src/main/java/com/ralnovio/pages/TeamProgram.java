/*
 * Shows a team's match schedule as a list under sticky date headers. onCreate reads the team name
 * and a JSON array string from the fragment arguments, parses each element into an item and builds
 * the adapter over that list. onCreateView inflates the layout once through the base class, binds
 * the adapter and divider, and hands back the cached root on later calls. The adapter fills rows
 * and headers from the shared item list, styling them with colors and drawables looked up by name
 * on the app object and highlighting matches that involve the named team.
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

public class TeamProgram extends RalnovioPage {

	private String mTeamName;

	private ArrayList<TeamProgramItem> mProgramItems;
	private TeamProgramAdapter mAdapter;

	private StickyListHeadersListView stickyList;

	private ViewGroup mRootView;

	@Override
	protected int getLayoutId() {

		return R.layout.team_program;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The arguments bundle must be set before onCreate; the name is later compared with each
		// row's home and away team.
		mTeamName = getArguments().getString("teamName");

		mProgramItems = new ArrayList<TeamProgramItem>();

		try {

			// If the whole string is not a valid JSON array, the outer catch runs before anything
			// is added and the list stays empty.
			JSONArray jsonProgram = new JSONArray(getArguments().getString("jsonProgram"));

			for (int i = 0; i < jsonProgram.length(); i++) {

				// A malformed element is skipped on its own, so the remaining matches still load.
				try {

					mProgramItems.add(new TeamProgramItem(jsonProgram.getJSONObject(i)));

				} catch (JSONException e) {

					e.printStackTrace();

				}

			}

		} catch (JSONException e) {

			e.printStackTrace();

		}

		// The adapter reads mProgramItems directly, so the list must be filled before the adapter
		// is attached in onCreateView.
		mAdapter = new TeamProgramAdapter(getActivity());

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is cached, so the list lookup, adapter and divider are set up only on the
		// first call.
		if(mRootView == null) {

			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			stickyList = (StickyListHeadersListView) mRootView.findViewById(R.id.slhListView);

			stickyList.setAdapter(mAdapter);
			stickyList.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			// One pixel, so the themed drawable shows as a thin line between rows.
			stickyList.setDividerHeight(1);

		} else {

			// Reuse the existing view; detach it from its old parent first
			ViewGroup parent = (ViewGroup) mRootView.getParent();

			if (parent != null) {

				parent.removeView(mRootView);

			}

		}

		return mRootView;

	}

	private class TeamProgramItem {

		public String matchid;
		public String date;
		public String time;
		public String teamHome;
		public String teamAway;
		public String location;

		public TeamProgramItem(JSONObject jsonProgram) throws JSONException {

			// isNull is true for a missing key and for JSON null, so each field ends up as a
			// string and never null; the equals calls in getView rely on this.
			this.matchid = (jsonProgram.isNull("matchid")) ?  "" : jsonProgram.getString("matchid");
			this.date = (jsonProgram.isNull("date")) ?  "" : jsonProgram.getString("date");
			this.time = (jsonProgram.isNull("time")) ?  "" : jsonProgram.getString("time");
			this.teamHome = (jsonProgram.isNull("teamHome")) ?  "" : jsonProgram.getString("teamHome");
			this.teamAway = (jsonProgram.isNull("teamAway")) ?  "" : jsonProgram.getString("teamAway");
			this.location = (jsonProgram.isNull("location")) ?  "" : jsonProgram.getString("location");

		}

	}

	public class TeamProgramAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private LayoutInflater inflater;

		public TeamProgramAdapter(Context context) {

			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {

			return mProgramItems.size();

		}

		@Override
		public TeamProgramItem getItem(int position) {

			return mProgramItems.get(position);

		}

		@Override
		public long getItemId(int position) {

			// The position doubles as the id, since items carry no numeric key.
			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Colors and backgrounds are applied only when a row is inflated, because a recycled
			// row keeps its styling through its ViewHolder.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.team_program_item, parent, false);

				holder.tvCompetition = (TextView) convertView.findViewById(R.id.tvCompetition);
				holder.tvCompetition.setTextColor(getRalnovioApp().getColor("team_list_item_competition_text"));

				holder.tvTeamHome = (TextView) convertView.findViewById(R.id.tvTeamHome);
				holder.tvTeamHome.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));

				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTime.setTextColor(getRalnovioApp().getColor("team_list_item_time_text"));
				holder.tvTime.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_item_time_bg"));

				holder.tvTeamAway = (TextView) convertView.findViewById(R.id.tvTeamAway);
				holder.tvTeamAway.setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));

				holder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
				holder.tvLocation.setTextColor(getRalnovioApp().getColor("team_list_item_location_text"));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			TeamProgramItem currentItem = getItem(position);

			// The competition field is filled with the match date.
			holder.tvCompetition.setText(currentItem.date);
			holder.tvTeamHome.setText(currentItem.teamHome);
			holder.tvTime.setText(currentItem.time);
			holder.tvTeamAway.setText(currentItem.teamAway);
			holder.tvLocation.setText(currentItem.location);

			// A row is highlighted when either side equals the team name; a null team name matches
			// nothing.
			if(currentItem.teamHome.equals(mTeamName) || currentItem.teamAway.equals(mTeamName)) {

				convertView.setBackgroundColor(getRalnovioApp().getColor("team_list_item_highlighted_bg"));

			} else {

				// The transparent reset is needed because a recycled row may still carry the
				// highlight from an earlier position.
				convertView.setBackgroundColor(getRalnovioApp().getResources().getColor(android.R.color.transparent));

			}

			return convertView;

		}

		class ViewHolder {

			TextView tvCompetition;
			TextView tvTeamHome;
			TextView tvTeamAway;
			TextView tvTime;
			TextView tvLocation;

		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {

			HeaderViewHolder holder;

			if (convertView == null) {

				holder = new HeaderViewHolder();

				convertView = inflater.inflate(R.layout.team_list_header, parent, false);
				convertView.setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));

				holder.text = (TextView) convertView.findViewById(R.id.tvHeader);
				holder.text.setTextColor(getRalnovioApp().getColor("team_list_header_text"));

				convertView.setTag(holder);

			} else {

				holder = (HeaderViewHolder) convertView.getTag();

			}

			// The header text is the date, the same string getHeaderId hashes, so each header's
			// label matches its group.
			TeamProgramItem currentItem = getItem(position);

			holder.text.setText(currentItem.date);

			return convertView;

		}

		// Items sharing the same date get the same header id (the date's characters as base-31
		// digits), and dates with the same characters in another order get different ones
		@Override
		public long getHeaderId(int position) {

			// An empty date yields 0; for example "ab" gives 97 * 31 + 98 = 3105.
			long headerId = 0;

			String headerString = getItem(position).date;

			for(int i = 0; i < headerString.length(); i++) {

				headerId = headerId * 31 + (long) headerString.charAt(i);

			}

			return headerId;

		}

		class HeaderViewHolder {

			TextView text;

		}

	}

}
