/*
 * Shows one player's detail page built from a JSON player object passed in the arguments. onCreate
 * parses it into a TeamPlayer. onCreateView then builds the view once, applies theme backgrounds
 * and colors, and fills each section, hiding a section and its header when its fields are empty
 * strings.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.models.TeamPlayer;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamPlayerPage extends RalnovioPage {

	private ViewGroup mRootView;
	private TeamPlayer mTeamPlayer;

	
	@Override
	protected int getLayoutId() {
	
		return R.layout.team_player_page;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The jsonPlayer argument must hold a JSON object; if parsing fails, the catch only logs
		// and mTeamPlayer stays null.
		String jsonPlayer = getArguments().getString("jsonPlayer");
		try {
			this.mTeamPlayer = new TeamPlayer(new JSONObject(jsonPlayer));
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is built once and reused. On later calls it is detached from its old
		// parent first, if it still has one, because a view can have only one parent.
		if (mRootView == null) {
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
			//make background transparent so the page background shows through
			mRootView.setBackgroundResource(android.R.color.transparent);
			// A configured background image takes precedence; otherwise a nonzero background color
			// is applied, and with neither the llBackground view keeps its layout background.
			if (getRalnovioApp().getBool("has_page_background_image"))
				mRootView.findViewById(R.id.llBackground).
				setBackgroundResource(getRalnovioApp().getDrawableImage("page_background"));
			else if (getRalnovioApp().getColor("page_background_color") != 0)
					mRootView.findViewById(R.id.llBackground).
					setBackgroundColor(getRalnovioApp().getColor("page_background_color"));
			
			// Each of the five section headers gets the same header background and header text
			// color.
			mRootView.findViewById(R.id.tvPositionHeader).setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			((TextView)mRootView.findViewById(R.id.tvPositionHeader)).setTextColor(getRalnovioApp().getColor("team_list_header_text"));

			mRootView.findViewById(R.id.tvAgeHeader).setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			((TextView)mRootView.findViewById(R.id.tvAgeHeader)).setTextColor(getRalnovioApp().getColor("team_list_header_text"));

			mRootView.findViewById(R.id.tvBirthHeader).setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			((TextView)mRootView.findViewById(R.id.tvBirthHeader)).setTextColor(getRalnovioApp().getColor("team_list_header_text"));

			mRootView.findViewById(R.id.tvPrestatiesHeader).setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			((TextView)mRootView.findViewById(R.id.tvPrestatiesHeader)).setTextColor(getRalnovioApp().getColor("team_list_header_text"));

			mRootView.findViewById(R.id.tvBioHeader).setBackgroundDrawable(getRalnovioApp().getDrawable("team_list_header_bg"));
			((TextView)mRootView.findViewById(R.id.tvBioHeader)).setTextColor(getRalnovioApp().getColor("team_list_header_text"));

			// Loads the player's picture from picture_url through the app's shared image loader.
			getRalnovioApp().getImageLoader().displayImage(mTeamPlayer.picture_url,(ImageView)mRootView.findViewById(R.id.ivPicture));
			
			TextView tvName = (TextView)mRootView.findViewById(R.id.tvName);
			tvName.setTextColor(getRalnovioApp().getColor("team_list_header_text"));
			tvName.setText(mTeamPlayer.name);

			TextView tvPositie = (TextView)mRootView.findViewById(R.id.tvPositie);
			tvPositie.setText(mTeamPlayer.position);
			tvPositie.setTextColor(getRalnovioApp().getColor("team_list_header_text"));
			// The player fields are compared with equals, so they must be non-null; an empty
			// position hides both the value and its header.
			if (mTeamPlayer.position.equals("")){
				tvPositie.setVisibility(View.GONE);
				((TextView)mRootView.findViewById(R.id.tvPositionHeader)).setVisibility(View.GONE);

			}

			TextView tvAge = (TextView)mRootView.findViewById(R.id.tvAge);
			// Age and height share one row. For age "23" and height "1.85 m" it shows "23, 1.85
			// m". With only one of them, that value is shown and the header text is switched to
			// match; with neither, the row and header are hidden.
			if (mTeamPlayer.age.equals("")==false && mTeamPlayer.height.equals("")==false)
				tvAge.setText(mTeamPlayer.age+", "+ mTeamPlayer.height);
			else{
				if (mTeamPlayer.age.equals("")==true && mTeamPlayer.height.equals("")==true){
					((TextView)mRootView.findViewById(R.id.tvAgeHeader)).setVisibility(View.GONE);
					tvAge.setVisibility(View.GONE);
				}else {
					if (mTeamPlayer.age.equals("")) {
						tvAge.setText(mTeamPlayer.height);
						((TextView)mRootView.findViewById(R.id.tvAgeHeader)).setText(R.string.team_player_height);
					} else if (mTeamPlayer.height.equals("")) {
						tvAge.setText(mTeamPlayer.age);
						((TextView)mRootView.findViewById(R.id.tvAgeHeader)).setText(R.string.team_player_age);
					}
				}
			}

			
			TextView tvBirthDate = (TextView)mRootView.findViewById(R.id.tvBirthDate);
			// Birth date and place follow the same pattern: both are joined with ", ", and when
			// only one is set, concatenating it with the empty other yields just that value.
			if (mTeamPlayer.birthDate.equals("")==true && mTeamPlayer.birthPlace.equals("")==true){
				((TextView)mRootView.findViewById(R.id.tvBirthHeader)).setVisibility(View.GONE);
				tvBirthDate.setVisibility(View.GONE);
			}else {
				if (mTeamPlayer.birthDate.equals("")==false && mTeamPlayer.birthPlace.equals("")==false)
					tvBirthDate.setText(mTeamPlayer.birthDate+", "+ mTeamPlayer.birthPlace);
				else
					tvBirthDate.setText(mTeamPlayer.birthDate+mTeamPlayer.birthPlace);
			}

		
			TextView tvPrestaties = (TextView)mRootView.findViewById(R.id.tvPrestaties);
			tvPrestaties.setText(mTeamPlayer.performance);
			if (mTeamPlayer.performance.equals("")){
				((TextView)mRootView.findViewById(R.id.tvPrestatiesHeader)).setVisibility(View.GONE);
				tvPrestaties.setVisibility(View.GONE);
			}

			TextView tvBio = (TextView)mRootView.findViewById(R.id.tvBio);
			// The bio is treated as HTML and rendered as styled text; an empty bio hides the
			// section and its header.
			tvBio.setText(Html.fromHtml(mTeamPlayer.bio));
			if (mTeamPlayer.bio.equals("")){
				((TextView)mRootView.findViewById(R.id.tvBioHeader)).setVisibility(View.GONE);
				tvBio.setVisibility(View.GONE);
			}


		}else if (mRootView.getParent() != null) {
			((ViewGroup)mRootView.getParent()).removeView(mRootView);
		}

		return mRootView;
	}

}
