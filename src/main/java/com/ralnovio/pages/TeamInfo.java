/*
 * Shows the team's photo, its HTML contact information and an optional no-information message, all
 * read from the arguments in onCreate. Each part is hidden when it has nothing to show, so a team
 * with no photo, no contact info and no "no_info" flag renders an empty page. The view is built
 * once and detached from any previous parent when it is returned again.
 */
package com.ralnovio.pages;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fresh.mavie.R;

/**
 * TeamOverview's first tab: the team photo ("photo_url") and the description ("contact_info"),
 * each hidden when absent; "no_info" shows a message instead.
 */
public class TeamInfo extends RalnovioPage {

	private ViewGroup mRootView;
	private String mPhotoUrl;
	private String mContactInfo;
	/**
	 * Defaults to false when the argument is absent, so the message shows only when it is asked
	 * for.
	 */
	private boolean mNoInfo;

	@Override
	protected int getLayoutId() {
		return R.layout.team_info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPhotoUrl = getArguments().getString("photo_url");
		mContactInfo = getArguments().getString("contact_info");
		mNoInfo = getArguments().getBoolean("no_info", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

			ImageView ivTeamPhoto = (ImageView) mRootView.findViewById(R.id.ivTeamPhoto);
			// Both null and an empty string count as no photo.
			if (mPhotoUrl == null || mPhotoUrl.equals("")) {
				ivTeamPhoto.setVisibility(View.GONE);
			}
			else {
				getRalnovioApp().getImageLoader().displayImage(mPhotoUrl, ivTeamPhoto);
			}

			TextView tvContactInfo = (TextView) mRootView.findViewById(R.id.tvContactInfo);
			tvContactInfo.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			if (mContactInfo == null || mContactInfo.equals("")) {
				tvContactInfo.setVisibility(View.GONE);
			}
			else {
				tvContactInfo.setText(Html.fromHtml(mContactInfo));
			}

			TextView tvNoInfo = (TextView) mRootView.findViewById(R.id.tvNoInfo);
			tvNoInfo.setTextColor(getRalnovioApp().getColor("regular_text_color"));
			tvNoInfo.setVisibility(mNoInfo ? View.VISIBLE : View.GONE);
		}
		else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}
}
