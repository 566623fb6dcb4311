/*
 * Parses the players JSON array once in onCreate into TeamPlayer models and shows them in a list
 * with name, position and picture. The raw JSON string is kept as well, because a tapped row hands
 * that whole string and the row position to TeamPlayerPagerActivity rather than the parsed list.
 * The list view is built once and detached from any previous parent when it is returned again.
 */
package com.ralnovio.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.TeamPlayerPagerActivity;
import com.ralnovio.models.TeamPlayer;

import fresh.mavie.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * TeamOverview's players tab: the players of "jsonPlayers"; a player opens
 * TeamPlayerPagerActivity on the same array at that player.
 */
public class TeamPlayers extends RalnovioPage {

	/**
	 * The unparsed argument, forwarded unchanged to the player pager.
	 */
	private String mJsonPlayers;
	private ArrayList<TeamPlayer> mPlayers;
	private TeamPlayersAdapter mAdapter;
	private ViewGroup mRootView;

	@Override
	protected int getLayoutId() {
		return R.layout.team_players;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mJsonPlayers = getArguments().getString("jsonPlayers");
		mPlayers = new ArrayList<TeamPlayer>();

		// Entries are skipped as TeamPlayerPagerActivity skips them, so a row's position is the
		// pager's position of the same player.
		try {
			// A malformed array stops parsing and leaves the list empty; a malformed single entry
			// is dropped and the loop goes on.
			JSONArray players = new JSONArray(mJsonPlayers);
			for (int i = 0; i < players.length(); i++) {
				try {
					mPlayers.add(new TeamPlayer(players.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAdapter = new TeamPlayersAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			ListView lvPlayers = (ListView) mRootView.findViewById(R.id.lvPlayers);
			lvPlayers.setAdapter(mAdapter);
			lvPlayers.setDivider(getRalnovioApp().getDrawable("team_list_divider"));
			// setDivider takes its height from the drawable, so the height is fixed at one pixel
			// afterwards; swapping these two calls would lose it.
			lvPlayers.setDividerHeight(1);
			lvPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					Intent intent = new Intent(getActivity(), TeamPlayerPagerActivity.class);
					intent.putExtra("jsonPlayers", mJsonPlayers);
					// The list has no header rows, so the click position is the index in mPlayers
					// and, by the parsing rule above, the pager's index too.
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
		}
		else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	private class TeamPlayersAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public TeamPlayersAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPlayers.size();
		}

		@Override
		public TeamPlayer getItem(int position) {
			return mPlayers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Text colours are set only when a row is first inflated, since recycled rows keep
			// them; the content is reset on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.team_players_item, parent, false);
				((TextView) convertView.findViewById(R.id.tvName)).setTextColor(getRalnovioApp().getColor("team_list_item_team_text"));
				((TextView) convertView.findViewById(R.id.tvPosition)).setTextColor(getRalnovioApp().getColor("team_list_item_location_text"));
			}
			TeamPlayer player = getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(player.name);
			TextView tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
			tvPosition.setText(player.position);
			// position and picture_url must be non-null here because equals is called on them; an
			// empty position hides its text.
			tvPosition.setVisibility(player.position.equals("") ? View.GONE : View.VISIBLE);
			ImageView ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
			// An empty picture url shows the dummy image, which also replaces a picture left in a
			// recycled row.
			if (player.picture_url.equals("")) {
				ivPicture.setImageResource(getRalnovioApp().getDrawableImage("dummy_image"));
			}
			else {
				getRalnovioApp().getImageLoader().displayImage(player.picture_url, ivPicture);
			}
			return convertView;
		}
	}
}
